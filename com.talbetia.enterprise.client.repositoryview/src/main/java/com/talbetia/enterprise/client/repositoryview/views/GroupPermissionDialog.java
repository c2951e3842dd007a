/*
 * Lets the user view and edit which user groups get which rights on a workflow or a workflow
 * group. The constructor loads the given permissions into a map keyed by group name, and that map
 * is the working state: the group list on the left shows its keys, selecting a name copies that
 * permission into the edit panel, Add writes the panel back into the map, and Remove deletes the
 * selected entry. The isWorkflow flag decides whether an execute checkbox exists and which texts
 * are shown, and allowEdit turns off all editing controls and the OK button. getGroupPermissions
 * returns the map's values after the dialog closes.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Dialog that allows to set the group permissions of a workflow or group.
 *
 */
public class GroupPermissionDialog extends Dialog {

    /**
     * Loaded once for the class; each createHeader call makes its own Image from it and disposes
     * that image with its label.
     */
    private final static ImageDescriptor IMG_GRPPERM = AbstractUIPlugin
            .imageDescriptorFromPlugin("com.talbetia.enterprise.client.repositoryview",
                    "icons/grp_permission_55.png");

    /**
     * Shows the keys of m_grpPerms; add and remove keep it in step with the map.
     */
    private List m_groupListUI;

    /**
     * Keyed by group name, so a group has at most one Permission; if the input has two entries
     * with the same name, the later one wins.
     */
    private final HashMap<String, Permission> m_grpPerms;

    /**
     * When false, m_x is never created, so every use of m_x is guarded by this flag.
     */
    private final boolean m_isWorkflow;

    /**
     * When false, the text field, checkboxes, Add, Remove and OK are disabled, and addGroup and
     * removeGroup also return early.
     */
    private final boolean m_allowEdit;

