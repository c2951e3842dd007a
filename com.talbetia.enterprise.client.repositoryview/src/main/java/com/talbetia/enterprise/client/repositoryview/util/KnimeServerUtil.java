package com.talbetia.enterprise.client.repositoryview.util;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.util.WorkflowUploadApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.knime.core.util.FileUtil;

/**
 * Transfers between the local workspace and the server, and the kinds of local resources: a workflow is a folder
 * holding <code>workflow.knime</code> in a folder that holds none, a meta node one inside a workflow, a node a folder
 * holding <code>node.xml</code> inside a workflow, a workflow group a folder with no workflow or template at or above
 * it.
 */
public final class KnimeServerUtil {

    private static final String WORKFLOW_FILE = "workflow.knime";

    private static final String TEMPLATE_FILE = "template.knime";

    private static final String NODE_FILE = "node.xml";

    private KnimeServerUtil() {
    }

    private static boolean holds(final IResource res, final String fileName) {
        return (res instanceof IContainer) && ((IContainer)res).exists(new Path(fileName));
    }

    /**
     * @param res a local resource, may be null
     * @return whether it is a workflow
     */
    public static boolean isWorkflow(final IResource res) {
        return holds(res, WORKFLOW_FILE) && !holds(res.getParent(), WORKFLOW_FILE);
    }

    /**
     * @param res a local resource, may be null
     * @return whether it is a meta node of a workflow
     */
    public static boolean isMetaNode(final IResource res) {
        return holds(res, WORKFLOW_FILE) && holds(res.getParent(), WORKFLOW_FILE);
    }

    /**
     * @param res a local resource, may be null
     * @return whether it is a node of a workflow or meta node
     */
    public static boolean isNode(final IResource res) {
        return holds(res, NODE_FILE) && !holds(res, WORKFLOW_FILE) && holds(res.getParent(), WORKFLOW_FILE);
    }

    /**
     * @param res a local resource, may be null; the workspace root is a group
     * @return whether it is a workflow group
     */
    public static boolean isWorkflowGroup(final IResource res) {
        if (!(res instanceof IContainer)) {
            return false;
        }
        for (IResource r = res; r != null; r = r.getParent()) {
            if (holds(r, WORKFLOW_FILE) || holds(r, TEMPLATE_FILE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uploads a zipped workflow to the server and closes the stream.
     *
     * @param zippedWorkflow the zipped workflow
     * @param name the workflow's name, the last segment of the destination
     * @param destination the workflow's path on the server, in an existing group
     * @param permissions the workflow's permissions, or null for the user's default permissions
     * @param length the zip's size in bytes
     * @return true once the upload is done
     * @throws Exception if the upload fails
     */
    public static boolean uploadWorkflow(final InputStream zippedWorkflow, final String name,
        final KnimeRemoteFileStore destination, final WorkflowPermission permissions, final long length)
        throws Exception {
        try (InputStream in = zippedWorkflow) {
            WorkflowUploadApplication.uploadWorkflow(in, destination, permissions);
        }
        return true;
    }

    /**
     * Writes a temporary file in {@link #run(IProgressMonitor)}, which the caller runs with a progress monitor, and
     * tells the outcome after it: done, canceled, or failed with a message.
     */
    private abstract static class TempFileRunnable {

        private final CountDownLatch m_done = new CountDownLatch(1);

        private volatile boolean m_canceled;

        private volatile File m_tempFile;

        private volatile String m_errorMessage;

        /**
         * Writes the file; canceled by the monitor.
         *
         * @param monitor the progress monitor
         */
        public void run(final IProgressMonitor monitor) {
            File tmp = null;
            try {
                tmp = File.createTempFile("workflow", ".zip");
                write(tmp, monitor);
                if (monitor.isCanceled()) {
                    m_canceled = true;
                    tmp.delete();
                } else {
                    m_tempFile = tmp;
                }
            } catch (Exception e) {
                m_errorMessage = (e.getMessage() == null) ? e.toString() : e.getMessage();
                if (tmp != null) {
                    tmp.delete();
                }
            } finally {
                monitor.done();
                m_done.countDown();
            }
        }

        abstract void write(File tmp, IProgressMonitor monitor) throws Exception;

        /**
         * Waits for {@link #run(IProgressMonitor)} to end.
         *
         * @return false if it was canceled
         * @throws InterruptedException if the wait is interrupted
         */
        public boolean waitUntilDone() throws InterruptedException {
            m_done.await();
            return !m_canceled;
        }

        /** @return the file written, or null if writing failed or was canceled */
        File getFile() {
            return m_tempFile;
        }

        /** @return why writing failed, or null */
        public String getErrorMessage() {
            return m_errorMessage;
        }
    }

    /** Downloads a workflow from the server into a temporary zip file. */
    public static final class DownloadRunnable extends TempFileRunnable {

        private final KnimeRemoteFileStore m_workflow;

        /** @param workflow the workflow on the server */
        public DownloadRunnable(final KnimeRemoteFileStore workflow) {
            m_workflow = workflow;
        }

        @Override
        void write(final File tmp, final IProgressMonitor monitor) throws Exception {
            monitor.beginTask("Downloading " + m_workflow.getFullName(), IProgressMonitor.UNKNOWN);
            try (InputStream in = m_workflow.openInputStream(EFS.NONE, monitor);
                    OutputStream out = new FileOutputStream(tmp)) {
                final byte[] buffer = new byte[1024 * 64];
                int read;
                while (!monitor.isCanceled() && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                }
            }
        }

        /** @return the downloaded zip, or null if the download failed or was canceled */
        public File getTempFile() {
            return getFile();
        }
    }

    /** Zips a local workflow, its folder as the top entry, into a temporary file. */
    public static final class ZipWorkflowRunnable extends TempFileRunnable {

        private final IContainer m_workflow;

        /** @param workflow the local workflow */
        public ZipWorkflowRunnable(final IContainer workflow) {
            m_workflow = workflow;
        }

        @Override
        void write(final File tmp, final IProgressMonitor monitor) throws Exception {
            monitor.beginTask("Compressing " + m_workflow.getName(), IProgressMonitor.UNKNOWN);
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
                FileUtil.zipDir(out, Collections.singleton(m_workflow.getLocation().toFile()),
                    f -> !monitor.isCanceled(), null);
            }
        }

        /** @return the zip, or null if zipping failed or was canceled */
        public File getZipTempFile() {
            return getFile();
        }
    }
}
