/*
 * Uploads a local workflow container to a remote server as a zip archive. run opens an upload
 * dialog seeded with the fixed destination or with the view's selection, then resolves the path
 * the user entered to a file store. That path goes through getAndCheckDestinationFlow, which
 * decides between overwriting a workflow, adding the flow to a group or creating a new entry, and
 * asks for confirmation where needed. The workflow is zipped under a busy cursor and passed to
 * KnimeServerUtil.uploadWorkflow, and the temporary zip is removed afterwards. On success the view
 * selects the new item and the file system cache is refreshed.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;
import com.talbetia.enterprise.client.repositoryview.views.RemoteRepositoryView;
import com.talbetia.enterprise.client.repositoryview.views.UploadDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.knime.core.node.NodeLogger;

/**
 * The action that uploads a workflow to the server.
 *
 */
public class UploadWorkflowAction extends Action {
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(UploadWorkflowAction.class);

    /**
     * Supplies the viewer, its shell and selection, the file system used to resolve paths, and the
     * target for selecting the uploaded item.
     */
    private final RemoteRepositoryView m_view;
    /**
     * When null, the local workflow is taken from the upload dialog instead.
     */
    private final IContainer m_source;
    /**
     * When null, run uses the current selection or the server root as the initial destination.
     */
    private final KnimeRemoteFileStore m_destination;