    /**
     * @param parentShell .
     * @param isWorkflow true, if the permissions are provided form a workflow,
     * false for workflow groups.
     * @param allowEdit true, if the dialog can be edited, false if immutable.
     */
    public GroupPermissionDialog(final Shell parentShell,
            final Collection<Permission> groupPermissions,
            final boolean isWorkflow, final boolean allowEdit) {
        super(parentShell);
        m_isWorkflow = isWorkflow;
        m_allowEdit = allowEdit;
        m_grpPerms = new HashMap<String, Permission>();
        if (groupPermissions != null) {
            for (Permission p : groupPermissions) {
                m_grpPerms.put(p.getName(), p);
            }
        }
    }

    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Group Permissions");
    }


    /**
     * @return the permissions, as configured. May be empty but not null.
     */
    public Collection<Permission> getGroupPermissions() {
        // Returns the map's live values view, so it reflects any adds and removes made before it
        // is read.
        return m_grpPerms.values();
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        // create the top level composite for the dialog area
        Composite overall = new Composite(parent, SWT.NONE);
        GridData fillBoth = new GridData(GridData.FILL_BOTH);
        overall.setLayoutData(fillBoth);
        overall.setLayout(new GridLayout(1, true));

        // The header goes above the permission panel because the parent uses a one-column grid.
        createHeader(overall);
        createPermissionPanel(overall);

        return overall;
    }

    private void createHeader(final Composite parent) {
        Composite header = new Composite(parent, SWT.FILL);
        Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

        header.setBackground(white);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        header.setLayoutData(gridData);
        header.setLayout(new GridLayout(2, false));

        Label title = new Label(header, SWT.NONE);
        title.setBackground(white);
        if (m_isWorkflow) {
            title.setText("User Group Permission for the Workflow");
        } else {
            title.setText("User Group Permission for the Workflow Group");
        }
        // bump up the font
        FontData[] fd = parent.getFont().getFontData();
        // Changes only the local FontData array: each entry becomes bold and two points larger, so
        // 9 becomes 11.
        for (FontData f : fd) {
            f.setStyle(SWT.BOLD);
            f.setHeight(f.getHeight() + 2);
        }
        // A new SWT Font holds a system resource, so it is disposed together with the title label.
        final Font titleFont = new Font(parent.getDisplay(), fd);
        title.setFont(titleFont);
        title.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                titleFont.dispose();
            }
        });
        title.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        Label mkdirIcon = new Label(header, SWT.NONE);
        mkdirIcon.setBackground(white);
        mkdirIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING,
                true, true));
        // As with the font, the created image is disposed when the icon label is disposed.
        final Image iconImage = IMG_GRPPERM.createImage();
        mkdirIcon.setImage(iconImage);
        mkdirIcon.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                iconImage.dispose();
            }
        });

        Label txt = new Label(header, SWT.NONE);
        txt.setBackground(white);
        txt.setText("Users in one of the groups listed on the left "
                + "have the assigned rights");
        txt
                .setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    }

    private void createPermissionPanel(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));
        // Three columns keep the order list, buttons, edit panel from left to right.
        overall.setLayout(new GridLayout(3, false));
        createGroupListPanel(overall);
        createButtons(overall);
        createGroupEditPanel(overall);
    }

    private void createGroupListPanel(final Composite parent) {
        Group groups = new Group(parent, SWT.FILL);
        groups.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
                true));
        groups.setLayout(new GridLayout(1, true));
        groups.setText("Defined groups:");

        // create group list and fill it
        m_groupListUI = new List(groups, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
        // The list starts in the map's key iteration order, not the order of the input collection.
        for (String grp : m_grpPerms.keySet()) {
            m_groupListUI.add(grp);
        }
        m_groupListUI.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                // The list is single-select, so the selection passed on has at most one name.
                showGroupPerms(m_groupListUI.getSelection());
            }
        });

        m_groupListUI.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                true, true));
    }

    private void createButtons(final Composite parent) {
        Composite overall = new Composite(parent, SWT.FILL);
        overall.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
                false));
        overall.setLayout(new GridLayout(1, false));

        // create add button
        Button add = new Button(overall, SWT.PUSH);
        add.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                addGroup();
            }
        });
        add.setText("<< Add");
        add.setToolTipText("Adds (or overwrites) the group on the right "
                + "to the list");
        add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
                false));
        // Read-only dialogs still show the buttons, but disabled.
        add.setEnabled(m_allowEdit);

        // create remove button
        Button rem = new Button(overall, SWT.PUSH);
        rem.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event event) {
                removeGroup();
            }
        });
        rem.setText("Remove");
        rem.setToolTipText("Removes the selected group from the list");
        rem.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
                false));
        rem.setEnabled(m_allowEdit);
    }

    /**
     * The edit panel's controls; m_x is only set for workflows.
     */
    private Text m_groupName;
    private Button m_r;
    private Button m_w;
    private Button m_x;

    private void createGroupEditPanel(final Composite parent) {
        Group border = new Group(parent, SWT.FILL);
        border.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        border.setLayout(new GridLayout(1, true));
        border.setText("Define (or change) the rights for a group:");

        // provide the name of the group to be set
        Group name = new Group(border, SWT.FILL);
        name.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        name.setLayout(new GridLayout(1, true));
        name.setText("Group name:");

        // label / prompt - two controls
        Label l = new Label(name, SWT.NONE);
        l.setText("Enter the name of a group (must be valid)");
        l.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

        // text input field
        m_groupName = new Text(name, SWT.SINGLE | SWT.BORDER);
        m_groupName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        m_groupName.setEnabled(m_allowEdit);

        // the permission controls
        Group perm = new Group(border, SWT.FILL);
        perm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        perm.setLayout(new GridLayout(2, false));
        perm.setText("Permissions for users in this group");

        // read controls - one button - one label
        m_r = new Button(perm, SWT.CHECK);
        // Each checkbox is followed by its label, so the two-column grid puts one box and its text
        // on each row.
        Label r = new Label(perm, SWT.NONE);
        m_r.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_r.setEnabled(m_allowEdit);

        // write controls - one button - one label
        m_w = new Button(perm, SWT.CHECK);
        Label w = new Label(perm, SWT.NONE);
        m_w.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
        m_w.setEnabled(m_allowEdit);

        // make labels clickable (select button)
        r.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent event) {
                // A click on the label toggles its checkbox only while the box is enabled, so
                // read-only dialogs stay unchanged.
                if (m_r.isEnabled()) {
                    m_r.setSelection(!m_r.getSelection());
                }
            }
        });
        w.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(final MouseEvent event) {
                if (m_w.isEnabled()) {
                    m_w.setSelection(!m_w.getSelection());
                }
            }
        });


        // group permissions
        if (m_isWorkflow) {
            // execute controls - one button - one label
            m_x = new Button(perm, SWT.CHECK);
            // The third row, execute, is only added for workflows.
            Label x = new Label(perm, SWT.NONE);

            m_x.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false));
            m_x.setEnabled(m_allowEdit);

            // set tool tip and description texts
            m_r.setToolTipText("If checked, download permissions are granted");
            r.setText("Copy and download workflow");
            m_w.setToolTipText("If checked, write permissions are granted");
            w.setText("Overwrite and delete workflow");
            m_x.setToolTipText("If checked, execute permissions are granted");
            x.setText("Execute workflow");
            x.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent event) {
                    if (m_x.isEnabled()) {
                        m_x.setSelection(!m_x.getSelection());
                    }
                }
            });
        } else {
            // set tool tip and description texts
            m_r.setToolTipText("If checked, read permissions are granted");
            r.setText("See content of workflow group (read)");
            m_w.setToolTipText("If checked, write permissions are granted");
            w.setText("Create items in the group (write)");
        }
    }


    /** Show the permission of the selected group. */
    private void showGroupPerms(final String[] groupNames) {
        // An empty selection leaves the panel as it is.
        if (groupNames == null || groupNames.length == 0) {
            return;
        }
        if (groupNames.length > 1) {
            clearPanel();
            return;
        }
        String groupName = groupNames[0];
        Permission p = m_grpPerms.get(groupName);
        // A name missing from the map leaves the panel unchanged.
        if (p == null) {
            return;
        }
        m_groupName.setText(groupName);
        m_r.setSelection(p.can(Permission.Right.READ));
        m_w.setSelection(p.can(Permission.Right.WRITE));
        // The execute box is only set for workflows, since m_x does not exist otherwise.
        if (m_isWorkflow) {
            m_x.setSelection(p.can(Permission.Right.EXECUTE));
        }
    }

    /** Clears the panel. */
    private void clearPanel() {
        // Resets the name field and every checkbox that exists.
        m_groupName.setText("");
        m_r.setSelection(false);
        m_w.setSelection(false);
        if (m_isWorkflow) {
            m_x.setSelection(false);
        }
    }

    private void addGroup() {
        if (!m_allowEdit) {
            return;
        }
        // The name is trimmed, so " sales " is stored as "sales" and a name of only spaces counts
        // as empty.
        String grpName = m_groupName.getText().trim();
        if (grpName.isEmpty()) {
            MessageDialog.openError(getParentShell(),
                    "Invalid Group Name",
                    "Please enter the name of the group to set "
                    + "permissions for.\nMust be an existing and valid user "
                    + "group name.");
            return;
        }
        // Collects the checked rights, for example read and execute checked on a workflow give
        // READ, EXECUTE.
        ArrayList<Permission.Right> rights = new ArrayList<Permission.Right>();
        if (m_r.getSelection()) {
            rights.add(Permission.Right.READ);
        }
        if (m_w.getSelection()) {
            rights.add(Permission.Right.WRITE);
        }
        if (m_isWorkflow && m_x.getSelection()) {
            rights.add(Permission.Right.EXECUTE);
        }
        // With no box checked nothing is stored, and the message depends on whether the group
        // exists yet, since removing a group is left to Remove.
        if (rights.size() == 0) {
            if (m_grpPerms.get(grpName) == null) {
                MessageDialog.openError(getParentShell(),
                        "Invalid Group Rights",
                        "Please grant at least one access right "
                        + "(check one box)\nbefore adding group permissions.");
            } else {
                MessageDialog.openError(getParentShell(),
                        "Invalid Group Rights",
                        "Please use the \"Remove\" button to remove all "
                        + "access rights for this group.");
            }
            return;
        }
        // put replaces any earlier Permission for the same name, and its return value tells
        // whether the name is new.
        Permission oldP = m_grpPerms.put(grpName, new Permission(grpName,
                rights.toArray(new Permission.Right[rights.size()])));
        // Only a new name is added to the list, at the top and selected; an overwritten group
        // keeps its place, so the list never shows a name twice.
        if (oldP == null) {
            m_groupListUI.add(grpName, 0);
            m_groupListUI.select(0);
        }
    }


    private void removeGroup() {
        if (!m_allowEdit) {
            return;
        }
        // Remove acts on the list selection, not on the name typed in the text field.
        String[] groupNames = m_groupListUI.getSelection();
        if (groupNames == null || groupNames.length == 0) {
            MessageDialog.openError(getParentShell(),
                    "Selection Error",
                    "Please select one group on the left to delete "
                    + "their permissions.");
            return;
        }
        if (groupNames.length > 1) {
            MessageDialog.openError(getParentShell(),
                    "Selection Error",
                    "Please select only one group on the left to delete "
                    + "their permissions.");
            return;
        }
        String groupName = groupNames[0];
        // The entry is removed from both the map and the list so they stay in step, and the panel
        // is then cleared.
        m_grpPerms.remove(groupName);
        m_groupListUI.remove(groupName);
        clearPanel();
    }


    /**
     * Makes the dialog resizable.
     * @return <code>true</code>
     *
     */
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // super creates the default OK and Cancel buttons; in a read-only dialog OK is disabled,
        // so only Cancel can close it.
        getButton(IDialogConstants.OK_ID).setEnabled(m_allowEdit);
    }

}
