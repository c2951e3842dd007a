/*
 * Lets a single remote workflow be dragged from the repository tree and delivered as a downloaded
 * local zip file. dragStart vetoes the drag unless exactly one workflow is selected, and registers
 * this listener as the tag of the shared RemoteFileTransfer. dragSetData puts the workflow's URI
 * into the event. When writeFile is called with this listener as the tag, the workflow is
 * downloaded under a progress dialog and the zip's absolute path is returned. dragFinished clears
 * the tag, and each step re-reads the viewer's current selection.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeLogger;
import org.knime.workbench.ui.navigator.RemoteFileTransfer;

public class RemoteRepositoryDragTargetListener implements DragSourceListener,
    RemoteFileTransfer.FileContentProvider {

    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(RemoteRepositoryDragTargetListener.class);

    /**
     * Source of the selection; its tree also supplies the parent shell for dialogs.
     */
    private final TreeViewer m_viewer;

    /**
     * @param viewer the viewer the drag starts from
     */
    RemoteRepositoryDragTargetListener(final TreeViewer viewer) {
        m_viewer = viewer;
    }

    /** {@inheritDoc} */
    public void dragStart(final DragSourceEvent event) {
        KnimeRemoteFileStore sel = getSelectedWorkflow();
        if (sel == null) {
            // only workflows can be dragged, and only individually at this time
            event.doit = false;
            return;
        }
        // set tag so that we can identify ourselves during drop
        RemoteFileTransfer.getInstance().setTag(this);
        // everything ok, event.doit is true by default
    }

    /** {@inheritDoc} */
    public void dragSetData(final DragSourceEvent event) {
        // Other transfer types requested by the drop target get no data.
        if (!RemoteFileTransfer.getInstance().isSupportedType(event.dataType)) {
            return;
        }
        KnimeRemoteFileStore remoteFlow = getSelectedWorkflow();
        if (remoteFlow == null) {
            MessageDialog.openError(null, "Drag Error", "Please select one remote workflow "
                    + "when dragging to the local workspace.");
            return;
        }
        // Only the URI travels in the event; the content is fetched later through writeFile.
        event.data = new URI[] { remoteFlow.toURI() };
    }

    /**
     * Empties the static variable in the transfer object.
     * 
     * {@inheritDoc}
     */
    public void dragFinished(final DragSourceEvent event) {
        // Cleared whether or not the drop succeeded, so the transfer no longer refers to this
        // listener after the drag.
        RemoteFileTransfer.getInstance().setTag(null);
    }


    /**
     * Returns null unless the selection holds exactly one KnimeRemoteFileStore whose fetched info
     * is a workflow; folders and multiple selections are rejected.
     */
    private KnimeRemoteFileStore getSelectedWorkflow() {
        IStructuredSelection sel = (IStructuredSelection)m_viewer.getSelection();
        if (sel.size() != 1) {
            return null;
        }
        Object o = sel.getFirstElement();
        if (!(o instanceof KnimeRemoteFileStore)) {
            return null;
        }
        KnimeRemoteFileStore store = (KnimeRemoteFileStore)o;
        if (!(store.fetchInfo() instanceof KnimeRemoteWorkflowInfo)) {
            return null;
        }
        return store;
    }
    
    /** {@inheritDoc} */
    @Override
    public String[] writeFile(final URI[] eventData, final Object tag) {
        // Ignores requests whose tag is not this listener, i.e. drags it did not start.
        if (tag != this) {
            return null;
        }
        
        final KnimeRemoteFileStore remoteFlow = getSelectedWorkflow();
        Shell parentShell = m_viewer.getTree().getShell();
        if (remoteFlow == null) {
            MessageDialog.openError(parentShell, "Drag Error", "Please select one remote workflow "
                        + "when dragging to the local workspace.");
            return null;
        }
        try {
            final KnimeServerUtil.DownloadRunnable dwnLoader = new KnimeServerUtil.DownloadRunnable(remoteFlow);
            IRunnableWithProgress rwp = new IRunnableWithProgress() {
                @Override
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    dwnLoader.run(monitor);
                    
                }
            };
            LOGGER.info("Waiting for dragged flow (" + remoteFlow.getName()
                    + ") to be downloaded ...");
            // Runs the download in a forked thread with a cancel button; run returns only when the
            // runnable has finished.
            new ProgressMonitorDialog(parentShell).run(true, true, rwp);
            boolean success = false;
            success = dwnLoader.waitUntilDone();
            File tmpZip = dwnLoader.getTempFile();
            // Success without a file is reported as an error with the downloader's message; a
            // false result is treated as a cancellation and is only logged.
            if (tmpZip == null || !success) {
                String msg = "Unable to download workflow: ";
                if (success) {
                    msg += dwnLoader.getErrorMessage();
                    LOGGER.error(msg);
                    MessageDialog.openError(parentShell, "Download Error", msg);
                } else {
                    msg += " Download canceled.";
                    LOGGER.warn(msg);
                }
                return null;
            }
            LOGGER.info("Workflow " + remoteFlow.getName()
                    + " downloaded into zip archive "
                    + tmpZip.getAbsolutePath());
            // The drop target receives the zip's absolute path as a local file name.
            return new String[] {tmpZip.getAbsolutePath()};
        } catch (Exception e) {
            // Any failure, including an interrupted progress dialog, ends here; a null or empty
            // message is replaced so the error dialog always has some detail.
            String emsg = e.getMessage();
            if (emsg == null || emsg.isEmpty()) {
                emsg = "<no details>";
            }
            String msg = "Unable to download dragged workflow "
                + remoteFlow.getFullName() + ": " + emsg;
            LOGGER.error(msg, e);
            MessageDialog.openError(parentShell, 
                    "Download Error", msg);
            return null;
        }
    }

}
