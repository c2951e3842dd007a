/*
 * Shows a dialog that asks where a server job (KnimeRemoteWorkflowInMem) should be saved as a new
 * workflow and, optionally, with which access rights. createDialogArea lays out a header, a
 * destination text field prefilled from the job name, and a red error label. Every edit of the
 * field updates m_destination and runs validate again, which enables OK only for a non-empty path
 * that KnimeRemoteFileSystem.isValidPath accepts. When the file system supports rights management,
 * a Permissions button opens WorkflowPermissionsDialog and keeps the confirmed result. After the
 * dialog closes, callers read destination() and getWorkflowPermissions().
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Resource;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RemoteSaveFlowInMemDialog extends Dialog {

    private static final ImageDescriptor IMG_WARNING = AbstractUIPlugin.imageDescriptorFromPlugin(
            "org.knime.workbench.ui", "icons/warning.gif");

    private static final ImageDescriptor IMG_SAVE = PlatformUI.getWorkbench().getSharedImages()
        .getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT);

    /**
     * Holds the trimmed text of the destination field and is refreshed on every edit. It is first
     * set in createOptions, before any listener exists.
     */
    private String m_destination;
    
    private Text m_destinationUI;
    
    private Label m_errMsg;

    private final KnimeRemoteWorkflowInMem m_flow;

    /**
     * Stays null until the user confirms the permissions dialog with OK.
     */
    private WorkflowPermission m_perms = null;

    /**
     * Creates dialog.
     * @param parentShell parent shell
     * @param workflow the job to save as workflow
     */
    public RemoteSaveFlowInMemDialog(final Shell parentShell, final KnimeRemoteWorkflowInMem workflow) {
        super(parentShell);
        m_flow = workflow;
    }

    /**
     * @see Dialog#configureShell(Shell)
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Create Workflow from Job...");
    }

    protected boolean isResizable() {
        return true;
    }

    /**
     * Returns false.
     * @return false
     */
    public boolean saveInPlace() {
        return false;
    }

    /**
     * Returns the value as of the last edit, already trimmed. It is not validated again here.
     */
    public String destination() {
        return m_destination;
    }

    /**
     * Creates dialog area.
     * @param parent parent composite
     * @return dialog area
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        GridData fillBoth = new GridData(SWT.FILL, SWT.FILL, true, true);
        // A width hint of 350 pixels sets the preferred width of the content, and the height
        // follows the children.
        fillBoth.widthHint = 350;
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, false));

        createHeader(overall);

        // Fields are built before the error label, but no validation runs yet. The Modify listener
        // is added only after the initial text is set, and the first validate call waits for
        // createButtonsForButtonBar, when both m_errMsg and the OK button exist.
        createOptions(overall);
        createError(overall);
        return overall;
    }

    protected void createError(final Composite parent) {
        m_errMsg = new Label(parent, SWT.LEFT);
        // The label starts empty and takes spare space, so later messages have room.
        m_errMsg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }

    /**
     * Creates header.
     *
     * @param parent parent composite
     */
    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);

        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        GridData fillBoth = new GridData(SWT.FILL, SWT.FILL, true, true);
        header.setLayoutData(gridData);

        // Two-column grid: title and save icon, then instruction text and an empty filler, then
        // optionally the warning icon and warning text.
        header.setLayout(new GridLayout(2, false));

        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Save job as new workflow in server Repository");
        FontData[] fd = parent.getFont().getFontData();
        // Sets each FontData entry to bold and two points larger before a new Font is built from
        // them. For example, a 9-point font becomes 11-point bold.
        for (FontData f : fd) {
            // set style to bold and increase the font size
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        exec.setFont(new Font(parent.getDisplay(), fd));
        // The Font and Images created in this method are released through disposeWith when their
        // labels are disposed, because SWT resources are not freed by garbage collection.
        disposeWith(exec, exec.getFont());
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label saveIcon = new Label(header, SWT.NONE);
        saveIcon.setImage(IMG_SAVE.createImage());
        disposeWith(saveIcon, saveIcon.getImage());
        saveIcon.setBackground(white);

        Label lbl = new Label(header, SWT.FILL);
        lbl.setText("Please enter a new destination location.");
        lbl.setBackground(white);
        lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        
        // The empty label fills the second column of the instruction row, so the warning icon
        // starts a new row in the first column.
        new Label(header, SWT.FILL);

        KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo) m_flow.fetchInfo();
        // The warning appears only if the job is executing when the dialog is built, and this
        // state is not checked again later.
        if (info.isExecuting()) {
            Label warnIcon = new Label(header, SWT.NONE);
            warnIcon.setImage(IMG_WARNING.createImage());
            disposeWith(warnIcon, warnIcon.getImage());
            Label warn = new Label(header, SWT.FILL);
            warn.setText("Executing nodes will not be saved!");
            warn.setBackground(white);
            warn.setLayoutData(fillBoth);
        }

    }

    /**
     * Creates the destination and permission options.
     *
     * @param parent parent composite
     */
    private void createOptions(final Composite parent) {
        Group dest = new Group(parent, SWT.NONE);
        dest.setText("Workflow Group and Name");
        GridData fillBoth2 = new GridData(SWT.FILL, SWT.FILL, true, true);
        dest.setLayoutData(fillBoth2);

        GridLayout layout = new GridLayout(1, true);
        dest.setLayout(layout);

        m_destinationUI = new Text(dest, SWT.SINGLE | SWT.BORDER);
        m_destinationUI.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // The default destination is the job name at the root with illegal characters replaced.
        // For example, a job named a:b gives /a_b, and the selection from index 1 to the end
        // covers a_b but not the slash, so typing replaces only the name.
        String defName = "/" + replaceIllegalChars(m_flow.getName());
        m_destinationUI.setText(defName);
        m_destinationUI.setSelection(1, defName.length());
        // Set directly, because the Modify listener does not exist yet when setText fires.
        m_destination = m_destinationUI.getText().trim();

        
        // validate the destination after every modification
        m_destinationUI.addListener(SWT.Modify, new Listener() {
            public void handleEvent(final Event event) {
                m_destination = m_destinationUI.getText().trim();
                validate();
            }
        });


         KnimeRemoteFileSystem fileSystem = m_flow.getFileSystem();
         // Without rights management no button is shown, so m_perms stays null.
         if (fileSystem.hasRightsManagement()) {
             Button b = new Button(dest, SWT.PUSH);
             b.setText("Permissions...");
             b.setToolTipText("Adjust access rights of new workflow");
             b.addListener(SWT.Selection, new Listener() {
                 @Override
                public void handleEvent(final Event e) {
                     openPermissionDialog();
                }
             });
             GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
             b.setLayoutData(gridData);
         }
    }


    /**
     * Replaces each of the characters *?#:"<>| with an underscore, the same set the validate
     * message lists as invalid. Null or empty names are returned unchanged, and so is any name
     * that needs no replacement.
     */
    private String replaceIllegalChars(final String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        boolean allGood = true;
        StringBuilder s = new StringBuilder();
        String forbidden = "*?#:\"<>|";
        for (int i = 0; i < name.length(); i++) {
            if (forbidden.indexOf(name.charAt(i)) >= 0) {
                s.append('_');
                allGood = false;
            } else {
                s.append(name.charAt(i));
            }
        }
        return allGood ? name : s.toString();
    }

    /**
     * Adds a Dispose listener to the control that disposes r, so the resource lives exactly as
     * long as the widget.
     */
    private static void disposeWith(final Control c, final Resource r) {
        c.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(final Event e) {
                r.dispose();
            }
        });
    }

    /**
     * Returns null unless permissions were confirmed. Otherwise it builds a new WorkflowPermission
     * from the stored one and the destination current at call time, so a path edited after the
     * permissions dialog closed is still used.
     */
    public WorkflowPermission getWorkflowPermissions() {
        if (m_perms == null) {
            return null;
        }
        return new WorkflowPermission(m_perms, m_destination);
    }

    /**
     * Each opening starts from fresh defaults, with the current user as owner holding
     * Permission.ALL. Permissions confirmed earlier are not passed in.
     */
    private void openPermissionDialog() {
        KnimeRemoteFileSystem fSystem = m_flow.getFileSystem();
        String user = fSystem.getUser();
        
        // created default permission for workflow (to open dialog)
        WorkflowPermission defPerm = new WorkflowPermission(user);
        defPerm.setOwnerPermissions(new Permission(user, Permission.ALL));


        WorkflowPermissionsDialog dlg = 
            new WorkflowPermissionsDialog(getParentShell(), m_destination, user, true, false, fSystem.isAdmin());
        dlg.setDefaultPermissions(defPerm);
        // if user clicked cancel, keep old permissions
        if (dlg.open() == Dialog.OK) {
            m_perms = dlg.getWorkflowPermission();
        }
    }


    private void validate() {
        // Starts with a fallback message, so an exception without a message still disables OK and
        // shows "unknown error".
        String errMsg = "unknown error"; 
        try {
            if (m_destination != null && !m_destination.isEmpty()) {
                if (!KnimeRemoteFileSystem.isValidPath(m_destination)) {
                    errMsg = "Entered path contains invalid characters (invalid are *?#:\"<>|)";
                } else {
                    errMsg = null;
                }
            } else {
                errMsg = "Please enter a destination path in the server's repository."; 
            }
        } catch (Throwable t) {
            // Any Throwable from the path check becomes the displayed message instead of being
            // propagated.
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                errMsg = t.getMessage();
            }
        } finally {
            // Runs in every case: a non-empty message is shown in red and disables OK, otherwise
            // the label is cleared and OK enabled. getButton needs the button bar, so validate
            // must not run before createButtonsForButtonBar.
            if (errMsg != null && !errMsg.isEmpty()) {
                m_errMsg.setText(errMsg);
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            } else {
                m_errMsg.setText("");
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        }
    }


    /**
     * @see Dialog#createButtonsForButtonBar(Composite)
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // The super call creates OK and Cancel first, so validate can then set the initial enabled
        // state of OK from the prefilled destination.
        super.createButtonsForButtonBar(parent);
        
        validate();
    }

}
