package com.talbetia.enterprise.client.api.poolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/** Response with state/info of all matching workflows (currently executing under the name of the workflow which
 * the request contained).
 */
public class JobInfoResponse extends AbstractResponse implements IJobInfoResponse {
    /** serial. */
    private static final long serialVersionUID = 27L;
    /** The workflow that was requested. */
    private String m_flow;
    /** Infos for the matching workflows, possibly empty. */
    private Collection<JobInfo> m_infos = new LinkedList<JobInfo>();
    /** If the request was processed. */
    private boolean m_success;
    /** Additional message. */
    private Server2Message m_msg;

    /** @param requestVer Client request version.
     * @param workflowPath Name of the workflow which was requested, not null.
     */
    public JobInfoResponse(final int requestVer, final String workflowPath) {
        super(requestVer);
        m_flow = workflowPath;
        if (m_flow == null || m_flow.isEmpty()) {
            throw new IllegalStateException("Workflow in the result can't be null");
        }
    }

    /** Must be called.
     * @param success If the command was successful
     */
    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /** {@inheritDoc} */
    @Override
    public boolean success() {
        return m_success;
    }

    /**  {@inheritDoc} */
    @Override
    public Collection<JobInfo> getJobInfos() {
        return Collections.unmodifiableCollection(m_infos);
    }

    /** @param infos the infos to set */
    public void setJobInfos(final Collection<JobInfo> infos) {
        m_infos = new LinkedList<JobInfo>(infos);
    }

    /** {@inheritDoc} */
    @Override
    public Server2Message getServerMessage() {
        return m_msg;
    }

    /**
     * @param msg Some additional server message.
     */
    public void setServerMessage(final Server2Message msg) {
        m_msg = msg;
    }

    /** {@inheritDoc} */
    @Override
    public String getWorkflowName() {
        return m_flow;
    }

    /** For externalizable. */
    public JobInfoResponse() {
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_infos = (LinkedList<JobInfo>) in.readObject();
        m_success = in.readBoolean();
        m_msg = (Server2Message)in.readObject();
        m_flow = in.readUTF();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_infos);
        out.writeBoolean(m_success);
        out.writeObject(m_msg);
        out.writeUTF(m_flow);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(m_infos.size()).append(" jobs:\n");
        for (JobInfo i : m_infos) {
            s.append("   ").append(i).append("\n");
        }
        return s.toString();
    }

}