    /**
     * Creates a new action.
     *
     * @param view The parent repository view.
     * @param sourcePath If not {@code null} the local source location of the
     * workflow to upload. Can be {@code null}.
     * @param destination If not {@code null} the remote destination of the
     * workflow on the server. Can be {@code null}.
     */
    public UploadWorkflowAction(final RemoteRepositoryView view,
            final IContainer sourcePath,
            final KnimeRemoteFileStore destination) {
        if (view == null) {
            throw new NullPointerException("A view must be provided");
        }
        m_view = view;
        m_source = sourcePath;
        m_destination = destination;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // This shell is the parent of every dialog opened during the upload.
        Shell parentShell = m_view.getViewer().getControl().getShell();
        KnimeRemoteFileStore destination = m_destination;
        if (destination == null) {
            // if the action was not created with a destination, the current
            // selection (or the server root) is used as initial destination.
            KnimeRemoteFileStore destDirectory;
            ISelection selection = m_view.getViewer().getSelection();
            // Only the first selected element is considered, even when several are selected.
            Object obj =
                ((IStructuredSelection)selection).getFirstElement();
            if (obj == null) {
                // If nothing is selected, the server root "/" is used; a null store there means no
                // server connection is available.
                obj = m_view.getRemoteStore(new Path("/"));
                if (obj == null) {
                    MessageDialog.openError(parentShell, "No valid target",
                        "Please connect to a server before uploading");
                    return;
                }
            }
            if (!(obj instanceof KnimeRemoteFileStore)) {
                MessageDialog.openError(parentShell, "No valid target",
                        "Invalid target " + obj);
                return;
            }
            destDirectory = (KnimeRemoteFileStore)obj;
            destination = destDirectory;
        }

        try {
            // The dialog receives the source and the destination's full name only as starting
            // values, so the user can change both.
            UploadDialog upDlg = new UploadDialog(parentShell, m_source,
                    destination.getFullName(), destination.getFileSystem());
            int ret = upDlg.open();
            if (ret != Window.OK) {
                // canceled from dialog.
                return;
            }
            IContainer uploadFlow = m_source;
            if (uploadFlow == null) {
                // The dialog's local source is read only after it closes with OK.
                uploadFlow = upDlg.getLocalSource();
            }
            String uploadFlowName = uploadFlow.getName();
            // The user's entry replaces the initial destination completely; it is resolved as a
            // path through the viewer's root file system.
            destination =
                    getFileStore(new Path(upDlg.getRemoteDestination()));
            // the destination can be any path, e.g. "/a/b/newFlowName". So
            // we need to check whether it is an existing flow (prompt to
            // overwrite), an existing group or a new flow in an existing group
            destination =
                    getAndCheckDestinationFlow(parentShell, destination,
                            uploadFlowName);
            if (destination == null) {
                // canceled or invalid destination. Exit
                return;
            }

            // A fresh zipper is created for each upload and works on the chosen local container.
            KnimeServerUtil.ZipWorkflowRunnable zipper =
                    new KnimeServerUtil.ZipWorkflowRunnable(uploadFlow);

            LOGGER.info("Start compressing local workflow "
                    + uploadFlow.getName() + " ...");

            // busyCursorWhile shows a busy cursor while the zipper runs with a progress monitor,
            // so the UI remains responsive during compression.
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(
                    new IRunnableWithProgress() {
                        @Override
                        public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                            zipper.run(monitor);
                        }
                    });

            LOGGER.info("Waiting for workflow compression to finish...");
            // Blocks until compression ends; false means it was cancelled, and nothing is uploaded
            // then.
            boolean success = zipper.waitUntilDone();

            if (!success) {
                LOGGER.info(
                        "Upload of workflow " + uploadFlow.getName()
                        + " canceled.");
                return;
            }

            // A missing temp file means compression failed, and the zipper's error message is
            // shown to the user.
            File zip = zipper.getZipTempFile();
            if (zip == null) {
                MessageDialog.openError(parentShell, "Upload Error",
                        "Unable to prepare workflow for upload:"
                        + zipper.getErrorMessage());
                // done.
                return;
            }

            WorkflowPermission wp = upDlg.getDestinationPermissions();
            // Permissions are copied; they are set on the resolved destination, which can differ
            // from the entered path. For example, group "/a/b" with flow "f" becomes "/a/b/f".
            if (wp != null) {
                wp = new WorkflowPermission(wp.getOwnerName(), wp);
            }

            // The outer finally deletes the temporary zip on every path after this point,
            // including upload failure and exceptions.
            try {
                // The stream is closed in its own finally before success is checked, so the file
                // is released before deletion.
                InputStream zipStream = new FileInputStream(zip);
                try {
                    // The local flow name is passed together with the resolved destination, and
                    // the zip length is passed as the transfer size.
                    success = KnimeServerUtil.uploadWorkflow(zipStream,
                            uploadFlowName, destination, wp, zip.length());
                } finally {
                    zipStream.close();
                }
                if (!success) {
                    LOGGER.error("Upload of workflow " + uploadFlowName
                            + " to " + destination.getFullName() + " failed.");
                    MessageDialog.openError(parentShell, "Upload Error",
                            "Unable to upload workflow.");
                    return;
                }
                // The new item is selected before the cache is refreshed.
                m_view.setSelectedNewServerItem(destination);
                destination.getFileSystem().updateCache();
            } finally {
                zip.delete();
            }
        } catch (Exception e) {
            // Catches any failure from the dialog, compression or transfer, logs it with its stack
            // trace and shows a general error.
            LOGGER.error("Unable to upload workflow -  errors during transfer:"
                    + e.getMessage(), e);
            MessageDialog.openError(parentShell, "Upload Error",
                    "Unable to upload workflow.");
        }
    }

    /**
     *
     * @param parent parent shell for dialogs.
     * @param destination the destination provided by the user.
     * @param uploadFlowName the name to upload w/ (the name of the local flow)
     * @return the destination to use. Can be {@code null} if the flow
     * location should not be overwritten or an error occurred.
     */
    private KnimeRemoteFileStore getAndCheckDestinationFlow(
            final Shell parent,
            final KnimeRemoteFileStore destination,
            final String uploadFlowName) {
        // Only the two existing-workflow cases set this flag, and it triggers the overwrite prompt
        // after all permission checks.
        boolean confirmOverwrite = false;
        KnimeRemoteFileStore result = null;
        // The fetched info class tells workflow from group; a missing entry is distinguished by
        // exists().
        AKnimeRemoteFileInfo destInfo = destination.fetchInfo();
        if (destInfo instanceof KnimeRemoteWorkflowInfo
                && destInfo.exists()) {
            // destination flow exists
            confirmOverwrite = true;
            // An existing read-only workflow cannot be overwritten, so the method returns null
            // before asking anything.
            if (((KnimeRemoteWorkflowInfo)destInfo).isReadOnly()) {
                MessageDialog.openError(parent,
                        "Upload Error",
                        "The upload destination is read-only. "
                        + "You cannot overwrite it ("
                        + destination.getFullName()
                        + ").");
                return null;
            } else {
                result = destination;
            }
        } else if (destInfo instanceof KnimeRemoteGroupInfo
                && destInfo.exists()) {
            // see if destination exists with matching flow name
            IPath newDest =
                    new Path(destination.getFullName())
                            .append(uploadFlowName);
            // When the target is an existing group, the local flow name is appended; for example,
            // group "/a/b" with flow "f" resolves to "/a/b/f".
            IFileStore destStore = m_view.getFileSystem().getStore(newDest);

            // A store that is not a remote store cannot receive the upload, so this case ends with
            // an error.
            if (!(destStore instanceof KnimeRemoteFileStore)) {
                MessageDialog.openError(parent,
                        "Upload Error",
                        "The upload destination ("
                                + newDest.toString()
                                + ") exists but is not a workflow "
                                + "to overwrite.");
                return null;
            }

            result = (KnimeRemoteFileStore)destStore;
            AKnimeRemoteFileInfo resultInfo = result.fetchInfo();
            // "/a/b/f" is already a workflow: it is overwritten only if it is writable and the
            // user confirms.
            if (resultInfo instanceof KnimeRemoteWorkflowInfo
                    && resultInfo.exists()) {
                confirmOverwrite = true;
                if (((KnimeRemoteWorkflowInfo)resultInfo).isReadOnly()) {
                    MessageDialog.openError(parent,
                            "Upload Error",
                            "The upload destination is read-only. "
                            + "You cannot overwrite it ("
                            + result.getFullName()
                            + ").");
                    return null;
                }
            } else if (resultInfo.exists()) {
                // exists but is not a workflow
                MessageDialog.openError(parent,
                        "Upload Error",
                        "The upload destination ("
                                + result.getFullName()
                                + ") exists but is not a workflow to "
                                + "overwrite.");
                return null;
            } else {
                // does not exist. parent path must be writable.
                KnimeRemoteFileStore parentFS =
                        (KnimeRemoteFileStore)result.getParent();
                // The parent is the group that was just checked, so its info is cast to group
                // info.
                KnimeRemoteGroupInfo groupInfo =
                        (KnimeRemoteGroupInfo)parentFS.fetchInfo();
                // Only an existing read-only group blocks the upload; a parent that does not exist
                // passes this check.
                if (groupInfo.exists() && groupInfo.isReadOnly()) {
                    MessageDialog.openError(parent,
                            "Upload Error",
                            "You don't have permissions to store a flow in "
                            + "the selected workflow group ("
                            + destination.getFullName()
                            + ").");
                    return null;
                }
            }
        } else if (!destInfo.exists()
                && destination.getParent().fetchInfo()
                    instanceof KnimeRemoteGroupInfo
                && destination.getParent().fetchInfo().exists()) {
            // destination is new and parent is an existing valid location
            confirmOverwrite = false;
            // A path such as "/a/b/newFlow" that does not exist yet, inside an existing group
            // "/a/b", is used as given with no overwrite prompt.
            result = destination;
            KnimeRemoteFileStore parentFS =
                    (KnimeRemoteFileStore)destination.getParent();
            KnimeRemoteGroupInfo parentInfo =
                    (KnimeRemoteGroupInfo)parentFS.fetchInfo();
            // Writing into a read-only parent group is refused.
            if (parentInfo.isReadOnly()) {
                MessageDialog.openError(parent,
                        "Upload Error",
                        "You don't have permissions to store a flow in "
                        + "the workflow group ("
                        + destination.getFullName()
                        + ").");
                return null;
            }
        } else {
            // invalid state.
            MessageDialog.openError(parent,
                    "Upload Error",
                    "The upload destination must be a workflow "
                    + "or workflow group.");
            // Reached when the destination is neither an existing workflow, an existing group, nor
            // a new path under an existing group.
            return null;
        }

        // The overwrite prompt comes only after every permission check has passed; cancelling it
        // returns null, so run stops without uploading.
        if (confirmOverwrite) {
            // see if user wants to overwrite the existing flow.
            String msg = "The destination workflow on the server ("
                + result.getFullName()
                + ") will be overwritten!\n\n"
                + "Click 'Ok' to proceed and overwrite.\n"
                + "Click 'Cancel' to cancel the upload";
            boolean doIt =
                    MessageDialog.openConfirm(parent,
                            "Confirm Overwrite", msg);
            if (!doIt) {
                return null;
            }
        }
        // make sure that the destination path contains valid chars.
        if (!KnimeRemoteFileSystem.isValidPath(result.getFullName())) {
            // The path characters are checked last, after any overwrite confirmation, against the
            // final resolved destination.
            MessageDialog.openError(parent,
                    "Upload Naming Error", "The upload destination path "
                    + "contains invalid characters (*?#:\"<>|).");
            return null;
        }

        return result;
    }


    /**
     * Resolves an absolute path through the file system of the viewer's input, which is expected
     * to be the remote root store.
     */
    private KnimeRemoteFileStore getFileStore(final IPath path) {
        KnimeRemoteFileStore root =
                (KnimeRemoteFileStore)m_view.getViewer().getInput();
        return (KnimeRemoteFileStore)root.getFileSystem().getStore(path);
    }

}
