package com.talbetia.enterprise.client.repositoryview.actions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.knime.core.node.workflow.FlowVariable;

/**
 * A table of workflow variables: name, type and value, one row each in the order added.
 */
public class WorkflowVariableTable {

    private static final String[] COLUMNS = {"Name", "Type", "Value"};

    private final List<FlowVariable> m_vars = new ArrayList<FlowVariable>();

    private final TableViewer m_viewer;

    /**
     * @param parent the parent composite
     */
    public WorkflowVariableTable(final Composite parent) {
        m_viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        m_viewer.getTable().setHeaderVisible(true);
        for (String name : COLUMNS) {
            final TableColumn column = new TableColumn(m_viewer.getTable(), SWT.LEFT);
            column.setText(name);
            column.setWidth(120);
        }
        m_viewer.setContentProvider(ArrayContentProvider.getInstance());
        m_viewer.setLabelProvider(new VariableLabelProvider());
        m_viewer.setInput(m_vars);
    }

    /** @param var a variable shown in a new last row; call {@link TableViewer#refresh()} to show it */
    public void add(final FlowVariable var) {
        m_vars.add(var);
    }

    /**
     * @param index a row
     * @return the variable in that row
     */
    public FlowVariable get(final int index) {
        return m_vars.get(index);
    }

    /**
     * @param index a row
     * @param var the variable that replaces the row's
     */
    public void replace(final int index, final FlowVariable var) {
        m_vars.set(index, var);
    }

    /** @return the variables, in row order */
    public List<FlowVariable> getVariables() {
        return m_vars;
    }

    /** @return the viewer of the table */
    public TableViewer getViewer() {
        return m_viewer;
    }

    /**
     * @param var a variable
     * @return its value as text
     */
    static String valueOf(final FlowVariable var) {
        switch (var.getType()) {
            case DOUBLE:
                return Double.toString(var.getDoubleValue());
            case INTEGER:
                return Integer.toString(var.getIntValue());
            default:
                return var.getStringValue();
        }
    }

    private static final class VariableLabelProvider extends LabelProvider implements ITableLabelProvider {
        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            return null;
        }

        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            final FlowVariable var = (FlowVariable)element;
            switch (columnIndex) {
                case 0:
                    return var.getName();
                case 1:
                    return var.getType().toString();
                default:
                    return valueOf(var);
            }
        }
    }
}
