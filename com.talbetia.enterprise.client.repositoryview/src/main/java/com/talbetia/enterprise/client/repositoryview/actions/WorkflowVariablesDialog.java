/*
 * Shows a workflow's variables in an editable table and returns the edited set when OK is pressed.
 * createDialogArea copies each WorkflowVariable from the in-memory workflow into a FlowVariable
 * row. Double-clicking a row or pressing Edit sends the selected row and its index to
 * editWorkflowVariable, which opens a sub-dialog and replaces that row on success. okPressed turns
 * the table rows back into WorkflowVariable objects and stores them in m_vars, which getVariables
 * returns afterwards.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.knime.core.node.workflow.FlowVariable;

/**
 * The workflow variable configuration dialog lists the variables of a
 * workflow and allows editing them.
 * 
 * A variable consists of a name, a type (Double, Integer or String) and a
 * value.
 * 
 */
@Deprecated
public class WorkflowVariablesDialog extends Dialog {

    /**
     * Holds the working copy of the variables; edits change only this table until okPressed reads
     * it back.
     */
    private WorkflowVariableTable m_table;

    private Button m_editVarBtn;

    // placeholder to display warnings
    private Label m_warningLabel;

    /**
     * Source of the initial variables; the dialog reads from it but never writes back to it.
     */
    private final KnimeRemoteWorkflowInMem m_exec;

    /**
     * Stays null until OK is pressed, so a caller reading getVariables after Cancel gets null.
     */
    private List<WorkflowVariable> m_vars = null;

    /**
     * Creates a dialog.
     * 
     * @param shell
     *            Parent shell.
     */
    public WorkflowVariablesDialog(final Shell shell,
            final KnimeRemoteWorkflowInMem exec) {
        super(shell);

        m_exec = exec;
    }

    /**
     * Creates buttons in the button bar.
     * 
     * @param parent
     *            Button bar.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // add OK button only
        createButton(parent, IDialogConstants.OK_ID,
                "OK", true);
    }

    /**
     * Makes the dialog resizable.
     * 
     * @return <code>true</code>
     */
    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Create the contents of the dialog.
     * 
     * @param parent
     *            Parent composite.
     * @return Control of this dialog.
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        parent.getShell().setText("Workflow Variable Administration");
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite tableAndBtnsComp = new Composite(composite, SWT.NONE);
        tableAndBtnsComp.setLayoutData(new GridData(GridData.FILL_BOTH));
        tableAndBtnsComp.setLayout(new GridLayout(2, false));

        // add avariable table
        Composite tableComp = new Composite(tableAndBtnsComp, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessHorizontalSpace = true;
        tableComp.setLayout(new FillLayout());
        tableComp.setLayoutData(gridData);
        // The table is built before it is filled, because the loop and both listeners below use
        // m_table.
        m_table = new WorkflowVariableTable(tableComp);

        // Only String, Double and Integer values are copied; a variable with any other value type,
        // or a null value, matches no branch and gets no row.
        for (WorkflowVariable var : m_exec.getWorkflowVariables()) {
            Object value = var.getValue();
            if (value instanceof String) {
                m_table.add(new FlowVariable(var.getName(),
                        (String)var.getValue()));
            } else if (value instanceof Double) {
                m_table.add(new FlowVariable(var.getName(),
                        ((Double)var.getValue()).doubleValue()));
            } else if (value instanceof Integer) {
                m_table.add(new FlowVariable(var.getName(),
                        ((Integer)var.getValue()).intValue()));
            }
        }
        // The viewer is refreshed once after all rows are added, so the rows appear when the
        // dialog opens.
        m_table.getViewer().refresh();

        m_table.getViewer().addDoubleClickListener(
                new IDoubleClickListener() {
                    public void doubleClick(final DoubleClickEvent event) {
                        Table table = m_table.getViewer()
                                .getTable();
                        // A selection index of -1 means no row is selected, so the double-click is
                        // ignored.
                        int index = table.getSelectionIndex();
                        if (index < 0) {
                            return;
                        }
                        FlowVariable var = m_table.get(index);
                        editWorkflowVariable(var, index);
                    }
                });

        // add button panel on the right
        Composite btnsComp = new Composite(tableAndBtnsComp, SWT.NONE);
        btnsComp.setLayout(new GridLayout(1, false));
        gridData = new GridData();
        gridData.verticalAlignment = GridData.FILL;
        btnsComp.setLayoutData(gridData);

        // add edit button
        gridData = new GridData();
        // Fixed width hint of 80 for the Edit button inside its one-column panel.
        gridData.widthHint = 80;
        m_editVarBtn = new Button(btnsComp, SWT.PUSH);
        m_editVarBtn.setText("Edit");
        m_editVarBtn.setLayoutData(gridData);
        m_editVarBtn.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent event) {
                // Default selection, such as pressing Enter on the button, runs the same edit path
                // as a click.
                widgetSelected(event);

            }

