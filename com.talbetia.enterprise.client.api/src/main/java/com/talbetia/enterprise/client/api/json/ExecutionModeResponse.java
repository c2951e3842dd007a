/*
 * Carries the server's answer to an execution mode query: a success flag, an optional
 * Server2Message and the mode as a string. The producer fills it through setters and the receiver
 * reads it through the IExecutionModeResponse getters. writeExternal and readExternal move these
 * fields after the superclass state. toString renders a one-line summary whose content depends on
 * the success flag.
 */
package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The response with the execution mode.
 *
 */
public class ExecutionModeResponse extends AbstractResponse implements IExecutionModeResponse {

    private static final long serialVersionUID = 8128L;

    private String m_executionMode;
    /**
     * Stays false until setSuccess is called, so a response sent without it reports failure.
     */
    private boolean m_success = false;
    private Server2Message m_message = null;


    /**
     * Constructor for deserialization part.
     */
    public ExecutionModeResponse() {
    }
    
    
    public ExecutionModeResponse(final int requestVer) {
        super(requestVer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean success() {
        return m_success;
    }
    
    /**
     * @param success the success to set
     */
    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /**
     * @return the server2Message
     */
    @Override
    public Server2Message getServerMessage() {
        return m_message;
    }
    
    /**
     * @param message the server2Message to set
     */
    public void setServerMessage(final Server2Message message) {
        m_message = message;
    }

    /**
     * @return the executionMode
     */
    @Override
    public String getExecutionMode() {
        return m_executionMode;
    }
    
    /**
     * @param executionMode the executionMode to set
     */
    public void setExecutionMode(final String executionMode) {
        m_executionMode = executionMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Fields are read in exactly the order writeExternal writes them: superclass state,
        // success flag, message object, then the mode string; reordering either method alone would
        // misread the stream.
        super.readExternal(in);
        m_success = in.readBoolean();
        m_message = (Server2Message)in.readObject();
        // Uses the read counterpart of the helper that writeExternal uses, so the two calls must
        // change together.
        m_executionMode = ServerUtils.readStringCheckNull(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_success);
        out.writeObject(m_message);
        ServerUtils.writeStringCheckNull(out, m_executionMode);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Execution mode response");
        // On success the message is optional and the mode is printed even when null, giving
        // "Value: null". On failure a missing message is shown as a placeholder instead.
        if (m_success) {
            sb.append(" SUCCESS ");
            if (m_message != null) {
                sb.append(m_message.toString() + " ");
            }
            sb.append("Value: " + m_executionMode);
        } else {
            sb.append(" FAILED ");
            if (m_message != null) {
                sb.append(m_message.toString());
            } else {
                sb.append("<null>-message");
            }
        }
        return sb.toString();
    }
}
