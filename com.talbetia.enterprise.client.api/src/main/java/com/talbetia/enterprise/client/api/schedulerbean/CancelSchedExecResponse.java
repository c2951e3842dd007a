/*
 * Server reply to a cancel request, holding a success flag and an optional server message. The
 * server builds it with the request-version constructor and fills it through the setters. Clients
 * read it through the ICancelSchedExecResponse getters. Externalization sends the superclass
 * state, then the flag, then the message.
 */
package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CancelSchedExecResponse extends AbstractResponse implements ICancelSchedExecResponse {

    private static final long serialVersionUID = 29L;
    /**
     * Stays false until setSuccess(true) is called, so a response sent without it reports failure.
     */
    private boolean m_success;
    /**
     * May be null; writeObject and readObject carry a null message through unchanged.
     */
    private Server2Message m_msg;

    /**
     * @param requestVer
     */
    public CancelSchedExecResponse(final int requestVer) {
        // The request version is handed to the superclass only; this class keeps no copy of it.
        super(requestVer);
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
     * sets the success flag
     * 
     * @param success
     *            success of the operation
     */
    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /**
     * Dflt. Ctor required for externalization
     */
    public CancelSchedExecResponse() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Same order as writeExternal: the flag first, then the message object.
        m_success = in.readBoolean();
        // The cast throws ClassCastException if the stream holds an object of another type at this
        // position.
        m_msg = (Server2Message)in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_success);
        out.writeObject(m_msg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "CancelScheduleExecution";
    }

}
