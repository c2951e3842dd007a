/*
 * Asks for the full server path of a new workflow group and, if the server has rights management,
 * optional permissions for it. The path field starts at the parent store's full name. Each edit
 * trims the text into m_newGroupPath and reruns validate, which enables OK only for a non-empty
 * path that KnimeRemoteFileSystem.isValidPath accepts. The Permissions button opens a nested
 * dialog seeded from earlier choices or the parent group's rights, and keeps its result in
 * m_perms. Callers read the path and the permissions through the getters after the dialog closes.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Dialog to enter the name of a new work flow group.
 *
 */
public class MkDirDialog extends Dialog {

    // icon shown in the header
    private static final ImageDescriptor IMG_MKDIR =
        AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview",
                "icons/wf_group_new_55.png");


    // remotely selected destination where to import to (can't be null)
    private KnimeRemoteFileStore m_defaultParent;

    // the path of the new work flow group as entered
    private String m_newGroupPath;
    /**
     * Input field for the path; on every modify event its trimmed text is copied into
     * m_newGroupPath.
     */
    private Text m_newGroupPathUI;

    /**
     * Stays null until the permissions dialog is confirmed with OK; null means the defaults apply.
     */
    private WorkflowPermission m_perms = null;

    /**
     * Red label that shows the current validation message, or an empty string when the path is
     * valid.
     */
    private Label m_errMsg;
    /**
     * Create dialog for given parent object.
     *
     * @param parentShell to attach
     * @param parentGroup the remote group in the server repository it will
     * attach to
     * @throws NullPointerException if parent is null (calling method
     * must assign workspace group or work flow group as parent).
     */
    public MkDirDialog(final Shell parentShell,
            final KnimeRemoteFileStore parentGroup) {
        super(parentShell);
        // Rejected here because createTextPanel and openPermissionDialog both use the parent
        // without checking it.
        if (parentGroup == null) {
            throw new NullPointerException("Remote parent destination "
                    + "can't be null");
        }
        m_defaultParent = parentGroup;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Create a new Workflow Group in the Server Repository");
    }

    /**
     * @return the entered path of the new workflow group
     */
    public String getNewWorkflowGroupPath() {
        // Trimmed path as of the last edit. If the user never typed, it is the parent's full name
        // set in createTextPanel.
        return m_newGroupPath;
    }

    /**
     * The permission set, which the client entered in the dialog.
     * @return permissions, or null if default
     */
    public WorkflowPermission getWorkflowGroupPermissions() {
        if (m_perms == null) {
            return null;
        }
        // A copy every time; the group's path is passed with the permissions where they are set.
        return new WorkflowPermission(m_perms.getOwnerName(), m_perms);
    }

    /**
     * Opens the permissions dialog with start values, and keeps its result only if the user
     * confirms with OK.
     */
    private void openPermissionDialog() {
        // initial permissions: if the parent exists and is owned by the
        // logged in user, take the parent's permissions, otherwise give
        // all rights to the user as owner
        String newGrp = m_newGroupPathUI.getText();
        // Both the file system and the user name come from the parent store, so the permissions
        // are built for the logged-in user.
        KnimeRemoteFileSystem fSystem = m_defaultParent.getFileSystem();
        String user = fSystem.getUser();
        // The store looked up is the entered path with its last segment removed by
        // removeLastSegment, so the parent of the typed path is used, not necessarily the dialog's
        // original parent.
        String grpName = KnimeRemoteFileSystem.removeLastSegment(newGrp);
        IFileStore newParent = fSystem.getStore(new Path(grpName));
        // Uses the getter, so defPerm is a fresh copy and changes to it never reach m_perms
        // directly.
        WorkflowPermission defPerm = getWorkflowGroupPermissions();
        if (defPerm == null) {
            WorkflowPermission parentPerm = 
                  ((KnimeRemoteFileStore)newParent).getPermissions();
            // Three conditions, all required: the looked-up parent exists, is a remote store, and
            // is owned by the current user, with names compared ignoring case.
            if (newParent.fetchInfo().exists()
                    && newParent instanceof KnimeRemoteFileStore
                    && user.equalsIgnoreCase(parentPerm.getOwnerName())) {
                defPerm = new WorkflowPermission(user, parentPerm);
            } else {
                // Otherwise the user becomes owner with Permission.ALL.
                defPerm = new WorkflowPermission(user);
                defPerm.setOwnerPermissions(new Permission(user,
                        Permission.ALL));
            }
        } else {
            // Permissions chosen earlier are reused as the start values.
            defPerm = new WorkflowPermission(user, defPerm);
        }
        //
        WorkflowPermissionsGroupDialog dlg =
                new WorkflowPermissionsGroupDialog(getParentShell(),
                    newGrp, m_defaultParent.getFileSystem().getUser(),
                    true /*isSetPerms*/, false /*is no group*/,
                    fSystem.isAdmin());
        dlg.setCurrentPermissions(defPerm);
        // Cancelling leaves m_perms as it was, so earlier confirmed choices survive.
        if (dlg.open() == Window.OK) {
            m_perms = dlg.getWorkflowPermission();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Point getInitialSize() {
        Point p = super.getInitialSize();
        // Enlarges the computed size to 125% of the width and 150% of the height, for example 400
        // by 300 becomes 500 by 450; the int casts drop fractions.
        return new Point((int)(p.x * 1.25), (int)(p.y * 1.5));
    }


    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog
     * #createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        // The error label is created last in the dialog area; validate needs it and the OK button,
        // and the button exists only after createButtonsForButtonBar.
        createHeader(overall);
        createTextPanel(overall);
        createError(overall);
        return overall;
    }

    /**
     * Creates the header with title, icon and instructions.
     * @param parent the parent composite
     */
    protected void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Create New Workflow Group in Server Repository");
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        final Font boldFont = new Font(parent.getDisplay(), fd);
        exec.setFont(boldFont);
        exec.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(final Event event) {
                boldFont.dispose();
            }
        });
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        //
        Label mkdirIcon = new Label(header, SWT.NONE);
        mkdirIcon.setBackground(white);
        mkdirIcon.setLayoutData(
                new GridData(SWT.END, SWT.BEGINNING, true, true));
        final Image mkdirImage = IMG_MKDIR.createImage();
        mkdirIcon.setImage(mkdirImage);
        mkdirIcon.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(final Event event) {
                mkdirImage.dispose();
            }
        });
        //
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText("Please enter the full path of the new workflow group"
                + "(with '/' as separator)");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    }

    /**
     * Creates the path input field and the permissions button.
     * @param parent the parent composite
     */
    protected void createTextPanel(final Composite parent) {
        Group border =
            new Group(parent, SWT.FILL);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        border.setLayout(new GridLayout(1, true));
        border.setText("New workflow group to create:");
        //
        Composite txtPanel = new Composite(border, SWT.NONE);
        txtPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtPanel.setLayout(new GridLayout(2, false));
        Label label = new Label(txtPanel, SWT.NONE);
        label.setText("Path of new workflow group:");
        //
        m_newGroupPathUI = new Text(txtPanel, SWT.SINGLE | SWT.BORDER);
        m_newGroupPathUI.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The path starts at the parent's full name, so the user only has to append the new
        // group's name.
        String initPath = m_defaultParent.getFullName();
        m_newGroupPathUI.setText(initPath);
        m_newGroupPath = initPath;
        // Places the cursor at the end of the text, ready for typing a child name.
        m_newGroupPathUI.setSelection(initPath.length());

        final Listener l = new Listener() {
            public void handleEvent(final Event event) {
                m_newGroupPath = m_newGroupPathUI.getText().trim();
                validate();
            }
        };
        // The listener is added after the initial setText, so setting the start text does not run
        // validate before the error label and OK button exist.
        m_newGroupPathUI.addListener(SWT.Modify, l);
        // The Permissions button appears only when the server supports rights management;
        // otherwise m_perms stays null.
        if (m_defaultParent.getFileSystem().hasRightsManagement()) {
            Button b = new Button(border, SWT.PUSH);
            b.setText("Permissions...");
            b.setToolTipText("Adjust access rights of new workflow group");
            b.addListener(SWT.Selection, new Listener() {
                public void handleEvent(final Event e) {
                    openPermissionDialog();
                }
            });
            GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
            b.setLayoutData(gridData);
        }
    }

    protected void createError(final Composite parent)  {
        m_errMsg = new Label(parent, SWT.LEFT);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(
                Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }

    /** {@inheritDoc} */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // super creates OK and Cancel. validate then sets OK's first state from the start path,
        // which has not been trimmed yet.
        super.createButtonsForButtonBar(parent);
        validate();
    }

    private void validate() {
        // The "unknown error" fallback survives only when a Throwable carries no message, because
        // every normal branch overwrites errMsg.
        String errMsg = "unknown error";
        try {
            if (m_newGroupPath == null || m_newGroupPath.isEmpty()) {
                errMsg = "Please enter a valid path for the new workflow group.";
            } else if (!KnimeRemoteFileSystem.isValidPath(m_newGroupPath)) {
                errMsg = "Entered path contains invalid characters "
                    + "(invalid are *?#:\"<>|)";
            } else {
                errMsg = null;
            }
        } catch (Throwable t) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                errMsg = t.getMessage();
            }
        } finally {
            // Runs in finally, so the label and OK are updated on every path. For example, an
            // empty field shows the "Please enter" message and disables OK.
            if (errMsg != null && !errMsg.isEmpty()) {
               m_errMsg.setText(errMsg);
               getButton(IDialogConstants.OK_ID).setEnabled(false);
            } else {
                m_errMsg.setText("");
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#isResizable()
     */
    @Override
    protected boolean isResizable() {
        // Resizable, so long paths and error messages can be made fully visible.
        return true;
    }
}
