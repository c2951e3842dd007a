package com.talbetia.enterprise.client.api.poolbean;

import com.talbetia.enterprise.utility.WorkflowState;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Date;

/** The minimum information of interest of a *running* workflow: name, the user that triggered it (on behalf of which
 * it runs), the last time exec/reset/load was called, its state (idle/configured/executed);
 * binary-externalizable data bean.
 */
public class JobInfo implements Externalizable {
    /** Current protocol version, used as initial value of the client protocol version. */
    protected static final int CURRENT_VERSION = 20130701;

    /** Client protocol version, written to and read from the stream. */
    private int m_clientProtocolVersion = CURRENT_VERSION;

    /** The base name of the workflow incl any optional suffixes. */
    private String m_customName;

    /** Optional field: side info whether the workflow was deleted in the meantime. */
    private boolean m_outDated;

    /** Identifies the user on behalf of which this job runs.*/
    private String m_jobOwner;

    /** Time stamp of the last time exec/reset/load was called on this job. */
    private long m_lastActivity;

    /** State of the workflow (idle/configured/executed). */
    private WorkflowState m_state;

    /** serial. */
    private static final long serialVersionUID = 37L;

    /** Constructor with all members.
     * @param jobCustomName The name of the workflow.
     * @param outdated Optional flag for side info.
     * @param owner Name of the user for which the job is run.
     * @param lastActivity Time of last activity.
     * @param state The state of the workflow.
     */
    public JobInfo(final String jobCustomName, final boolean outdated, final String owner, final long lastActivity,
            final WorkflowState state) {
         if (jobCustomName == null || owner == null || state == null) {
             throw new IllegalArgumentException("None of the arguments must be null!");
         }
         m_customName = jobCustomName;
         m_outDated = outdated;
         m_jobOwner = owner;
         m_lastActivity = lastActivity;
         m_state = state;
    }

    /** @return the customName */
    public String getJobCustomName() {
        return m_customName;
    }

    /** @return the owner */
    public String getJobOwner() {
        return m_jobOwner;
    }

    /** @return the lastActivity */
    public long getLastActivity() {
        return m_lastActivity;
    }

    /** @return the state */
    public WorkflowState getState() {
        return m_state;
    }

    /** @return the outDated flag */
    public boolean isOutDated() {
        return m_outDated;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(m_customName);
        s.append(". Owner:").append(m_jobOwner);
        s.append(". State:").append(m_state);
        s.append(". LastAct:").append(new Date(m_lastActivity)).append(". ");
        if (m_outDated) {
            s.append("OutDated.");
        }
        return s.toString();
    }

    /**
     * Constructor for externalizable (de-serializes its members from the input).
     */
    public JobInfo() {
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeInt(m_clientProtocolVersion);
        out.writeUTF(m_customName);
        out.writeBoolean(m_outDated);
        out.writeUTF(m_jobOwner);
        out.writeLong(m_lastActivity);
        out.writeObject(m_state);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        m_clientProtocolVersion = in.readInt();
        m_customName = in.readUTF();
        m_outDated = in.readBoolean();
        m_jobOwner = in.readUTF();
        m_lastActivity = in.readLong();
        m_state = (WorkflowState)in.readObject();
    }

}
