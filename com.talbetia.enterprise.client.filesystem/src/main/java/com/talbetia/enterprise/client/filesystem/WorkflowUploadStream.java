/*
 * Streams a workflow to the server through a remote upload bean: the constructor opens the upload
 * for the workflow path, each write and flush sends one request, close sends the permissions and
 * file count collected by the setters, and cancel aborts the upload. Every request carries the
 * file system's server context, and every response is checked the same way: failure becomes an
 * IOException holding the server's message text, while success accompanied by a server message is
 * only logged as an error. Permissions and file count must therefore be set before close to reach
 * the server.
 */
package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.workflowuploadbean.CancelRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.CloseRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.FlushRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICancelResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICloseResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IFlushResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IOpenResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IWriteResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.OpenRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteBytesRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteIntRequest;

import java.io.IOException;

import org.knime.core.node.NodeLogger;

/**
 * Output stream for uploading a workflow.
 * 
 */
public class WorkflowUploadStream extends AKnimeUploadStream {
    /**
     * Receives the server messages that accompany successful calls, since those are not thrown.
     */
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(WorkflowUploadStream.class);

    private final Server2WorkflowUploadBeanRemote m_uploadBean;
    private final IServerContext m_serverContext;
    /**
     * Stays -1 unless setNumberOfFiles is called; the value is forwarded unchanged in the close
     * request.
     */
    private long m_numberOfFiles = -1;

    /**
     * Null unless setPermissions was called before close; it is sent only with the close request.
     */
    private WorkflowPermission m_permission;

    /**
     * Constructor.
     * 
     * @param fSystem the corresponding file system
     * @param workflow the URI path of the workflow
     * @throws IOException if the upload connection couldn't be created
     */
    public WorkflowUploadStream(final KnimeRemoteFileSystem fSystem,
            final String workflow) throws IOException {
        m_uploadBean = fSystem.getWorkflowUploadBean();
        m_serverContext = fSystem.getServerContext();
        // Opening happens in the constructor, so a failed open throws before any stream object is
        // handed out.
        IOpenResponse serverResult =
                m_uploadBean.open(new OpenRequest(workflow, m_serverContext));
        if (!serverResult.success()) {
            throw new IOException(getMsgStringFromResult(serverResult
                    .getServerMessage()));
        } else if (serverResult.getServerMessage() != null) {
            // A successful open can still carry a server message; it is logged rather than thrown,
            // so the stream stays usable.
            String msg =
                    "Creating the upload connection to the server succeeded, "
                            + "but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(serverResult
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPermissions(final WorkflowPermission permissions) {
        // Only stored; the permissions reach the server when close builds its request.
        m_permission = permissions;
    }

    /**
     * Sets the number of files that are uploaded; sent to the server on close.
     *
     * @param numOfFiles the number of files
     */
    public void setNumberOfFiles(final long numOfFiles) {
        m_numberOfFiles = numOfFiles;
    }

    @Override
    public void write(final int b) throws IOException {
        // Each single-byte write costs one request to the bean, carrying the int exactly as given.
        IWriteResponse writeResponse =
                m_uploadBean.write(new WriteIntRequest(b, m_serverContext));

        if (!writeResponse.success()) {
            throw new IOException(getMsgStringFromResult(writeResponse
                    .getServerMessage()));
        } else if (writeResponse.getServerMessage() != null) {
            String msg =
                    "Writing to the workflow-upload-connection succeded,"
                            + " but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(writeResponse
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    @Override
    public void close() throws IOException {
        // Permission and file count are read at this point, so setters called after close have no
        // effect on the server.
        ICloseResponse closeResponse =
                m_uploadBean.close(new CloseRequest(m_permission,
                        m_numberOfFiles, m_serverContext));

        if (!closeResponse.success()) {
            throw new IOException(getMsgStringFromResult(closeResponse
                    .getServerMessage()));
        } else if (closeResponse.getServerMessage() != null) {
            String msg =
                    "Closing the workflow-upload-connection succeded,"
                            + " but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(closeResponse
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    @Override
    public void flush() throws IOException {
        // Flush sends no data of its own, only a request with the server context; its response is
        // handled like the writes' responses.
        IFlushResponse flushResponse =
                m_uploadBean.flush(new FlushRequest(m_serverContext));

        if (!flushResponse.success()) {
            throw new IOException(getMsgStringFromResult(flushResponse
                    .getServerMessage()));
        } else if (flushResponse.getServerMessage() != null) {
            String msg =
                    "Fluishing of the workflow-upload-connection succeded,"
                            + " but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(flushResponse
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    @Override
    public void write(final byte[] b) throws IOException {
        // Sends the whole array as one request, unlike write(int), which sends one request per
        // byte.
        IWriteResponse writeResponse =
                m_uploadBean.write(new WriteBytesRequest(b, m_serverContext));

        if (!writeResponse.success()) {
            throw new IOException(getMsgStringFromResult(writeResponse
                    .getServerMessage()));
        } else if (writeResponse.getServerMessage() != null) {
            String msg =
                    "Writing bytes to the workflow-upload-connection succeded,"
                            + " but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(writeResponse
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len)
            throws IOException {
        // Passes b, off and len into a single request instead of copying the slice here.
        IWriteResponse writeResponse =
                m_uploadBean.write(new WriteBytesRequest(b, off, len,
                        m_serverContext));

        if (!writeResponse.success()) {
            throw new IOException(getMsgStringFromResult(writeResponse
                    .getServerMessage()));
        } else if (writeResponse.getServerMessage() != null) {
            String msg =
                    "Writing bytes (with off,len) to the workflow-upload-"
                            + "connection succeded, but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(writeResponse
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    @Override
    public void cancel() throws IOException {
        // Cancel also throws when the server reports failure, so callers learn that the abort did
        // not succeed.
        ICancelResponse cancelResponse =
                m_uploadBean.cancel(new CancelRequest(m_serverContext));

        if (!cancelResponse.success()) {
            throw new IOException(getMsgStringFromResult(cancelResponse
                    .getServerMessage()));
        } else if (cancelResponse.getServerMessage() != null) {
            String msg =
                    "Canceling the workflow upload succeded,"
                            + " but created messages:\n";
            msg =
                    msg
                            + getMsgStringFromResult(cancelResponse
                                    .getServerMessage());
            LOGGER.error(msg);
        }
    }

    /**
     * Analyzes the server-message and returns the message-string for this
     * message.
     * 
     * @param msg the server message that should be analyzed
     * 
     * @return the message-string for a server-message
     */
    private String getMsgStringFromResult(final Server2Message msg) {
        // Builds the text as the main message followed by each detail on its own line; message
        // 'Upload failed' with details 'a' and 'b' gives 'Upload failed\na\nb'.
        StringBuilder eMsg = new StringBuilder();
        // A null main message is left out, so a message with only details starts with a newline.
        if (msg.getMessage() != null) {
            eMsg.append(msg.getMessage());
        }
        if (msg.hasDetails()) {
            for (String d : msg.getDetails()) {
                eMsg.append('\n');
                eMsg.append(d);
            }
        }
        return eMsg.toString();
    }
}
