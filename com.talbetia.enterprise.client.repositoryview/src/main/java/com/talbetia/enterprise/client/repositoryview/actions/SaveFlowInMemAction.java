/*
 * Copies a workflow job from server memory into the server's workflow repository, under a path the
 * user picks in a dialog. The selection is checked and the dialog's destination is validated as a
 * path. Then the destination store and its info are looked up, read-only targets are refused and
 * existing ones need confirmation. The save runs under the progress service's busy cursor, and
 * exceptions from inside and outside the runnable are gathered in one holder. Only a save with no
 * recorded exception makes the view select the new item.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.FileSystemCoreException;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.views.RemoteRepositoryView;
import com.talbetia.enterprise.client.repositoryview.views.RemoteSaveFlowInMemDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Action that saves the selected KNIME workflow in the server's memory on the server.
 *
 */
public class SaveFlowInMemAction extends RepositoryViewAction {

    /**
     * Shared workbench save icon; because the field is static, the workbench must be running when
     * this class is loaded.
     */
    private static final ImageDescriptor IMG_SAVE = PlatformUI.getWorkbench().getSharedImages()
                                .getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT);

    /**
     * Kept so the view can select the saved item once the save succeeds.
     */
    private final RemoteRepositoryView m_view;

    /**
     * New action that saves the workflow currently selected in the repository viewer and saves the information of
     * selected newly created item to the view.
     *
     * @param view The repository viewer to get the selection from
     */
    public SaveFlowInMemAction(final RemoteRepositoryView view) {
        super(view.getViewer());
        m_view = view;
        setText("Create Workflow from Job...");
        setToolTipText("Saves a Copy of this Workflow Job into the Workflow Repository");
        setImageDescriptor(IMG_SAVE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore f) {
        if (!(f instanceof KnimeRemoteWorkflowInMem)) {
            MessageDialog.openError(getParentShell(), "Save Error", "Only Workflow Jobs can be saved.");
            return;
        }
        final KnimeRemoteWorkflowInMem flow = (KnimeRemoteWorkflowInMem)f;

        final RemoteSaveFlowInMemDialog dlg = new RemoteSaveFlowInMemDialog(getParentShell(), flow);

        int returnCode = dlg.open();
        if (returnCode != Window.OK) {
            return;
        }

        if (dlg.saveInPlace()) {
            MessageDialog.openError(getParentShell(), "Not Implemented Yet",
                    "Save in place is not possible yet. Sorry.");
            return;
        }
        final String dest = dlg.destination();
        // A null or empty destination ends the action silently, just like a cancel.
        if (dest == null || dest.isEmpty()) {
            return;
        }

        // Paths with the characters listed in the message are rejected before any server lookup.
        if (!KnimeRemoteFileSystem.isValidPath(dest)) {
            MessageDialog.openError(getParentShell(), "Error saving workflow job", "Cannot create new workflow: "
                        + "The entered path contains invalid characters (*?#:\"<>|).");
            return;
        }

        final IPath destPath = new Path(dest);
        final KnimeRemoteFileStore remoteDest;
        final AKnimeRemoteFileInfo destInfo;
        // The store lookup, its cast and fetchInfo share one handler, so a server failure and a
        // store of another type (ClassCastException) both end in a Server Error dialog.
        try {
            remoteDest = (KnimeRemoteFileStore)flow.getFileSystem().getStore(destPath);
            destInfo = remoteDest.fetchInfo();
        } catch (final Exception e) {
            String msg = "Unable to lookup destination: ";
            if (e.getMessage() == null) {
                msg += "<no details>";
            } else {
                msg += e.getMessage();
            }
            MessageDialog.openError(getParentShell(), "Server Error", msg);
            return;
        }
        // The read-only test covers a workflow or a group at the destination; other info types
        // pass it.
        if ((destInfo instanceof KnimeRemoteWorkflowInfo && ((KnimeRemoteWorkflowInfo)destInfo).isReadOnly())
                    || (destInfo instanceof KnimeRemoteGroupInfo && ((KnimeRemoteGroupInfo)destInfo).isReadOnly())) {
            MessageDialog.openError(getParentShell(), "Read-Only Destination",
                    "Selected destination is read-only. " + "Can't save workflow there.");
            return;
        }
        // Overwriting needs a yes from the user; a path that does not exist yet skips the
        // question.
        if (destInfo.exists()) {
            if (!MessageDialog.openQuestion(getParentShell(), "Overwrite Confirmation",
                                "Do you really want to overwrite the workflow \""
                                        + remoteDest.getFullName()
                                        + "\" in the server's repository "
                                        + "with the flow in the server's memory?")) {
                return;
            }
        }
        // Final so the anonymous runnable can set it, and atomic so a value set on the thread
        // busyCursorWhile runs the save in is seen here; it keeps the exception set last.
        final AtomicReference<Exception> thrownExeption = new AtomicReference<Exception>(null);
        final WorkflowPermission permission = dlg.getWorkflowPermissions();
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    try {
                        monitor.beginTask("Waiting for server to save workflow", 100);
                        // saveAs gets the raw destination string, not destPath. Only
                        // FileSystemCoreException is caught here; other exceptions are left to the
                        // progress service.
                        flow.saveAs(dest, permission);
                    } catch (FileSystemCoreException e) {
                        thrownExeption.set(e);
                    }
                }

            });
        } catch (InvocationTargetException e1) {
            // Failures reported by the progress service itself, including a wrapped exception from
            // the runnable, go into the same holder.
            thrownExeption.set(e1);
        } catch (InterruptedException e1) {
            thrownExeption.set(e1);
        }
        final Exception e = thrownExeption.get();
        // A recorded exception gives one error dialog with its message or <no details>, and is
        // logged only at debug level.
        if (e != null) {
            String msg = "An error occurred during save of workflow " + flow.getFullName() + ": ";
            String details = e.getMessage();
            if (details == null) {
                msg += "<no details>";
            } else {
                msg += details;
            }
            LOGGER.debug(msg, e);
            MessageDialog.openError(getParentShell(), "Save Error", msg);
        } else {
            // Reached only when no exception was recorded, so the view selects an item that was
            // actually saved.
            m_view.setSelectedNewServerItem(remoteDest);
        }
    }
}
