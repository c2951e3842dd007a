/*
 * Carries the server's answer to a request for available web resources: a success flag, an
 * optional Server2Message and a map of copy resources with string keys and values. The producer
 * fills it through setters, and the receiver reads it through the
 * IGetAvailableWebResourcesResponse getters. In between it crosses the wire through writeExternal
 * and readExternal, in a fixed field order after the superclass state.
 */
package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

/**
 * Response transporting the {@code Map<String, String>} of the available copy resources.
 * {@link GetAvailableWebResourcesRequest}
 * 
 */
public class GetAvailableWebResourcesResponse extends AbstractResponse implements IGetAvailableWebResourcesResponse {

    private static final long serialVersionUID = 8128L;

    private Map<String, String> m_copyResources;
    private boolean m_success = false;
    private Server2Message m_message = null;


    /**
     * Constructor for deserialization part.
     */
    public GetAvailableWebResourcesResponse() {
    }

    public GetAvailableWebResourcesResponse(final int requestVer) {
        super(requestVer);
    }
    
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

    @Override
    public Map<String, String> getCopyResources() {
        return m_copyResources;
    }
    /**
     * @param copyResources the copyResources to set
     */
    public void setCopyResources(final Map<String, String> copyResources) {
        // Stores the caller's map reference as is, so later changes to that map are seen through
        // this response.
        m_copyResources = copyResources;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Order must match writeExternal: superclass, success, message, map. Both sides handle the
        // map as one whole object rather than entry by entry.
        super.readExternal(in);
        m_success = in.readBoolean();
        m_message = (Server2Message)in.readObject();
        // The cast checks only that the object is a Map; key and value types are not verified
        // here, so a wrong entry type shows up only when an entry is used.
        m_copyResources = (Map) in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(m_success);
        out.writeObject(m_message);
        out.writeObject(m_copyResources);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Get available web resources response");
        if (m_success) {
            sb.append(" SUCCESS ");
            // The resource count is appended only when a message is present, so a success without
            // a message prints just the SUCCESS marker. The count is the map's size, e.g. three
            // entries give "(3 resources to copy.)".
            if (m_message != null) {
                sb.append(m_message.toString());
                sb.append("(");
                sb.append(m_copyResources.size());
                sb.append(" resources to copy.)");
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
