package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Requests the execution service to load a workflow.
 */
public class LoadWorkflowRequest extends AbstractRequest {

    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #LoadWorkflowRequest(String, IServerContext)} instead.
     */
    public LoadWorkflowRequest() {

    }

    /**
     * Creates a request to load a workflow for execution for the given server.
     *
     * @param workflowPath the KnimeItemId of the workflow to load for execution on the executor -- must not be
     * null nor empty.
     * @param serverContext the SDK's server context -- must not be null
     *
     * @throws IllegalArgumentException if workflowPath or serverContext is null or workflowPath is empty.
     */
    public LoadWorkflowRequest(final String workflowPath, final IServerContext serverContext) {
        // With null credentials, getCredentials returns null rather than an empty map for requests
        // built this way.
        this(workflowPath, null, serverContext);
    }

    /**
     * Creates a request to load a workflow for execution for the given server.
     *
     * @param workflowPath the KnimeItemId of the workflow to load for execution on the executor -- must not be
     * null nor empty.
     * @param pCredentials map of key/values (with key != null) used for a call to
     * {@link org.knime.core.node.workflow.WorkflowManager#setCredentials(java.util.Map)}.
     * Can be <code>null</code> (if no credential set should be set).
     *
     * @param serverContext the SDK's server context -- must not be null
     * @throws IllegalArgumentException if workflowPath is null or empty
     */
    public LoadWorkflowRequest(final String workflowPath, final Map<String, WorkflowCredentials> pCredentials,
        final IServerContext serverContext) {
        // Java requires the superclass call first, so the context is handled before the path is
        // validated.
        super(serverContext);

        if((workflowPath == null) || workflowPath.isEmpty()) {
            throw new IllegalArgumentException("Path of the workflow to load can't be null nor empty");
        }

        m_flowPath = workflowPath;
        if (pCredentials != null) {
            // The copy decouples the request from later changes to the caller's map. TreeMap sorts
            // by key, so a null key throws NullPointerException here.
            m_creds = new TreeMap<>(pCredentials);
        }
    }

    /**
     * Get the repository path of the workflow this object is going to transmit to the execution server. Collisions
     * if the path is already taken are not yet handled and might cause the server to throw out an error message.
     *
     * @return the absolute path to an valid executor instance
     */
    public String getWorkflowPath() {
        return m_flowPath;
    }

    /**
     * Get an unmodifiable version of the map of credentials that should be set for the workflow that is about
     * to be loaded. If this one is empty (and not <code>null</code>.) this does NOT mean that any login information
     * that is already set at the final destination server is deleted. Only in case this map is populated only with
     * <code>null</code>-value keys will the locations the names maps to be cleared.
     *
     * @return an unmodifiable map of the credentials or <code>null</code>.
     */
    public Map<String, WorkflowCredentials> getCredentials() {
        // Null is passed through so that "no credentials" stays distinct from an empty map.
        // Otherwise the caller gets a read-only view of the internal copy.
        return (m_creds != null ? Collections.unmodifiableMap(m_creds) : null);
    }

    private String m_flowPath;

    /**
     * Stays null unless credentials were given or deserialized.
     */
    private Map<String, WorkflowCredentials> m_creds = null;

    /**
     * Generic <code>serialVersionUID</code>: {@value}
     */
    private static final long serialVersionUID = 17L;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        super.readExternal(pIn);
        // Read order must mirror writeExternal: superclass fields, then the path as UTF, then the
        // credentials object.
        m_flowPath = pIn.readUTF();

        // The unchecked cast checks only that a Map arrived. Wrongly typed keys or values surface
        // later as ClassCastException when used, and a written null comes back as null.
        m_creds = (Map<String, WorkflowCredentials>)(pIn.readObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        super.writeExternal(pOut);
        // writeUTF throws NullPointerException if the path is null. It throws
        // UTFDataFormatException if the path's modified UTF-8 form exceeds 65535 bytes.
        pOut.writeUTF(m_flowPath);

        // A null map is written as-is and restored as null by readExternal.
        pOut.writeObject(m_creds);
    }

    /* ########################################################
     * Basic object methods
     ############################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints "null" for a default-constructed instance that has not been deserialized.
        return new StringBuilder("Load flow: ").append(m_flowPath).toString();
    }
}
