package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Container for credentials request.
 *
 */
public class CredentialsRequest extends AbstractRequest {
    /** serial. */
    private static final long serialVersionUID = 17L;

    /** The flow from which credentials are retrieved. */
    private String m_name;

    /** For externalizable. */
    public CredentialsRequest() {
    }

    /** Default constructor, with flow and server context.
     * @param flow A workflow.
     * @param serverContext Details about the server context.
     */
    public CredentialsRequest(final String flow, final IServerContext serverContext) {
        super(serverContext);
        if (flow == null || flow.isEmpty()) {
            throw new IllegalArgumentException("Path of the flow can't be null nor empty");
        }
        m_name = flow;
    }

    /**
     * @return workflow name
     */
    public String getFlowName() {
        return m_name;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_name = in.readUTF();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_name);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("getWorkflowCredentials: ").append(m_name).toString();
    }
}
