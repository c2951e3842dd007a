/*
 * Server reply to a scheduling request, carrying the scheduler job ID, a success flag and an
 * optional server message. The server sets these through the setters after the request-version
 * constructor. Clients read them through the IScheduleExecutionResponse getters. Externalization
 * writes the superclass state, then the job ID through the ServerUtils string helpers, then the
 * flag and the message, and reads them back in that same order.
 */
package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This response contains the scheduler job ID.
 *
 */
public class ScheduleExecutionResponse extends AbstractResponse implements IScheduleExecutionResponse {

    private static final long serialVersionUID = 29L;
    /**
     * Returned by getSchedJobID; unlike the request IDs it is sent with the ServerUtils helpers
     * rather than writeUTF directly.
     */
    private String m_jobID;
    private boolean m_success;
    private Server2Message m_msg;

    /**
     * @param requestVer
     */
    public ScheduleExecutionResponse(final int requestVer) {
        super(requestVer);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getSchedJobID() {
        return m_jobID;
    }

    /**
     * sets the schedJobID
     *
     * @param jobID
     *            the scheduler job ID
     */
    public void setJobID(final String jobID) {
        // The setter name differs from the getter getSchedJobID but writes the same field.
        m_jobID = jobID;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Server2Message getServerMessage() {
        return m_msg;
    }

    /**
     * sets the server message
     *
     * @param msg
     *            the message
     */
    public void setServerMessage(final Server2Message msg) {
        m_msg = msg;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean success() {
        return m_success;
    }

    /**
     * true if the operation was successful
     *
     * @param success
     *            success of the operation
     */
    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /**
     * Default ctor for externalization
     */
    public ScheduleExecutionResponse() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Paired with writeStringCheckNull in writeExternal; both sides must use the matching
        // helper or every later field would be read out of place.
        m_jobID = ServerUtils.readStringCheckNull(in);
        m_success = in.readBoolean();
        m_msg = (Server2Message)in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The ID goes first, before the flag and the message, and readExternal depends on that
        // position.
        ServerUtils.writeStringCheckNull(out, m_jobID);
        out.writeBoolean(m_success);
        out.writeObject(m_msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A null ID is appended as the text "null" by StringBuilder.
        return new StringBuilder("ScheduleExecID: ").append(m_jobID).toString();
    }
}
