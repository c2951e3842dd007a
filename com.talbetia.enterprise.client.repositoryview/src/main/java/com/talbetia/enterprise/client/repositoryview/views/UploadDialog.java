/*
 * Collects a local workspace workflow and a remote destination path for an upload, plus optional
 * access rights for the uploaded workflow. createDialogArea builds a header, the destination
 * panel, the local source tree and a red error label. Edits to the path field and selections in
 * the tree write into m_destPath and m_source and then call validate, which shows the first
 * problem found and enables or disables OK. validate needs both the error label and the OK button,
 * so its first run happens in createButtonsForButtonBar, after the buttons exist. After the dialog
 * closes, callers read the result through the three getters.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;
import com.talbetia.enterprise.client.repositoryview.util.TreeSelectionControl;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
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
 * Dialog to select a local workflow and the remote destination for uploading it to a knime server repository.
 * 
 */
public class UploadDialog extends Dialog {
    /** Upload image. */
    private static final ImageDescriptor IMG_UPLOAD = AbstractUIPlugin.imageDescriptorFromPlugin(
            "com.talbetia.enterprise.client.repositoryview", "icons/upload_wf55.png");

    /** Local workflow to upload. */
    private IContainer m_source;

    /**
     * Fixed at construction; supplies the current user, the admin flag and whether rights
     * management exists, which decides if the permissions button is shown.
     */
    private final KnimeRemoteFileSystem m_fSystem;

    /**
     * Starts as the constructor's non-null destination and is replaced with the field's text on
     * every edit, so it may become empty but not null.
     */
    private String m_destPath;

    /**
     * Stays null unless the permission dialog is closed with OK; a later OK replaces the earlier
     * value.
     */
    private WorkflowPermission m_destPermission;

    /** Label to print out the error message. */
    private Label m_errMsg;

    /**
     * Creates a new upload dialog to the knime server selected by source. Displays a dialog to enter specific
     * destination. The permissions of the remote workflow can also be configured.
     * 
     * @param parentShell main shell
     * @param source the workflow to upload
     * @param destination the destination path on the remote server
     * @param fSystem remote filesystem
     */
    public UploadDialog(final Shell parentShell, final IContainer source, final String destination,
            final KnimeRemoteFileSystem fSystem) {
        super(parentShell);
        // The destination must be non-null because createTargetPanel calls setText and length() on
        // it; a null source is allowed and means the user picks one in the tree.
        if (destination == null) {
            throw new NullPointerException("Remote upload destination can't be null");
        }
        m_destPath = destination;
        m_source = source;
        m_fSystem = fSystem;
    }

    /**
     * Creates a new upload dialog to the selected knime server. Displays a dialog to enter specific source and
     * destination. The permissions of the remote workflow can also be configured.
     * 
     * @param parentShell main shell
     * @param destination destination path on the remote server
     * @param fSystem remote file system
     */
    public UploadDialog(final Shell parentShell, final String destination, final KnimeRemoteFileSystem fSystem) {
        // With no source, the header and source panel show "select" wording instead of "confirm",
        // and OK starts disabled until a workflow is chosen.
        this(parentShell, null, destination, fSystem);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Upload Workflow to Server Repository");
    }

    /**
     * @return the destination path configured in this dialog
     */
    public String getRemoteDestination() {
        return m_destPath;
    }

    /**
     * @return the local resource to upload
     */
    public IContainer getLocalSource() {
        return m_source;
    }

    /**
     * @return the permissions configured for the destination path. Null if no permission where changed.
     */
    public WorkflowPermission getDestinationPermissions() {
        return m_destPermission;
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        // The header only needs to know whether a source was preset, to choose between confirm and
        // select wording.
        createHeader(overall, m_source != null);

        createTargetPanel(overall);
        // Panels are stacked in creation order in the one-column grid, so the destination appears
        // above the source tree and the error label at the bottom.
        createSourceSelectionPanel(overall, m_source);
        createError(overall);
        return overall;
    }

    /**
     * Opens the permission dialog for the destination path.
     * 
     */
    private void openPermissionDialog() {
        // The permission dialog gets the destination path as it stands when the button is clicked,
        // with editing enabled.
        WorkflowPermissionsDialog wpd = new WorkflowPermissionsDialog(getParentShell(), m_destPath,
                m_fSystem.getUser(), /* editable */true, /* server */false, m_fSystem.isAdmin());
        int ret = wpd.open();
        // Cancelling leaves any earlier permissions in place.
        if (ret == WorkflowPermissionsDialog.OK) {
            m_destPermission = wpd.getWorkflowPermission();
        }
    }

