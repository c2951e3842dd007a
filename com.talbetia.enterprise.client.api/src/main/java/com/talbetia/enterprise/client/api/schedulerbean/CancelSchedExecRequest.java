/*
 * Carries the ID of a scheduled job to be cancelled from client to server as an externalizable
 * request. The public constructor checks the ID. writeExternal and readExternal send the
 * superclass state first and the ID after it, so both sides read fields in the same order. The
 * no-argument constructor lets externalization create the instance before readExternal fills in
 * the ID.
 */
package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * RQ containing the job ID to cancel.
 * 
 */
public class CancelSchedExecRequest extends AbstractRequest {

    private static final long serialVersionUID = 12L;

    private String m_jobID;

    /**
     * public Ctor
     *
     * @param schedJobID
     *            the schedule job ID
     * @param serverContext
     *            context object
     */
    public CancelSchedExecRequest(final String schedJobID, final IServerContext serverContext) {
        super(serverContext);
        // Empty IDs are rejected as well as null ones, so any instance built through this
        // constructor holds a non-empty ID for writeUTF.
        if (schedJobID == null || schedJobID.isEmpty()) {
            throw new IllegalArgumentException("Cancel job id can't be null");
        }
        m_jobID = schedJobID;
    }

    /**
     * Returns the jobID.
     *
     * @return the jobID
     */
    public String getJobID() {
        return m_jobID;
    }

    /**
     * Dflt Ctor for externalization.
     */
    public CancelSchedExecRequest() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Mirrors writeExternal: the superclass fields come first, then the ID as a modified-UTF
        // string.
        m_jobID = in.readUTF();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // writeUTF throws UTFDataFormatException if the encoded ID exceeds 65535 bytes.
        out.writeUTF(m_jobID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return new StringBuilder("Cancel sched job ").append(m_jobID).toString();
    }

}
