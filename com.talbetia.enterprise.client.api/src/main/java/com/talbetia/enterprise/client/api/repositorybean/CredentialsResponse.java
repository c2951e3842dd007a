/*
 * Carries some flow's credentials map back to a client, added on top of the base response's
 * fields. The server-side caller builds it with the request's version and then sets the map.
 * writeExternal writes the base fields first and the map second, as one object, and readExternal
 * must read them back in that same order.
 */
package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/** Response for credentials call - contains map.
 *
 */
public class CredentialsResponse extends SimpleCommandResponse implements ICredentialsResponse {

    /** Serial.*/
    private static final long serialVersionUID = 19L;
    /** The (possibly empty) credentials of some flow. */
    private HashMap<String, WorkflowCredentials> m_credentials;

    /** For externalizable. */
    public CredentialsResponse() {
    }

    /** Default constructor.
     * @param requestVer Request's version
     */
    public CredentialsResponse(final int requestVer) {
        // Passes the request's version and a fixed command name to the base response.
        super(requestVer, "getWorkflowCredentials");
    }

    /**
     * @param credentials A map of workflow credentials, copied.
     */
    public void setWorkflowCredentials(final Map<String, WorkflowCredentials> credentials) {
        // Copies the map so that later changes to the caller's map do not alter this response; a
        // null argument makes the HashMap constructor throw NullPointerException.
        m_credentials = new HashMap<String, WorkflowCredentials>(credentials);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<String, WorkflowCredentials> getWorkflowCredentials() {
        // Returns the stored map itself, not a copy, or null if no map was set or read.
        return m_credentials;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Reads back whatever writeObject wrote, including null when no map was set.
        m_credentials = (HashMap<String, WorkflowCredentials>)in.readObject();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_credentials);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Appends "null " when no map is set, otherwise the entry count, for example 2 for a map
        // with two entries.
        return new StringBuilder(String.valueOf(super.toString())).append("with ")
            .append(m_credentials == null ? "null " : m_credentials.size()).append("credentials").toString();
    }

}