    /**
     * @param parent parent panel
     * @param confirm whether a source workflow is already given and only needs confirmation
     */
    protected void createHeader(final Composite parent, final boolean confirm) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Upload Workflow to Server Repository");
        // make font bold and increase size
        FontData[] fontData = parent.getFont().getFontData();
        // Each font entry is made bold and two points larger; for example a 9-point system font
        // becomes 11-point bold.
        for (FontData data : fontData) {
            data.setStyle(SWT.BOLD);
            data.setHeight(data.getHeight() + 2);
        }
        final Font headerFont = new Font(parent.getDisplay(), fontData);
        exec.setFont(headerFont);
        // The new Font is an operating-system resource owned by this dialog, so it is freed when
        // the label is disposed together with the dialog.
        exec.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                headerFont.dispose();
            }
        });
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        // The image created from the descriptor is freed the same way, on disposal of the icon
        // label.
        final Image uploadImage = IMG_UPLOAD.createImage();
        execIcon.setImage(uploadImage);
        execIcon.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                uploadImage.dispose();
            }
        });
        // The icon takes the second cell of the first header row and is pushed to the right edge
        // by the grabbing layout data.
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));

        // Because the header grid has two columns, this instruction text starts a new row under
        // the title.
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        if (confirm) {
            txt.setText("Please confirm upload destination and source workflow");
        } else {
            txt.setText("Please select the workflow that is uploaded from the local repository:");
        }
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }

    /**
     * @param parent parent panel
     */
    protected void createTargetPanel(final Composite parent) {
        Group border = new Group(parent, SWT.FILL);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        border.setLayout(new GridLayout(1, true));
        border.setText("Remote destination:");

        Composite txtPanel = new Composite(border, SWT.NONE);
        txtPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtPanel.setLayout(new GridLayout(2, false));

        Label label = new Label(txtPanel, SWT.NONE);
        label.setText("Remote destination: ");

        final Text destText = new Text(txtPanel, SWT.BORDER | SWT.SINGLE);
        destText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        destText.setText(m_destPath);
        // Places the caret after the last character; for a path of length 6 the selection is set
        // to 6.
        destText.setSelection(m_destPath.length());

        // The listener is added only after the initial setText, so filling in the field does not
        // call validate before the OK button and error label exist.
        destText.addListener(SWT.Modify, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                m_destPath = destText.getText();
                validate();
            }
        });

        // Without rights management no permissions button is created, and
        // getDestinationPermissions keeps returning null.
        if (m_fSystem.hasRightsManagement()) {
            Button permissions = new Button(border, SWT.PUSH);
            permissions.setText("Permissions...");
            permissions.setToolTipText("Adjust access rights of uploaded workflow");
            permissions.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    openPermissionDialog();
                }
            });

            GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
            permissions.setLayoutData(gridData);
        }
    }

    /**
     * @param parent parent panel
     */
    protected void createError(final Composite parent) {
        // Starts empty; validate puts its message here, in red, and clears it again once the input
        // is acceptable.
        m_errMsg = new Label(parent, SWT.LEFT);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_errMsg.setText("");
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    }

    /**
     * @param parent parent composite
     * @param source local source workflow preselected in the tree, may be null
     * @return the created tree selection control
     */
    private Control createSourceSelectionPanel(final Composite parent, final IContainer source) {
        Group border = new Group(parent, SWT.FILL);
        border.setLayoutData(new GridData(GridData.FILL_BOTH));
        border.setLayout(new GridLayout(1, true));
        border.setText("Local source workflow:");

        Label txt = new Label(border, SWT.NONE);
        if (source != null) {
            txt.setText("Confirm source workflow to upload:");
        } else {
            txt.setText("Select source workflow to upload:");
        }
        txt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        final TreeSelectionControl tree = new TreeSelectionControl();

        tree.setChangeListener(new TreeSelectionControl.TreeSelectionChangeListener() {
            @Override
            public void treeSelectionChanged(final Object newSelection, final boolean valid) {
                // Selections that are not containers are ignored and keep the previous source; the
                // tree's valid flag is not consulted, since validate makes its own checks.
                if (newSelection instanceof IContainer) {
                    m_source = (IContainer)newSelection;
                    validate();
                }
            }
        });
        tree.setContentProvider(new LocalResourceContentProvider());
        tree.setLabelProvider(new LocalResourceLabelProvider());
        // The tree lists the whole workspace from its root, and a preset source is selected
        // initially.
        tree.setInput(ResourcesPlugin.getWorkspace().getRoot());
        if (source != null) {
            tree.setInitialSelection(new StructuredSelection(source));
        }
        // createDialogArea does not use the returned control; the tree reports changes only
        // through the listener.
        return tree.createTreeControl(border);
    }

    /**
     * Validate source and destination directory
     */
    private void validate() {
        // This default text remains only if a check throws a Throwable with no message.
        String errMsg = "unknown error";
        try {
            // Checks run in a fixed order and stop at the first failure: source present, source is
            // a workflow, destination non-empty, destination characters valid. For example, a
            // workflow with an empty path yields the "Please enter the destination path" message.
            if (m_source != null) {
                if (!KnimeServerUtil.isWorkflow(m_source)) {
                    errMsg = "Only workflows can be uploaded";
                } else {
                    if ((m_destPath != null) && (!m_destPath.isEmpty())) {
                        if (!KnimeRemoteFileSystem.isValidPath(m_destPath)) {
                            errMsg = "Entered destination path contains invalid characters (invalid are *?#:\"<>|)";
                        } else {
                            errMsg = null;
                        }
                    } else {
                        errMsg = "Please enter the destination path of the uploaded workflow.";
                    }
                }
            } else {
                errMsg = "Please select a workflow to upload";
            }
        } catch (Throwable t) {
            // A failure inside the checks is shown by its own message when it has one.
            if ((t.getMessage() != null) && (!t.getMessage().isEmpty())) {
                errMsg = t.getMessage();
            }
        } finally {
            // Running in finally means the label and OK button are updated even after an
            // exception; errMsg is null only when every check passed.
            if ((errMsg != null) && (!errMsg.isEmpty())) {
                m_errMsg.setText(errMsg);
                // getButton needs the button bar to exist, which is why validate is first called
                // from createButtonsForButtonBar.
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            } else {
                m_errMsg.setText("");
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Runs the first validation once super has created OK, so a dialog opened without a source
        // or with an invalid path starts with OK disabled.
        validate();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isResizable() {
        // Lets the user enlarge the dialog; the source tree group fills both directions and grows
        // with it.
        return true;
    }
}
