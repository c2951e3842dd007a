package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * Request to close the data upload and inform the server about the result.
 *
 */
public class CloseRequest extends AbstractRequest {

    private static final long serialVersionUID = 19L;
    private WorkflowPermission m_permissions;
    private long m_numberOfFiles;


    /**
     * No-argument constructor for deserialization; readExternal fills the permissions and file
     * count.
     */
    public CloseRequest() {}

    /**Internal use only. <strong>Do not use.</strong>.
     * The number of files is set to -1 (unknown).
     * @param permissions merged user and default permissions. See {@link WorkflowPermission} for details
     * @param serverContext see {@link IServerContext} for details
     * @deprecated use {@link #CloseRequest(WorkflowPermission, long, IServerContext)} instead. */
    @Deprecated
    public CloseRequest(final WorkflowPermission permissions, final IServerContext serverContext) {
        // -1 marks the file count as unknown, the same value readExternal uses for senders that
        // never send a count.
        this(permissions, -1, serverContext);
    }

    /**Constructor.
     * @param permissions merged user and default permissions. See {@link WorkflowPermission} for details.
     * @param numberOfFiles the number of files that were uploaded
     * @param serverContext see {@link IServerContext} for details */
    public CloseRequest(final WorkflowPermission permissions, final long numberOfFiles, final IServerContext serverContext) {
        super(serverContext);
        m_permissions = permissions;
        m_numberOfFiles = numberOfFiles;
    }

    /**
     * @return merged user and default permissions. See {@link WorkflowPermission} for details.
     */
    public WorkflowPermission getPermissions() {
        return m_permissions;
    }

    /**
     * see {@link AbstractRequest#readExternal(ObjectInput)}.
     * @param in see {@link ObjectInput} for details
     * @throws IOException see {@link IOException} for details
     * @throws ClassNotFoundException see {@link ClassNotFoundException} for details
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Reads must keep the order of writeExternal: superclass state, then permissions, then the
        // file count.
        m_permissions = (WorkflowPermission)in.readObject();
        // older clients don't send the number of files
        if (getClientProtocolVersion() < 20150710){
            m_numberOfFiles = -1;
        } else {
            m_numberOfFiles = in.readLong();
        }
    }


  /**
   * see {@link AbstractRequest#writeExternal(ObjectOutput)}.
   * @param out see {@link ObjectOutput} for details
   * @throws IOException see {@link IOException} for details
   */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_permissions);
        // The count is always written. The reading side only reads it back when
        // getClientProtocolVersion() is at least 20150710.
        out.writeLong(m_numberOfFiles);
    }

    /**
     * @return the number of files that were uploaded, or -1 if unknown
     */
    public long getNumberOfFiles() {
        return m_numberOfFiles;
    }

    /**
     * @return see {@link Object#toString()}
     */
    @Override
    public String toString() {
        return new StringBuilder("Close upload (").append("Perms: ")
                .append(m_permissions).append(", ")
                .append("#files:").append(m_numberOfFiles)
                .append(")").toString();
    }
}
