/*
 * Creates a new workflow group on the remote server. run() picks the parent store, and makeDir
 * shows MkDirDialog, checks the entered path and calls mkdir with the chosen permissions under a
 * busy cursor. Failures from inside the runnable and from the progress service are gathered in one
 * shared StringBuilder. An empty builder counts as success: the view then selects the new store,
 * and its parent node is refreshed and expanded.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.repositoryview.views.MkDirDialog;
import com.talbetia.enterprise.client.repositoryview.views.RemoteRepositoryView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.PlatformUI;

/**
 * Creates a new directory in the input selected by the tree viewer.
 */
public class MkdirAction extends RepositoryViewAction {
    
    /**
     * Kept so the newly created store can be marked as selected in the view after success.
     */
    private final RemoteRepositoryView m_view;
    
    public MkdirAction(final RemoteRepositoryView view) {
        super(view.getViewer());
        m_view = view;
    }

    @Override
    public void run() {
        // The viewer input is the default parent; a selected remote store replaces it, while a
        // selection of any other type leaves the input in place.
        KnimeRemoteFileStore initVal = (KnimeRemoteFileStore)getViewer().getInput();
        IFileStore sel = getFirstSelection();
        if (sel != null && sel instanceof KnimeRemoteFileStore) {
            initVal = (KnimeRemoteFileStore)sel;
        }
        makeDir(initVal);
    }

    /**
     * Left empty because run() reads the selection itself and does all the work.
     */
    @Override
    public void run(final IFileStore selectedFilestore) {

    }
    
    private void makeDir(final KnimeRemoteFileStore parent) {
        // Reached when neither the selection nor the viewer input gave a parent.
        if (parent == null) {
            // user error
            return;
        }
        MkDirDialog dlg = new MkDirDialog(getParentShell(), parent);
        if (dlg.open() != IDialogConstants.OK_ID) {
            return;
        }
        String newDir = dlg.getNewWorkflowGroupPath();
        if ((newDir == null) || newDir.isEmpty()) {
            // the dialog would have checked an empty return code for an entered workflow group name
            // (so user would have noticed) - but if user selected something in the dialog tree, we might get here
            // nothing to do then.
            return;
        }
        // Checked before any server call, so an invalid name never reaches mkdir.
        if (!KnimeRemoteFileSystem.isValidPath(newDir)) {
            MessageDialog.openError(getParentShell(), "Error creating workgroup", 
                    "Cannot create new workflow group: The entered path contains invalid characters (*?#:\"<>|).");
            return;
        }
        final IPath newPath = new Path(newDir);
        // The new store is obtained from the parent's file system for newPath, not created as a
        // child of parent.
        final KnimeRemoteFileStore f = (KnimeRemoteFileStore)parent.getFileSystem().getStore(newPath);
        final WorkflowPermission perm = dlg.getWorkflowGroupPermissions();
        // Final so the anonymous runnable can append to it; any text in it at the end marks the
        // operation as failed.
        final StringBuilder msg = new StringBuilder();
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        // A CoreException is caught here rather than thrown, so its status message
                        // is the only signal of failure that reaches the check below.
                        f.mkdir(perm);
                    } catch (CoreException ce) {
                        LOGGER.error(ce.getStatus().getMessage(), ce);
                        msg.append(ce.getStatus().getMessage());
                    }
                }});
        
        } catch (InvocationTargetException e) {
            LOGGER.error("Mkdir failed, caught InvocationTargetException");
            msg.append("Mkdir failed, caught InvocationTargetException: ");
            if (e.getMessage() != null) {
                msg.append(e.getMessage());
            }
        } catch (InterruptedException e) {
            LOGGER.error("Mkdir failed, interrupted.");
            msg.append("Mkdir failed, interrupted.");
        }
        if (msg.length() > 0) {
            MessageDialog.openError(getParentShell(), "Error creating workgroup", msg.toString());
        } else {
            IFileStore p = f.getParent();
            
            m_view.setSelectedNewServerItem(f);
            
            // The parent can be null at the file-system root, in which case no tree node is
            // refreshed.
            if (p != null) {
                // show the new group in its refreshed and expanded parent
                getViewer().refresh(p);
                getViewer().setExpandedState(p, true);
            }
        }
    }
}
