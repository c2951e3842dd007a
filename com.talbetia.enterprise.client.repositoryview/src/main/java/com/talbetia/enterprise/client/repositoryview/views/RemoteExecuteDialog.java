/*
 * Shows a fixed-size dialog with a white header (execute icon and title), two check boxes and a
 * job-name text field. Listeners copy each widget's value into a plain field as the user edits it,
 * so isReset, isRemove and displayName can still be read once the widgets are gone.
 * createDialogArea builds the header and then calls createOptions, which a subclass may override
 * to add controls under the same parent. The defaults are reset on, discard off, and the job name
 * set to the workflow's name.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.workbench.core.util.ImageRepository;

/**
 * Dialog for KNIME Server workflow execution options
 */
public class RemoteExecuteDialog extends Dialog {

    /**
     * The workflow these options apply to; its name seeds the job-name field, and getWorkflow
     * hands it back.
     */
    private final KnimeRemoteFileStore m_workflow;
    private String m_masterkey;
    private Button m_resetUI;
    /**
     * Mirrors the reset check box; createOptions sets it to true and the box's listener keeps it
     * in sync.
     */
    private boolean m_reset;
    private Button m_removeUI;
    private boolean m_remove;
    private Text m_nameUI;
    /**
     * Job name: copied from the text field on every modify event, and once more after the initial
     * text is set.
     */
    private String m_name;

    /**
     * Dialog for KNIME Server workflow execution options
     *
     * @param parentShell the parent shell
     * @param workflow the selected workflow
     */
    public RemoteExecuteDialog(final Shell parentShell, final KnimeRemoteFileStore workflow) {
        super(parentShell);
        m_workflow = workflow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Execution Options");
    }

    /**
     * Stays false (the field default) until createOptions has run.
     */
    public boolean isReset() {
        return m_reset;
    }

    public boolean isRemove() {
        return m_remove;
    }

    /**
     * Null until createOptions has run; after that, the current text of the name field, which may
     * be empty.
     */
    public String displayName() {
        return m_name;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {

        // A single-column grid, so the header sits above the option panel that createOptions adds.
        final Composite overall = new Composite(parent, SWT.DROP_DOWN);
        final GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, false));

        final Composite header = new Composite(overall, SWT.DROP_DOWN);
        // The header and both labels are all set to white, so the icon and title blend into one
        // banner.
        final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        // Two columns: the icon on the left and the title on the right.
        header.setLayout(new GridLayout(2, false));

        final Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        execIcon.setImage(ImageRepository.getImage(ImageRepository.SharedImages.Execute));
        final Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Execute Workflow on Server");

        // A virtual call, so a subclass override places its extra panels in this same composite.
        createOptions(overall);
        return overall;
    }

    /**
     * Creates the option controls.
     *
     * @param parent the parent composite
     */
    protected void createOptions(final Composite parent) {

        final Composite optionPanel = new Composite(parent, SWT.DROP_DOWN | SWT.BORDER);
        final GridData fillBoth = new GridData(GridData.FILL_BOTH);
        optionPanel.setLayoutData(fillBoth);
        optionPanel.setLayout(new GridLayout(1, false));

        Group options = new Group(optionPanel, SWT.DROP_DOWN);
        // No grab flags, so the group keeps its preferred size instead of stretching.
        options.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        options.setLayout(new GridLayout(1, true));
        options.setText("Options");

        m_resetUI = new Button(options, SWT.CHECK);
        m_resetUI.setText("Reset before Execution");
        m_resetUI.setToolTipText("If checked the workflow is reset before it is executed");
        // Default selection is forwarded to widgetSelected, so either event kind updates m_reset.
        m_resetUI.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_reset = m_resetUI.getSelection();
            }
        });
        // The field and the box are set together because setSelection fires no selection event;
        // without the assignment the field would stay false while the box shows a check.
        m_reset = true;
        m_resetUI.setSelection(m_reset);

        m_removeUI = new Button(options, SWT.CHECK);
        m_removeUI.setText("Discard Workflow Job after Execution");
        m_removeUI.setToolTipText("If not checked, an instance of the executed flow is kept on the server, until manually discarded");
        m_removeUI.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                m_remove = m_removeUI.getSelection();
            }

            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                widgetSelected(e);
            }
        });
        // Discard defaults to off, so the job stays on the server unless the user opts in.
        m_remove = false;
        m_removeUI.setSelection(m_remove);


        Group group = new Group(optionPanel, SWT.DROP_DOWN);
        group.setText("Name of Workflow Job");
        group.setLayoutData(fillBoth);
        group.setLayout(new GridLayout(1, true));

        m_nameUI = new Text(group, SWT.BORDER);
        m_nameUI.setToolTipText("Name of Workflow Job");
        // The text is set before the Modify listener is added, so no event fires here; that is why
        // m_name is read explicitly at the end of the method.
        m_nameUI.setText(m_workflow.getName());
        m_nameUI.addListener(SWT.Modify, new Listener() {
            public void handleEvent(final Event event) {
                m_name = m_nameUI.getText();
            }
        });
        final GridData txt = new GridData(SWT.FILL, SWT.NONE, true, false);
        // Fixed height hint of 15 pixels; the width follows the group because horizontal grab is
        // true.
        txt.heightHint = 15;
        m_nameUI.setLayoutData(txt);
        m_name = m_nameUI.getText();
    }

    /**
     * @return the workflow
     */
    public final KnimeRemoteFileStore getWorkflow() {
        return m_workflow;
    }


    /**
     * @return the masterkey
     */
    public final String getMasterKey() {
        return m_masterkey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isResizable() {
        // The user cannot resize this dialog's shell.
        return false;
    }


}
