package com.talbetia.enterprise.client.api.poolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Container for request to get info/state of all currently running workflows with the name of the passed workflow
 * BASE name.
 *
 */
public class JobInfoRequest extends AbstractRequest {
    /** serial. */
    private static final long serialVersionUID = 17L;

    /** The workflow/group to retrieve info about, might have concurrent jobs running from (BASE) of this flow. */
    private String m_name;

    /** Default constructor with all relevant members.
     * @param flow Name of the item (item's BASE name) to retrieve info about.
     * @param serverContext Details about the server context.*/
    public JobInfoRequest(final String flow, final IServerContext serverContext) {
        super(serverContext);
        if (flow == null || flow.isEmpty()) {
            throw new IllegalArgumentException("Path of the flow can't be null nor empty");
        }
        m_name = flow;
    }

    /**
     * @return complete path of the item to retrieve info about
     */
    public String getFlowName() {
        return m_name;
    }

    /** For externalizable. */
    public JobInfoRequest() {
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
        return new StringBuilder("getJobInfoFor: ").append(m_name).toString();
    }

}