            @Override
            public void widgetSelected(final SelectionEvent event) {
                int selectionIdx = m_table.getViewer().getTable()
                        .getSelectionIndex();
                // Unlike a double-click, an Edit press with nothing selected shows a warning
                // instead of doing nothing.
                if (selectionIdx < 0) {
                    MessageDialog.openWarning(getShell(), "Empty selection",
                            "Please select the parameter you want to edit.");
                    return;
                }
                FlowVariable selectedVar = m_table.get(selectionIdx);
                editWorkflowVariable(selectedVar, selectionIdx);
            }

        });

        // add the warning (in red)
        m_warningLabel = new Label(composite, SWT.NONE);
        // Starts empty, so the red label takes up a row but shows no text.
        m_warningLabel.setText("");
        m_warningLabel.setForeground(Display.getDefault().getSystemColor(
                SWT.COLOR_RED));
        m_warningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        return composite;
    }

    /**
     * selectionIdx must be the table row of selectedVar, because the edited result replaces the
     * row at that index.
     */
    private void editWorkflowVariable(final FlowVariable selectedVar,
            final int selectionIdx) {
        // Global constants are refused before the edit dialog opens, so they are never replaced.
        if (selectedVar.isGlobalConstant()) {
            MessageDialog.openError(getParentShell(), "Global Constant",
                    selectedVar.getName() + " is a global constant "
                            + "and can not be modified!");
            return;
        }
        WorkflowVariablesEditDialog dialog = new WorkflowVariablesEditDialog();
        // create() must run before loadFrom so that the sub-dialog's widgets exist when the
        // variable's fields are written into them.
        dialog.create();
        dialog.loadFrom(selectedVar);
        if (dialog.open() == Window.CANCEL) {
            return;
        }
        FlowVariable var = dialog.getScopeVariable();
        // A null result leaves the row unchanged, even when the sub-dialog was closed with OK.
        if (var != null) {
            m_table.replace(selectionIdx, var);
            m_table.getViewer().refresh();
        }
    }

    @Override
    protected void okPressed() {

        List<FlowVariable> fvs = m_table.getVariables();
        m_vars = new LinkedList<WorkflowVariable>();
        for (FlowVariable fv : fvs) {
            WorkflowVariable wv;
            // Maps each row back by its FlowVariable type, for example an INTEGER row named n with
            // value 3 becomes WorkflowVariable n with Integer 3.
            switch (fv.getType()) {
                case DOUBLE:
                    wv =
                        new WorkflowVariable(fv.getName(),
                                Double.valueOf(fv.getDoubleValue()));
                    break;
                case INTEGER:
                    wv =
                        new WorkflowVariable(fv.getName(),
                                Integer.valueOf(fv.getIntValue()));
                    break;
                case STRING:
                // STRING and any other type both take the string value.
                default:
                    wv = new WorkflowVariable(fv.getName(), fv.getStringValue());
                    break;
            }
            m_vars.add(wv);
        }
        // The list is built before super.okPressed closes the dialog, so it is ready for
        // getVariables.
        super.okPressed();
    }

    public List<WorkflowVariable> getVariables() {
        return m_vars;
    }

}
