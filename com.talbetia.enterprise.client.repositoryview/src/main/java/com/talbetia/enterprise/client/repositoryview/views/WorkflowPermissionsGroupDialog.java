/*
 * Shows a resizable dialog for editing the access permissions of one workflow group. It covers the
 * owner's name and read/write rights, a list of group permissions edited in a separate dialog, and
 * read/write rights for all other users. Every change to the owner field or a check box rebuilds
 * the owner or world Permission, so getWorkflowPermission can assemble the result from fields
 * after the dialog closes. setValuesAndEnable picks whether the current or the default permissions
 * are shown and which inputs are editable, based on the edit flag and the optional recursive check
 * box. When editing is not allowed, ticking the recursive box unlocks the inputs and swaps in the
 * default permissions.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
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
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * JFace Dialog builds the dialog area before the button bar, so the OK button's enabled state is
 * applied both in setValuesAndEnable and in createButtonsForButtonBar.
 */
public class WorkflowPermissionsGroupDialog extends Dialog {

    /** Permission icon. */
    private static final ImageDescriptor IMG_PERMS =
        AbstractUIPlugin.imageDescriptorFromPlugin(
        "com.talbetia.enterprise.client.repositoryview", "icons/permission.png");
    /**
     * Shown in the header only when editing is not allowed.
     */
    private static final ImageDescriptor IMG_WARNING =
        AbstractUIPlugin.imageDescriptorFromPlugin(
                "org.knime.workbench.ui", "icons/warning.gif");
    private final String m_groupName;
    private final String m_currentUser;
    /**
     * When false, the inputs and OK stay disabled unless the recursive box is ticked.
     */
    private final boolean m_allowEdit;
    private final boolean m_allowRecursive;
    /**
     * The owner name field is editable only when this is true and the inputs are enabled.
     */
    private final boolean m_allowOwnerChange;
    /**
     * Permissions shown when the inputs are locked; read when the dialog area is built and again
     * when unticking the recursive box relocks the inputs.
     */
    private WorkflowPermission m_current = null;
    /**
     * Shown when locked inputs are unlocked by the recursive box; replaced by the user's entries
     * each time they are relocked.
     */
    private WorkflowPermission m_default = null;
    /**
     * Last permission put on screen; null means nothing has been displayed yet, which forces the
     * first setValuesAndEnable call to display.
     */
    private WorkflowPermission m_displayed = null;
    
    /**
     * Rebuilt by createOwnerPermission on every owner-related change and named after m_owner.
     */
    private Permission m_ownerRights;
    private String m_owner;
    private Text m_ownerName;
    private Permission m_worldRights;
    /**
     * Null until displayPermissions first runs, which replaces it with a fresh list each time.
     */
    private List<Permission> m_groupRights;
    private Button m_oRbox;
    private Button m_oWbox;
    private Button m_wRbox;
    private Button m_wWbox;
    private Button m_recBox;
    /**
     * Stays false when no recursive panel is built, since only its handlers change it.
     */
    private boolean m_applyRecursive;
    
    /**
     * Same value as m_allowEdit || getRecursive(); kept in a field so createButtonsForButtonBar
     * can use it after the area is built.
     */
    private boolean m_enableComponents;
    
    public WorkflowPermissionsGroupDialog(final Shell parentShell,
        final String groupName, final String user, final boolean allowEdit, 
        final boolean allowRecursive, final boolean allowOwnerChange) {
        super(parentShell);

        this.m_current = null;
        this.m_default = null;
        this.m_displayed = null;
        this.m_groupName = groupName;
        this.m_allowEdit = allowEdit;
        // Matches the first setValuesAndEnable result, because the recursive flag starts false.
        this.m_enableComponents = allowEdit;
        this.m_allowRecursive = allowRecursive;
        this.m_allowOwnerChange = allowOwnerChange;
        this.m_currentUser = user;
        this.m_recBox = null;
        this.m_applyRecursive = false;
    }

    /**
     * Must be set before the dialog opens for it to appear on first display.
     */
    public void setCurrentPermissions(final WorkflowPermission currentWP) {
        this.m_current = currentWP;
    }

