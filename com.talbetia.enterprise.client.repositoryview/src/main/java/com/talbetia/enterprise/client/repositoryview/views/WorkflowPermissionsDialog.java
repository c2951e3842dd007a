/*
 * Shows and edits the access permissions of a server workflow, or of every flow below a group when
 * recursive: the owner's name and rights, a list of group rights and the rights of all other
 * users. The constructor only stores the flags. The defaults given to setDefaultPermissions are
 * read when the dialog area is built, so they must be set before open. createDialogArea builds the
 * header, then the owner, group and world panels in that order. Each checkbox, caption click or
 * owner-name edit rebuilds the matching Permission field at once. getWorkflowPermission then
 * combines these fields, which stay null until the dialog area exists.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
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
 * Dialog to set the permissions of a given workflow in the Knime client.
 */
public class WorkflowPermissionsDialog extends Dialog {
	
	/**
	 * Descriptors are shared statics; setOwnedImage creates a separate Image from them for each
	 * label that shows one.
	 */
	private static final ImageDescriptor IMG_PERMS =
            AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview",
                "icons/permission.png");
	/**
	 * Used in place of IMG_PERMS in the header when the permissions are applied recursively.
	 */
	private static final ImageDescriptor IMG_PERMS_REC =
            AbstractUIPlugin.imageDescriptorFromPlugin(
                "com.talbetia.enterprise.client.repositoryview",
                "icons/permission_rec.png");
	/**
	 * Loaded from another plugin; shown beside the read-only notice when editing is not allowed.
	 */
	private static final ImageDescriptor IMG_WARNING =
            AbstractUIPlugin.imageDescriptorFromPlugin(
                    "org.knime.workbench.ui", "icons/warning.gif");
	/**
	 * Shown beside the notice that the permissions will reach all flows in the group and its sub
	 * groups.
	 */
	private static final ImageDescriptor IMG_WARN_RED =
            AbstractUIPlugin.imageDescriptorFromPlugin(
                    "com.talbetia.enterprise.client.repositoryview", "icons/warning_red.png");
    
    /**
	 * Stores the name of the workflow for the subsequent getWorkflowPermission calls.
	 */
    private final String m_workflowName;
    /**
     * The user name, if no default value is provided.
     */
	private final String m_user;

    /** Boolean if the components might be enabled or not. */
	private final boolean m_allowEdit;
	/** Boolean if the owner field might be enabled or not. */
	private final boolean m_allowOwnerChange;
	
	/** The default workflow permissions */
	private WorkflowPermission m_default = null;

	/**
	 * Widget values (w := world, o := owner, r := read, w := write, x := execute)
	 */
    private Button m_oRbox;
    private Button m_oWbox;
    /**
     * The rights of the owner as selected by the user.
     */
	private Permission m_ownerRights;
	/**
	 * The name of the owner as edited by the user.
	 */
	private String m_owner;
    /**
     * Checkboxes for the other users; createWorldPermission reads all three whenever one of them
     * changes.
     */
    private Button m_wRbox;
    private Button m_wWbox;
    /**
     * The rights of the world as selected by the user.
     */
	private Permission m_worldRights;
	/**
	 * The group rights.
	 */
	private List<Permission> m_groupRights;


    /**
     * Both stay null until their panel is built. The owner-name Modify listener tests m_oXbox, the
     * last owner box created, to know whether all three owner boxes exist yet.
     */
    private Button m_oXbox = null, m_wXbox = null;
	
	/**
	 * Chooses the headline, the icon, the prompt text and whether the extra recursive warning row
	 * is added.
	 */
	private boolean m_recursive;

	/**
	 * Constructor.
	 * @param parentShell The parent of this dialog.
	 * @param workflowName The name of the workflow
	 * @param user The username of the connection.
	 * @param allowEdit If false, the permissions can only loaded, not set.
	 * @param recursively If the permissions are applied to all flows in a group and its sub groups
	 * @param allowOwnerChange If in the owner field can be set(only as admin)
	 */
	public WorkflowPermissionsDialog(final Shell parentShell,
			final String workflowName, final String user,
			final boolean allowEdit, final boolean recursively, final boolean allowOwnerChange) {
	    // Only stores the arguments; no widget exists until the dialog is opened.
	    super(parentShell);
	    m_workflowName = workflowName;
	    m_allowEdit = allowEdit;
	    m_allowOwnerChange = allowOwnerChange;
	    m_recursive = recursively;
	    m_user = user;
	}


	/**
	 * Before setting the permission in the server, the editor displays the existing permissions and
	 * allows to edit them.
	 * @param defWP The default permissions
	 */
	public void setDefaultPermissions(final WorkflowPermission defWP) {
	    // Read only while the panels are built, so a later call does not change an open dialog.
	    // With null, the owner is the connection user with all rights, other users get no rights
	    // and the group list starts empty.
	    m_default = defWP;
	}

		@Override
	    protected Control createDialogArea(final Composite parent) {
	    	// The overall composite
	    	Composite overall = new Composite(parent, SWT.NONE);
	    	// Filling both directions lets the content grow when the resizable dialog is enlarged.
	    	GridData fillBoth = new GridData(GridData.FILL_HORIZONTAL
	    			| GridData.FILL_VERTICAL);
	    	overall.setLayoutData(fillBoth);
		    // One column, so the header and each panel group stack vertically in the order they
		    // are created.
		    overall.setLayout(new GridLayout(1, true));

		    //The text 
		    createHeader(overall);
		    // The permission panels
		    createPermissionPanel(overall);

		    return overall;
    }
	 

		/**
		 * @return The workflow permissions as specified in this dialog.
		 */
		public WorkflowPermission getWorkflowPermission() {
			// Uses the current field values. Owner and world rights follow every checkbox change,
			// but m_groupRights changes only when the group dialog is confirmed with OK.
			WorkflowPermission wp =
				new WorkflowPermission(m_owner);
			wp.setOwnerPermissions(m_ownerRights);
			wp.setGroupPermissions(m_groupRights);
			wp.setWorldPermissions(m_worldRights);
			return wp;
		}
	    
	    @Override
	    protected void configureShell(final Shell newShell) {
	        super.configureShell(newShell);
	        // Window title; the header text below it changes with the recursive flag.
	        newShell.setText("Server Workflow Access Permissions");
	    }

		private void createHeader(final Composite parent) {
	        Composite header = new Composite(parent, SWT.SHADOW_IN);
	    	// System colors belong to the display, so this one is not disposed with the header.
	    	Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	        header.setBackground(white);
	        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	        header.setLayoutData(gridData);
	        // The grid has three columns, and each row fills exactly three cells. Row one holds a
	        // blank cell, the headline and the icon. Row two holds a blank cell, the prompt and a
	        // blank cell. Each optional warning row holds an icon, its text and a blank cell.
	        header.setLayout(new GridLayout(3, false));
	        // Blank first cell of the headline row.
	        new Label(header, SWT.NONE);
	        
	    	// Headline
	    	Label exec = new Label(header, SWT.NONE);
	    	exec.setBackground(white);
	    	if (m_recursive) {
	    		exec.setText("Deep workflow access permissions");
	    	} else {
	    		exec.setText("Workflow access permissions");
	    	}
	        // Builds a bold font two points larger than the parent's font; a new Font is made from
	        // the adjusted data, so the parent's Font is not altered.
	        FontData[] fd = parent.getFont().getFontData();
	        for (FontData f : fd) {
	            f.setStyle(SWT.BOLD);
	            f.setHeight(f.getHeight() + 2);
	        }
	        // This Font is an operating system resource created here, so it is disposed when the
	        // headline label is disposed.
	        final Font boldFont = new Font(parent.getDisplay(), fd);
	        exec.setFont(boldFont);
	        exec.addListener(SWT.Dispose, new Listener() {
	            @Override
	            public void handleEvent(final Event event) {
	                boldFont.dispose();
	            }
	        });
	    	exec.setLayoutData(new GridData(SWT.NONE | GridData.HORIZONTAL_ALIGN_BEGINNING));
	    	Label execIcon = new Label(header, SWT.NONE);
	    	execIcon.setBackground(white);
	    	if (m_recursive) {
	    		setOwnedImage(execIcon, IMG_PERMS_REC);
	    	} else {
	    		setOwnedImage(execIcon, IMG_PERMS);
	    	}
	    	// Right-aligned, and it takes the spare width so the icon sits at the far edge of the
	    	// header.
	    	execIcon.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, true));
	    	// Blank first cell of the prompt row.
	    	new Label(header, SWT.NONE);
	    	final Label txt = new Label(header, SWT.NONE);
	    	txt.setBackground(white);
	    	if (m_recursive) {
	    		txt.setText("Please set the permissions for all flows contained in \"" + m_workflowName
	    				+ "\" and its subgroups.");
	    	} else {
	    		txt.setText("Please set the access permissions for workflow \"" + m_workflowName + "\"");
	    	}
	    	txt.setLayoutData(new GridData(SWT.NONE | GridData.HORIZONTAL_ALIGN_BEGINNING));
	    	// Blank last cell so the next warning row starts in the first column.
	    	new Label(header, SWT.NONE);
	        // Read-only notice; the same flag also disables every editable control and the OK
	        // button.
	        if (!m_allowEdit) {
	        	final Label warnIcon = new Label(header, SWT.NONE);
	        	setOwnedImage(warnIcon, IMG_WARNING);
	        	warnIcon.setBackground(white);
	        	final Label warn = new Label(header, SWT.SHADOW_IN);
	        	
	        	warn.setText("Only the owner can change permissions on a flow!");
	        	warn.setBackground(white);
	        	warn.setLayoutData(new GridData(SWT.NONE | GridData.HORIZONTAL_ALIGN_BEGINNING));
	        	new Label(header, SWT.NONE);
	        }
	        // Appended after the read-only notice, so both rows can appear together.
	        if (m_recursive) {
	        	final Label warnIcon = new Label(header, SWT.NONE);
	        	setOwnedImage(warnIcon, IMG_WARN_RED);
	        	warnIcon.setBackground(white);
	        	final Label warn = new Label(header, SWT.SHADOW_IN);
	        	
	        	warn.setText("The permissions will be applied to all flows in the selected group and its sub groups!");
	        	warn.setBackground(white);
	        	warn.setLayoutData(new GridData(SWT.NONE | GridData.HORIZONTAL_ALIGN_BEGINNING));
	        	new Label(header, SWT.NONE);
	        }
		}

		/**
		 * Each call creates a new Image that the label owns and disposes together with the label,
		 * so the static descriptors can be reused each time the dialog opens.
		 */
		private static void setOwnedImage(final Label label, final ImageDescriptor desc) {
		    final Image img = desc.createImage();
		    label.setImage(img);
		    label.addListener(SWT.Dispose, new Listener() {
		        @Override
		        public void handleEvent(final Event event) {
		            img.dispose();
		        }
		    });
		}
	    private void createPermissionPanel(final Composite parent) {
	    	// createOwnerRightsPanel adds two groups, the owner name and the owner rights, so four
	    	// groups stack in the one-column layout.
	    	createOwnerRightsPanel(parent);
	    	createGroupPanel(parent);
	    	createWorldRightsPanel(parent);
	    }

		private void createOwnerRightsPanel(final Composite parent) {
		    Group owner = new Group(parent, SWT.SHADOW_IN);
			owner.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, false, false));
			// Two equal columns: the caption and the name field.
			owner.setLayout(new GridLayout(2, true));
			owner.setText("The user owning the workflow");
			
			Label o = new Label(owner, SWT.NONE);
			o.setText("Owner name:");
			o.setLayoutData(
					new GridData(SWT.RIGHT, SWT.TOP, true, false));
			final Text ownerName = new Text(owner, SWT.SINGLE | SWT.BORDER);
			ownerName.setLayoutData(
					new GridData(SWT.FILL, SWT.TOP, true, false));
			// Registered before the initial setText below. That setText fires Modify too, and the
			// handler just writes back the same value; the owner boxes do not exist yet then. A
			// later change renames the owner permission as well.
			ownerName.addListener(SWT.Modify, new Listener() {
				
				@Override
				public void handleEvent(final Event event) {
			        m_owner = ownerName.getText();
			        if (m_oXbox != null) {
			            createOwnerPermission();
			        }
				}
			});
			// Initial owner name: the default's owner, else the connection user, else an empty
			// string when the user is null.
			if (m_default != null) {
			    m_owner = m_default.getOwnerName();
			} else {
			    m_owner = (m_user == null ? "" : m_user);
			}
			ownerName.setText(m_owner);
			ownerName.selectAll();
			// Editable only when both editing and owner changes are allowed; the tooltip below
			// explains the second condition.
			ownerName.setEnabled(m_allowEdit && m_allowOwnerChange);
			if (!m_allowOwnerChange) {
			    ownerName.setToolTipText("Only administrators can change the owner");
			}
			
			// Owner rights start from the defaults, or grant all rights to the connection user.
			if (m_default != null) {
			    m_ownerRights = m_default.getOwnerPermissions();
			} else {
			    m_ownerRights = new Permission(m_user, Permission.ALL);
			}
			// Added to the same parent as the owner group, so it appears as a separate panel below
			// it.
			Group perm = new Group(parent, SWT.SHADOW_IN);
			perm.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, false, false));
			perm.setLayout(new GridLayout(2, false));
			perm.setText("Access rights of the owner");
	
			// Read/download rights as checkbox
			m_oRbox = new Button(perm, SWT.CHECK);
			// Created right after its checkbox so that, in the two-column grid, each box and its
			// caption share a row; the caption text is set further down.
			Label r = new Label(perm, SWT.NONE);
			m_oRbox.setLayoutData(
					new GridData(SWT.RIGHT, SWT.TOP, true, false));
			// The box starts from the right held by the initial permission; any toggle rebuilds
			// m_ownerRights from all three boxes.
			m_oRbox.setSelection(m_ownerRights.can(Permission.Right.READ));
			m_oRbox.setEnabled(m_allowEdit);
			m_oRbox.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					createOwnerPermission();
				}
			});
	
			// Write rights checkbox
			m_oWbox = new Button(perm, SWT.CHECK);
			Label w = new Label(perm, SWT.NONE);
			m_oWbox.setLayoutData(
					new GridData(SWT.RIGHT, SWT.TOP, true, false));
			m_oWbox.setSelection(m_ownerRights.can(Permission.Right.WRITE));
			m_oWbox.setEnabled(m_allowEdit);
			m_oWbox.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					createOwnerPermission();
				}
			});
	
			// Execute rights checkbox
			m_oXbox = new Button(perm, SWT.CHECK);
			Label x = new Label(perm, SWT.NONE);
			m_oXbox.setLayoutData(
                    new GridData(SWT.RIGHT, SWT.TOP, true, false));
            m_oXbox.setSelection(m_ownerRights.can(Permission.Right.EXECUTE));
            m_oXbox.setEnabled(m_allowEdit);
            m_oXbox.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    createOwnerPermission();
                }
            });
			
			m_oRbox.setToolTipText("If checked, download permissions are granted");
			r.setText("Copy and download workflow");
			m_oWbox.setToolTipText("If checked, write permissions are granted");
			w.setText("Overwrite and delete workflow");
			m_oXbox.setToolTipText("If checked, execute permissions are granted");
			x.setText("Execute workflow");
			// Clicking a caption toggles its box. setSelection sends no Selection event, so
			// createOwnerPermission is called here directly. The isEnabled check keeps captions
			// from changing values in read-only mode.
			r.addMouseListener(new MouseAdapter() {
			    @Override
			    public void mouseUp(final MouseEvent event) {
			        if (m_oRbox.isEnabled()) {
			            m_oRbox.setSelection(!(m_oRbox.getSelection()));
			            createOwnerPermission();
			        }
			    }
			});
			w.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent event) {
                    if (m_oWbox.isEnabled()) {
                        m_oWbox.setSelection(!(m_oWbox.getSelection()));
                        createOwnerPermission();
                    }
                }
            });
			x.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent event) {
                    if (m_oXbox.isEnabled()) {
                        m_oXbox.setSelection(!(m_oXbox.getSelection()));
                        createOwnerPermission();
                    }
                }
            });
		    
		}

		private void createGroupPanel(final Composite parent) {
		    Group group = new Group(parent, SWT.SHADOW_IN);
		    group.setLayoutData(new GridData(
		            SWT.FILL, SWT.FILL, false, false));
		    group.setLayout(new GridLayout(2, false));
		    group.setText("User group permissions");
		    // A new list copies the default's entries, so the group dialog works on this list and
		    // not on the one held by the defaults.
		    m_groupRights = new LinkedList<Permission>();
		    if (m_default != null) {
		        m_groupRights.addAll(m_default.getGroupPermissions());
		    }

		    // Empty label that fills the left column so the button lines up with the right column.
		    Label g = new Label(group, SWT.NONE);
		    g.setLayoutData(
		            new GridData(SWT.RIGHT, SWT.TOP, true, false));
		    Button groupEdit = new Button(group, SWT.PUSH);
		    groupEdit.setLayoutData(
		            new GridData(SWT.LEFT, SWT.TOP, true, false));
		    if (m_allowEdit) {
		    	groupEdit.setText("Edit Group Rights...");
		    } else {
		    	groupEdit.setText("Show Group Rights...");
		    }
		    groupEdit.addListener(SWT.Selection, new Listener() {

                @Override
                public void handleEvent(final Event event) {
                    // The group dialog opens on the current list. On OK the result is copied into
                    // a new list; on cancel the previous list is kept.
                    GroupPermissionDialog dlg =
                            new GroupPermissionDialog(
                            getParentShell(), m_groupRights, true, m_allowEdit);
                    if (dlg.open() == Window.OK) {
                        m_groupRights =
                                new LinkedList<Permission>(dlg.getGroupPermissions());
                    }
                }});
		    
		}
		
		private void createWorldRightsPanel(final Composite parent) {
			Group perm = new Group(parent, SWT.SHADOW_IN);
			perm.setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, false, false));
			perm.setLayout(new GridLayout(2, false));
			perm.setText("Access rights other users");
	
			// Other users start from the defaults, or get no rights at all.
			if (m_default != null) {
			    m_worldRights = m_default.getWorldPermissions();
			} else {
			    m_worldRights = new Permission(m_user, Permission.NONE);
			}
			// Read/download rights as checkbox
			m_wRbox = new Button(perm, SWT.CHECK);
			Label r = new Label(perm, SWT.NONE);
			m_wRbox.setLayoutData(
					new GridData(SWT.RIGHT, SWT.TOP, true, false));
			// Same pattern as the owner boxes: any toggle rebuilds m_worldRights from all three
			// boxes.
			m_wRbox.setSelection(m_worldRights.can(Permission.Right.READ));
			m_wRbox.setEnabled(m_allowEdit);
			m_wRbox.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					createWorldPermission();
				}
			});
	
			// Write rights checkbox
			m_wWbox = new Button(perm, SWT.CHECK);
			Label w = new Label(perm, SWT.NONE);
			m_wWbox.setLayoutData(
					new GridData(SWT.RIGHT, SWT.TOP, true, false));
			m_wWbox.setSelection(m_worldRights.can(Permission.Right.WRITE));
			m_wWbox.setEnabled(m_allowEdit);
			m_wWbox.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(final Event event) {
					createWorldPermission();
				}
			});
	
			// Execute rights checkbox
			m_wXbox = new Button(perm, SWT.CHECK);
			Label x = new Label(perm, SWT.NONE);
			m_wXbox.setLayoutData(
                    new GridData(SWT.RIGHT, SWT.TOP, true, false));
            m_wXbox.setSelection(m_worldRights.can(Permission.Right.EXECUTE));
            m_wXbox.setEnabled(m_allowEdit);
            m_wXbox.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(final Event event) {
                    createWorldPermission();
                }
            });
			
			m_wRbox.setToolTipText("If checked, download permissions are granted");
			r.setText("Copy and download workflow");
			m_wWbox.setToolTipText("If checked, write permissions are granted");
			w.setText("Overwrite and delete workflow");
			m_wXbox.setToolTipText("If checked, execute permissions are granted");
			x.setText("Execute workflow");
			// Caption clicks toggle the matching world box and rebuild the permission, but only
			// while the box is enabled.
			r.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent event) {
                    if (m_wRbox.isEnabled()) {
                        m_wRbox.setSelection(!(m_wRbox.getSelection()));
                        createWorldPermission();
                    }
                }
            });
			w.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent event) {
                    if (m_wWbox.isEnabled()) {
                        m_wWbox.setSelection(!(m_wWbox.getSelection()));
                        createWorldPermission();
                    }
                }
            });
			x.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(final MouseEvent event) {
                    if (m_wXbox.isEnabled()) {
                        m_wXbox.setSelection(!(m_wXbox.getSelection()));
                        createWorldPermission();
                    }
                }
            });
			
		}
		
		/**
		 * With read and execute checked and write cleared, the array becomes [READ, EXECUTE]; with
		 * none checked it is empty. The result is always named "<world>", while the initial
		 * permission keeps whichever name it had until a box is touched.
		 */
		private void createWorldPermission() {
		    ArrayList<Right> rights = new ArrayList<Right>();
            if (m_wRbox.getSelection()) {
                rights.add(Permission.Right.READ);
			}
			if (m_wWbox.getSelection()) {
				rights.add(Permission.Right.WRITE);
			}
			if (m_wXbox.getSelection()) {
				rights.add(Permission.Right.EXECUTE);
			}
			m_worldRights = new Permission("<world>", 
			        rights.toArray(new Permission.Right[rights.size()]));
		}

        /**
         * Also called by the owner-name Modify listener once the boxes exist, so renaming the
         * owner rebuilds the permission under the new name with the same checked rights.
         */
        private void createOwnerPermission() {
            ArrayList<Right> rights = new ArrayList<Right>();
            if (m_oRbox.getSelection()) {
                rights.add(Permission.Right.READ);
            }
            if (m_oWbox.getSelection()) {
                rights.add(Permission.Right.WRITE);
            }
            if (m_oXbox.getSelection()) {
                rights.add(Permission.Right.EXECUTE);
            }
            m_ownerRights = new Permission(m_owner,
                    rights.toArray(new Permission.Right[rights.size()]));
        }

        /**
        * @return <code>true</code> because the workflow permission dialogs are resizable
        */
        protected boolean isResizable() {
			// Works with the fill layout data of the overall composite so the panels widen with
			// the window.
			return true;
		}

        @Override
        protected void createButtonsForButtonBar(final Composite parent) {
            super.createButtonsForButtonBar(parent);
            // In read-only mode OK stays disabled, so the dialog can only be closed without
            // confirming.
            getButton(IDialogConstants.OK_ID).setEnabled(m_allowEdit);
        }
}
