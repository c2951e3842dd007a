/*
 * Generic response holding a JSON string plus a success flag and an optional Server2Message. The
 * next page, current page and previous page responses extend it without adding fields, so they
 * share its wire layout. The JSON text goes through the long-string helpers of ServerUtils rather
 * than plain writeObject, and toString shows at most its first 100 characters.
 */
package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response returning a json string.
 * 
 */
public class JSONResponse extends AbstractResponse
        implements IJSONResponse {

    private static final long serialVersionUID = 8128L;

    /**
     * Null until setJSONResponseString is called; toString checks for that before using it.
     */
    private String m_jsonResponse;
    private boolean m_success = false;
    private Server2Message m_message = null;

    /**
     * Constructor for deserialization part.
     */
    public JSONResponse() {
        
    }

    public JSONResponse(final int requestVer) {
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
     * @param msg the server message to set
     */
    public void setServerMessage(final Server2Message msg) {
        m_message = msg; 
    }

    /**
     * @return the server message
     */
    @Override
    public Server2Message getServerMessage() {
        return m_message; 
    }


    /**
     * Get the json string set for this response.
     * @return the json string
     */
    @Override
    public String getJSONResponseString() {
        return m_jsonResponse;
    }


    /**
     * SET The json string of this response.
     * @param jsonResponse a json string to set
     */
    public void setJSONResponseString(final String jsonResponse) {
        m_jsonResponse = jsonResponse;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Subclasses inherit this exact order: superclass state, success, message, JSON string.
        // Any field added later has to follow the same sequence on both the write and the read
        // side.
        super.readExternal(in);
        m_success = in.readBoolean();
        m_message = (Server2Message)in.readObject();
        m_jsonResponse = ServerUtils.readLongStringCheckNull(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_success);
        out.writeObject(m_message);
        ServerUtils.writeLongStringCheckNull(out, m_jsonResponse);
    }

    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Generic JSON response");
        if (m_success) {
            sb.append(" SUCCESS ");
            if (m_message != null) {
                sb.append(m_message.toString() + " ");
            }
            if (m_jsonResponse != null) {
              // Math.min keeps substring within bounds: a 250-character JSON string is cut to its
              // first 100 characters, while a 40-character one is printed whole.
              sb.append(m_jsonResponse.substring(0, Math.min(m_jsonResponse.length(),100)));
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