    public void setDefaultPermissions(final WorkflowPermission defaultWP) {
        this.m_default = defaultWP;
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));
        //create an area where we can put Label/Image etc to explain
        // the dialog purpose...
        createHeader(overall);

        // Must precede setValuesAndEnable, which dereferences the text field and check boxes
        // created here.
        createPermissionPanel(overall);

        if (m_allowRecursive) {
            createRecursivePanel(overall);
        }

        // First call: m_displayed is null, so the chosen permission, or built-in defaults for
        // null, is displayed.
        setValuesAndEnable();

        return overall;
    }

    /**
     * Builds a fresh object from the fields the listeners keep up to date, so it reflects the
     * widgets even when called while the dialog is open, as setValuesAndEnable does.
     */
    public WorkflowPermission getWorkflowPermission() {
        WorkflowPermission wp = new WorkflowPermission(m_owner);

        wp.setOwnerPermissions(m_ownerRights);

        // Null only if nothing was ever displayed; then group permissions are left unset.
        if (null != m_groupRights) {
            wp.setGroupPermissions(m_groupRights);
        }

        wp.setWorldPermissions(m_worldRights);
        return wp;
    }
    
    public boolean getRecursive() {
        return m_applyRecursive;
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Workflow Groups Access Permissions");
    }

    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        // Three columns, filled left to right: row one is empty cell, title, icon; row two is
        // empty cell, group text, empty cell; the optional warning row is icon, text, empty cell.
        // The empty labels keep this alignment.
        header.setLayout(new GridLayout(3, false));

        // empty line at top
        new Label(header, SWT.NONE);

        //title
        Label exec = new Label(header, SWT.NONE);
        exec.setBackground(white);
        exec.setText("Workflow group access rights");
        // Derives a bold font two points larger than the parent's, e.g. 9-point becomes 11-point
        // bold.
        FontData[] fd = parent.getFont().getFontData();
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        Font titleFont = new Font(parent.getDisplay(), fd);
        exec.setFont(titleFont);
        // A Font created here must be disposed by this code; tying it to the label frees it when
        // the dialog closes.
        disposeWith(exec, titleFont);
        exec.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // permission icon
        Label execIcon = new Label(header, SWT.NONE);
        execIcon.setBackground(white);
        Image permsImage = IMG_PERMS.createImage();
        execIcon.setImage(permsImage);
        disposeWith(execIcon, permsImage);
        // Grabs the spare space and aligns to the end, pushing the icon to the right edge.
        execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
        
        // empty line
        new Label(header, SWT.NONE);
        
        // group name
        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText("Please set the access permissions for the workflow group \"" 
                + m_groupName + "\"");
        txt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        
        //empty line
        new Label(header, SWT.NONE);

        // Read-only case: warn the user why the inputs below are disabled.
        if (!m_allowEdit) {
            Label warnIcon = new Label(header, SWT.NONE);
            Image warnImage = IMG_WARNING.createImage();
            warnIcon.setImage(warnImage);
            disposeWith(warnIcon, warnImage);
            Label warn = new Label(header, SWT.FILL);
            warn.setText("Only the owner can change permissions on a group!");
            warn.setBackground(white);
            warn.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
            
            // empty line
            new Label(header, SWT.NONE);
        }
    }

    private void createPermissionPanel(final Composite parent) {
        createOwnerRightsPanel(parent);
        createGroupPanel(parent);
        createWorldRightsPanel(parent);
    }

    private void createOwnerRightsPanel(final Composite parent) {
        //owner username
        Group owner = new Group(parent, SWT.FILL);
        owner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        owner.setLayout(new GridLayout(2, true));
        owner.setText("The user owning the workflow group");

        Label o = new Label(owner, SWT.NONE);
        o.setText("Owner name:");
        o.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));

        m_ownerName = new Text(owner, SWT.SINGLE | SWT.BORDER);
        m_ownerName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_ownerName.addListener(SWT.Modify, new Listener() {
            
            @Override
            public void handleEvent(final Event event) {
                 // Keeps the owner Permission's name in step with each keystroke.
                 m_owner = m_ownerName.getText();
                 createOwnerPermission();
            }           
        });
        
        // owner rights
        Group perm = new Group(parent, SWT.FILL);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(2, false));
        perm.setText("Access rights of the owner");

        m_oRbox = new Button(perm, SWT.CHECK); 
        final Label r = new Label(perm, SWT.NONE); 
        m_oRbox.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false)); 
        // Each tick or untick rebuilds the owner Permission from both boxes.
        m_oRbox.addListener(SWT.Selection, new Listener() {
        
            @Override
            public void handleEvent(final Event event) {
                createOwnerPermission();
            }
        });
        m_oWbox = new Button(perm, SWT.CHECK); 
        final Label w = new Label(perm, SWT.NONE); 
        m_oWbox.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false)); 
        m_oWbox.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(final Event event) {
                createOwnerPermission();
            }
        });
        
        m_oRbox.setToolTipText("If checked, read permissions are granted");
        r.setText("See content of workflow group (read)");
        
        m_oWbox.setToolTipText("If checked, write permissions are granted");
        w.setText("Create items in the group (write)");
        
        //hook for the labels
        r.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(final MouseEvent event) {
                // Clicking the label toggles the box only while it is enabled. setSelection sends
                // no Selection event, so the owner Permission is rebuilt here directly.
                if (m_oRbox.isEnabled()) {
                    m_oRbox.setSelection(!m_oRbox.getSelection());
                    createOwnerPermission();
                }
            }
        });
        
        w.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_oWbox.isEnabled()) {
                    m_oWbox.setSelection(!m_oWbox.getSelection());
                    createOwnerPermission();
                }
            }
        });
    }

    private void createGroupPanel(final Composite parent) {
        Group group = new Group(parent, SWT.FILL);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        group.setLayout(new GridLayout(2, false));
        group.setText("User group permissions");
        
        Button groupEdit = new Button(group, SWT.PUSH);
        groupEdit.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
        groupEdit.setText("Edit Group Rights...");

        groupEdit.addListener(SWT.Selection, new Listener() {
            
            @Override
            public void handleEvent(final Event event) {
                // Same rule as m_enableComponents: the group editor is editable only if editing is
                // allowed or the recursive box is ticked.
                boolean enable = m_allowEdit || getRecursive();
                GroupPermissionDialog dlg = 
                    new GroupPermissionDialog(getParentShell(), 
                            m_groupRights, false, enable);
                // Cancel leaves m_groupRights untouched.
                if (dlg.open() == Window.OK) {
                    // Stores the edited permissions in a new list owned by this dialog.
                    m_groupRights = new LinkedList<Permission>(
                            dlg.getGroupPermissions());
                }
            }
        });
    }

    private void createWorldRightsPanel(final Composite parent) {
        Group perm = new Group(parent, SWT.FILL);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(2, false));
        perm.setText("Access rights other users");
        
        m_wRbox = new Button(perm, SWT.CHECK); 
        final Label r = new Label(perm, SWT.NONE); 
        m_wRbox.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false)); 
        m_wRbox.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(final Event event) {
                // Rebuilds the world Permission from both world boxes.
                createWorldPermission();
            }
        });
        m_wWbox = new Button(perm, SWT.CHECK); 
        final Label w = new Label(perm, SWT.NONE); 
        m_wWbox.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false)); 
        m_wWbox.addListener(SWT.Selection, new Listener() {
            
            @Override
            public void handleEvent(final Event event) {
                createWorldPermission();
            }
        });
        
        m_wRbox.setToolTipText("If checked, read permissions are granted");
        r.setText("See content of workflow group (read)");
        
        m_wWbox.setToolTipText("If checked, write permissions are granted");
        w.setText("Create items in the group (write)");
        

        //hook for the labels
        r.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(final MouseEvent event) {
                // As with the owner labels, toggle only when enabled and rebuild directly, since
                // setSelection fires no event.
                if (m_wRbox.isEnabled()) {
                    m_wRbox.setSelection(!m_wRbox.getSelection());
                    createWorldPermission();
                }
            }
        });
        
        w.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_wWbox.isEnabled()) {
                    m_wWbox.setSelection(!m_wWbox.getSelection());
                    createWorldPermission();
                }
            }
        });
    }
    
    private void createRecursivePanel(final Composite parent) {
        Group perm = new Group(parent, SWT.FILL);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(2, false));
        perm.setText("Set workflow permissions recursively");
        
        m_recBox = new Button(perm, SWT.CHECK); 
        final Label rec = new Label(perm, SWT.NONE); 
        rec.setText("Apply permissions to the selected group and to all the "
                + "sub groups it contains - if possible.");
        m_recBox.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false)); 
        // Starts unticked, matching m_applyRecursive's initial false.
        m_recBox.setSelection(false);
        m_recBox.addListener(SWT.Selection, new Listener() {
            
            @Override
            public void handleEvent(final Event event) {
                // Re-evaluates enabling and, when the enabled state flips, which permission is
                // shown.
                m_applyRecursive = m_recBox.getSelection();
                setValuesAndEnable();
            }
        });
        
        //hook for the labels
        rec.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_recBox.isEnabled()) {
                    m_recBox.setSelection(!m_recBox.getSelection());
                    m_applyRecursive = m_recBox.getSelection();
                    setValuesAndEnable();
                }
            }
        });
    }
    
    private void setValuesAndEnable() {
        // Captured before enabling changes so the check below can detect a transition. On the
        // first call the new boxes are enabled by default, so this is true.
        boolean currentlyEnabled = m_oRbox.getEnabled();
        //enable or disable some inputs
        m_enableComponents = m_allowEdit || getRecursive();
        m_ownerName.setEnabled(m_enableComponents && m_allowOwnerChange);
        m_oRbox.setEnabled(m_enableComponents);
        m_oWbox.setEnabled(m_enableComponents);
        m_wRbox.setEnabled(m_enableComponents);
        m_wWbox.setEnabled(m_enableComponents);
        // Null on the first call, because the button bar is created after the dialog area.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (null != ok) {
            ok.setEnabled(m_enableComponents);
        }
        
        //select permission to display
        boolean showDefault = !m_allowEdit && getRecursive();
        WorkflowPermission showPerm = null;

        if (null == m_displayed) {
            showPerm = showDefault ? m_default : m_current;
        } else {
            // Later calls redisplay only when the enabled state flips. With m_allowEdit true it
            // never flips, so ticking recursive leaves user edits in place.
            if (currentlyEnabled != m_enableComponents) {
                if (m_enableComponents) {
                    showPerm = m_default;
                } else {
                    showPerm = m_current;
                    // Saves the entries made while unlocked before m_current overwrites the
                    // widgets, so unlocking again restores them. Example: allowEdit false, tick
                    // recursive shows m_default; edit; untick stores those edits in m_default and
                    // shows m_current.
                    this.m_default = getWorkflowPermission();
                }
            }
        }
        // The first call displays even a null permission, which shows the defaults (the current user
        // as owner with read and write). Later a null permission leaves the display as it is.
        if ((null != showPerm) || (null == m_displayed)) {
            displayPermissions(showPerm);
            // After a null display, records the built-in defaults just shown so later calls treat
            // the display as non-empty.
            m_displayed = (null != showPerm) ? showPerm : getWorkflowPermission();
        }
    }

    private void displayPermissions(final WorkflowPermission wp) {
        //display username and rights
        if (null != wp) {
            // Without a permission, the owner falls back to the current user or an empty name.
            m_ownerName.setText(wp.getOwnerName());
        } else {
            if (null != m_currentUser) {
                m_ownerName.setText(m_currentUser);
            } else {
                m_ownerName.setText("");
            }
        }
        if (null != wp) {
            m_oRbox.setSelection(wp.getOwnerPermissions().can(Permission.Right.READ));
            m_oWbox.setSelection(wp.getOwnerPermissions().can(Permission.Right.WRITE));
        } else {
            m_oRbox.setSelection(true);
            m_oWbox.setSelection(true);
        }
        // Always a new list, so group edits made before a redisplay are discarded.
        m_groupRights = new LinkedList<Permission>();
        if (null != wp) {
            m_groupRights.addAll(wp.getGroupPermissions());
        }
        if (null != wp) {
            m_wRbox.setSelection(wp.getWorldPermissions().can(Permission.Right.READ));
            m_wWbox.setSelection(wp.getWorldPermissions().can(Permission.Right.WRITE));
        } else {
            m_wRbox.setSelection(false);
            m_wWbox.setSelection(false);
        }

        // Reads the owner back from the field so m_owner matches what is shown, then rebuilds both
        // Permissions from the new box states.
        m_owner = m_ownerName.getText();
        createOwnerPermission();
        createWorldPermission();
    }

    private void createWorldPermission() {
        ArrayList<Permission.Right> rights = 
            new ArrayList<Permission.Right>();

        // Example: only read ticked gives a right array holding just READ; neither ticked gives an
        // empty array.
        if (m_wRbox.getSelection()) {
            rights.add(Permission.Right.READ);
        }
        if (m_wWbox.getSelection()) {
            rights.add(Permission.Right.WRITE);
        }
        // The world Permission uses the fixed name "<world>" instead of a user name.
        this.m_worldRights = 
            new Permission("<world>", 
                            rights.toArray(new Permission.Right[rights.size()]));
    }

    private void createOwnerPermission() {
        ArrayList<Permission.Right> rights = 
            new ArrayList<Permission.Right>();

        if (m_oRbox.getSelection()) {
            rights.add(Permission.Right.READ);
        }
        if (m_oWbox.getSelection()) {
            rights.add(Permission.Right.WRITE);
        }
        // Named after m_owner, so the owner name must be set before this runs; the Modify listener
        // and displayPermissions both do so.
        this.m_ownerRights = 
            new Permission(m_owner, 
                            rights.toArray(new Permission.Right[rights.size()]));        
    }
    
    /**
     * Frees the resource when the control is disposed, tying its lifetime to the widget that shows
     * it.
     */
    private static void disposeWith(final Control control, final Resource resource) {
        control.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                resource.dispose();
            }
        });
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Applies the enabled state computed while building the area, which could not reach OK
        // then because it did not yet exist.
        getButton(IDialogConstants.OK_ID).setEnabled(m_enableComponents);
    }
}
