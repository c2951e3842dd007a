package com.talbetia.enterprise.client.repositoryview.actions;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.workflow.FlowVariable;

/**
 * Edits the value of a workflow variable; its name and type stay. {@link #create()} builds the controls that
 * {@link #loadFrom(FlowVariable)} fills before {@link #open()}.
 */
public class WorkflowVariablesEditDialog extends Dialog {

    private Label m_name;

    private Label m_type;

    private Text m_value;

    private FlowVariable m_var;

    private FlowVariable m_result;

    /** Creates the dialog on the active shell. */
    public WorkflowVariablesEditDialog() {
        super(Display.getDefault().getActiveShell());
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Edit Workflow Variable");
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite)super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Name:");
        m_name = new Label(area, SWT.NONE);
        new Label(area, SWT.NONE).setText("Type:");
        m_type = new Label(area, SWT.NONE);
        new Label(area, SWT.NONE).setText("Value:");
        m_value = new Text(area, SWT.BORDER);
        m_value.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return area;
    }

    /**
     * @param var the variable edited
     */
    public void loadFrom(final FlowVariable var) {
        m_var = var;
        m_name.setText(var.getName());
        m_type.setText(var.getType().toString());
        m_value.setText(WorkflowVariableTable.valueOf(var));
        getShell().pack();
    }

    /** Takes the value entered, as the variable's type. {@inheritDoc} */
    @Override
    protected void okPressed() {
        final String value = m_value.getText().trim();
        try {
            switch (m_var.getType()) {
                case DOUBLE:
                    m_result = new FlowVariable(m_var.getName(), Double.parseDouble(value));
                    break;
                case INTEGER:
                    m_result = new FlowVariable(m_var.getName(), Integer.parseInt(value));
                    break;
                default:
                    m_result = new FlowVariable(m_var.getName(), m_value.getText());
            }
        } catch (NumberFormatException e) {
            m_result = null;
        }
        super.okPressed();
    }

    /** @return the variable with the value entered, or null if the value is no number of the variable's type */
    public FlowVariable getScopeVariable() {
        return m_result;
    }
}
