/*
 * Carries the server's yes-or-no answer to a has-page query, together with a success flag and an
 * optional Server2Message. Both flags default to false, so a response built without the setters
 * says the call failed and no page exists. The fields travel through writeExternal and
 * readExternal after the superclass state, and toString summarises them in one line.
 */
package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response saying if a previous or next page exists.
 * 
 */
public class HasPageResponse extends AbstractResponse implements
        IHasPageResponse {

    private static final long serialVersionUID = 8128L;

    /**
     * Meaningful only when m_success is true; toString ignores it on failure.
     */
    private boolean m_pageExists = false;
    private boolean m_success = false;
    private Server2Message m_message = null;


    /**
     * Constructor for deserialization part.
     */
    public HasPageResponse() {
    }

    public HasPageResponse(final int requestVer) {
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
     * {@inheritDoc}
     */
    @Override
    public boolean pageExists() {
        return m_pageExists;
    }
    
    /**
     * @param pageExists the page_exists to set
     */
    public void setPageExists(final boolean pageExists) {
        m_pageExists = pageExists;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads mirror writeExternal exactly: superclass, success flag, message, page flag. The
        // two booleans sit on either side of the message object, so swapping any step misreads the
        // fields that follow.
        super.readExternal(in);
        m_success = in.readBoolean();
        m_message = (Server2Message)in.readObject();
        m_pageExists = in.readBoolean();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_success);
        out.writeObject(m_message);
        out.writeBoolean(m_pageExists);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Has page response");
        if (m_success) {
            sb.append(" SUCCESS ");
            if (m_message != null) {
                sb.append(m_message.toString() + " ");
            }
            // On success the page flag decides the tail. For example, success with no message and
            // pageExists true gives "Has page response SUCCESS page exists".
            if (m_pageExists) {
                sb.append("page exists");
            } else {
                sb.append("page does not exist");
            }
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
