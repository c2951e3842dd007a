package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.views.RemoteRepositoryView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Action that renames the selected workflow to a new name provided by the user. Only works on
 * workflows not in memory.
 *
 */
public class RenameWorkflowAction extends RepositoryViewAction {
    /**
     * The view is kept, not just its viewer, so the moved item can be marked as the new selection.
     */
    private final RemoteRepositoryView m_view;

    /**
     * New action that renames the selected workflow to a new name provided by the user.
     *
     * @param view the viewer to check the selection on
     */
    public RenameWorkflowAction(final RemoteRepositoryView view) {
        super(view.getViewer());
        m_view = view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore f) {
        // Only remote stores carry the typed info that the next check needs, so anything else is
        // rejected before fetchInfo is called.
        if (!(f instanceof KnimeRemoteFileStore)) {
            MessageDialog.openError(getParentShell(), "Selection Error", "Only workflows or (empty) groups " + "can be renamed");
            return;
        }
        final KnimeRemoteFileStore source = (KnimeRemoteFileStore)f;
        final AKnimeRemoteFileInfo srcInfo = source.fetchInfo();
        // Only workflows and groups pass. Any other info type gets the same error as a non-remote
        // store.
        if (!(srcInfo instanceof KnimeRemoteWorkflowInfo) && !(srcInfo instanceof KnimeRemoteGroupInfo)) {
            MessageDialog.openError(getParentShell(), "Selection Error", "Only workflows or (empty) groups " + "can be renamed");
            return;
        }
        // This only changes the dialog wording, for example "workflow group" for a group.
        String srcType = "workflow";
        if (srcInfo instanceof KnimeRemoteGroupInfo) {
            srcType += " group";
        }
        // loop until we have a valid destination path, or the
        // operation gets cancelled...
        KnimeRemoteFileStore destStore;
        // The loop ends only by return (cancel, empty name, invalid characters, unchanged name) or by break.
        // destStore is assigned before every break, so it is set after the loop; continue asks
        // again.
        dialogLoop: while (true) {
            // ask for the new name
            IPath destPath = null;
            String title = "Remote Rename";
            // The prompt starts with the current full name, so the user edits the path rather than
            // typing it from scratch.
            final IPath defPath = new Path(source.getFullName());
            final InputDialog inDlg = new InputDialog(Display.getDefault().getActiveShell(), title,
                                "Enter new name for remote "
                                        + srcType + " (with '/' as separator):",
                                defPath.toString(), null);
            inDlg.setBlockOnOpen(true);

            int retVal = inDlg.open();
            if (retVal == Window.CANCEL) {
                return;
            }

            final String newPath = inDlg.getValue();
            // An empty entry ends the action quietly, like Cancel, instead of asking again.
            if (newPath.isEmpty()) {
                return;
            }

            // Invalid characters end the action, unlike the target checks below, which ask again.
            if (!KnimeRemoteFileSystem.isValidPath(newPath)) {
                MessageDialog.openError(getParentShell(), "Error Renaming",
                    "Cannot rename: The entered new name contains invalid characters (*?#:\"<>|).");
                return;
            }

            destPath = new Path(newPath);
            // The unchanged name leaves nothing to rename, and the overwrite below would delete the source.
            if (destPath.equals(defPath)) {
                return;
            }
            // The target is resolved on the source's own file system, so both paths refer to the
            // same server.
            final IFileStore destF = source.getFileSystem().getStore(destPath);
            if (!(destF instanceof KnimeRemoteFileStore)) {
                MessageDialog.openError(getParentShell(), "Invalid Target", "Invalid target. "
                        + "Can't rename workflows loaded in.");
                continue dialogLoop;
            }
            destStore = (KnimeRemoteFileStore)destF;

            final AKnimeRemoteFileInfo destInfo = destStore.fetchInfo();
            // A free target ends the loop without any confirmation.
            if (!destInfo.exists()) {
                break dialogLoop;
            }

            // A group never replaces an existing entry of any kind.
            if (srcInfo instanceof KnimeRemoteGroupInfo) {
                MessageDialog.openError(getParentShell(), "Invalid Target", "The target name already exists. "
                        + "Can't rename groups to existing paths.");
                continue dialogLoop;
            }

            // A workflow may only replace another workflow; an existing group or other entry is
            // refused.
            if (!(destInfo instanceof KnimeRemoteWorkflowInfo)) {
                MessageDialog.openError(getParentShell(), "Invalid Target", "The target name already exists. "
                        + "Target must be a workflow, which is overwritten then."
                );
                continue dialogLoop;
            }

            // Cancel here asks for a new name instead of ending the action.
            if (MessageDialog.openConfirm(getParentShell(), "Confirm Overwrite", "Rename target workflow exists and"
                        + " will be deleted/overwritten!\n\n"
                        + "Click 'Ok' to overwrite existing server flow.\n"
                        + "Click 'Cancel' to enter a new target name.")) {
                break dialogLoop;
            }
            // If we get here, just reenter the destination path.
        }

        // close enough - at least, the destination file does not
        // exist (which is checked again inside the runnable), so
        // move the source file
        final KnimeRemoteFileStore d = destStore;
        // The runnable cannot throw CoreException, so failures are collected here and shown after
        // the progress service returns.
        final StringBuilder errMsg = new StringBuilder();
        try {
            // fork false runs the runnable in the UI thread; cancelable false offers no cancel
            // button.
            PlatformUI.getWorkbench().getProgressService().run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    try {
                        // Existence is read again at this point, and whatever exists at the target
                        // is deleted before the move.
                        AKnimeRemoteFileInfo destInfo = d.fetchInfo();
                        if (destInfo.exists()) {
                            d.delete(EFS.NONE, monitor);
                        }
                        // If cancelled after the delete, the move is skipped: the target is
                        // already gone and the source stays in place.
                        if (monitor.isCanceled()) {
                            errMsg.append("WARNING: Rename target deletion before rename was canceled!");
                            return;
                        }
                        // The selection hint is set before move is called.
                        m_view.setSelectedNewServerItem(d);
                        source.move(d, EFS.NONE, monitor);
                    } catch (CoreException e) {
                        // Only the status message is kept; the exception itself is dropped.
                        errMsg.append(e.getStatus().getMessage());
                    }
                }

            });
        } catch (InvocationTargetException e) {
            MessageDialog.openError(getParentShell(), "Rename Error", "Unable to rename \""
                        + source.getFullName() + "\": " + KnimeRemoteFileSystem.getCauseMessage(e));
        } catch (InterruptedException e) {
            MessageDialog.openError(getParentShell(), "Rename Error", "Unable to rename \""
                        + source.getFullName() + "\": " + KnimeRemoteFileSystem.getCauseMessage(e));
        }

        // Non-empty only if a CoreException was caught or the monitor was cancelled inside the
        // runnable.
        if (errMsg.length() > 0) {
            MessageDialog.openError(getParentShell(), "Rename Error", errMsg.toString());
        }
    }
}
