/*
 * Accepts local resources dropped onto the remote repository tree and uploads one workflow to the
 * server. validateDrop checks only that a server connection exists and that the transfer carries
 * workspace resources. performDrop does all other checks, and on each failure it shows an error
 * dialog and returns false. It takes the destination from the item under the pointer, or from the
 * repository root for a drop on blank space. It then changes that destination to a path ending in
 * the source's name and passes source and destination to UploadWorkflowAction.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.actions.UploadWorkflowAction;
import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ResourceTransfer;

public class RemoteRepositoryDropTargetListener extends ViewerDropAdapter {

    private final RemoteRepositoryView m_repository;

    public RemoteRepositoryDropTargetListener(final RemoteRepositoryView repository) {
        super(repository.getViewer());
        m_repository = repository;
        // Turns off the adapter's insertion feedback (before/after markers), so only the hovered
        // item counts as the target.
        setFeedbackEnabled(false);
    }

    @Override
    public boolean performDrop(final Object dropData) {
        // Repeats the connection check from validateDrop, because without a file system no
        // destination store can be resolved.
        if (m_repository.getFileSystem() == null) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Drop Destination Error",
                    "Please connect to a server before uploading workflows");
            return false;
        }
        KnimeRemoteFileStore target = null;
        Object item = getCurrentTarget();
        if (item != null) {
            if (!(item instanceof KnimeRemoteFileStore)) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Drop Destination Error",
                        "Invalid destination for workflow selected!");
                return false;
            }
            target = (KnimeRemoteFileStore)item;
        } else {
            // With no item under the pointer, such as a drop on blank viewer space, the repository
            // root becomes the target.
            IFileStore file = m_repository.getRemoteStore(new Path("/"));
            if (!(file instanceof KnimeRemoteFileStore)) {
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Drop Destination Error",
                        "Invalid destination for workflow selected!");
                return false;
            }
            target = (KnimeRemoteFileStore)file;
        }
        if (!(dropData instanceof IResource[])) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Drag Source Error",
                    "Invalid source type. Drop not performed!");
            return false;
        }
        IResource[] dropRes = (IResource[])dropData;
        // An empty array is rejected here too, so dropRes[0] below always exists.
        if (dropRes.length != 1) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), "Drag Source Error",
                    "Only one workflow can be dropped and uploaded at a time.\n"
                    + "Please select only one flow.");
            return false;
        }
        
        IResource src = dropRes[0];
        UploadWorkflowAction op = null;
        if (KnimeServerUtil.isWorkflow(src)) {
            AKnimeRemoteFileInfo targetInfo = target.fetchInfo();
            // Dropping local flowA on remote workflow w1 whose parent's full name is /g gives
            // /g/flowA, and dropping it on group /g also gives /g/flowA. If the info is neither
            // type, including null, the target store is passed on unchanged.
            if (targetInfo instanceof KnimeRemoteWorkflowInfo) {
                // user dropped a workflow on another workflow:
                // we programmatically "flatten" this into its parent:
                // upload the workflow to the same folder as the other.
                KnimeRemoteFileStore parent = (KnimeRemoteFileStore)target.getParent();
                assert (parent != null);
                IPath targetPath = new Path(parent.getFullName()).append(src.getName());
                target = (KnimeRemoteFileStore) parent.getFileSystem().getStore(targetPath);
            } else if (targetInfo instanceof KnimeRemoteGroupInfo) {
                // drop workflow on folder, adjust path with new name
                IPath targetPath = new Path(target.getFullName()).append(src.getName());
                target = (KnimeRemoteFileStore) target.getFileSystem().getStore(targetPath);
            }
            // only now, actually perform the upload
            assert (src instanceof IContainer);
            // The action is started with run(). performDrop reports success as soon as run()
            // returns and does not inspect any result.
            op = new UploadWorkflowAction(m_repository, (IContainer)src, target);
            op.run();
            
            return true;
        } else {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Unsupported Source",
                    "Only workflows can be uploaded.\n" 
                    + "Please select a workflow and drop it on the server.");
            return false;
        }
    }

    @Override
    public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
        // Target and operation are ignored, so any spot in the viewer is accepted, including blank
        // space, which performDrop maps to the root.
        if (m_repository.getFileSystem() == null) {
            return false;
        }
        // Only workspace resource transfers are accepted here. performDrop still checks that the
        // payload really is an IResource array.
        if (!ResourceTransfer.getInstance().isSupportedType(transferType)) {
            return false;
        }
        return true;
    }

}
