package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Request for getting meta info of a workflow or group.
 *
 */
public class MetaInfoRequest extends AbstractRequest {
    /** serial.*/
    private static final long serialVersionUID = 17L;
    /** The workflow or group. */
    private String m_name;

    /** For externalizable. */
    public MetaInfoRequest() {
    }

    /** Default constructor.
     * @param flow Flow
     * @param serverContext Details about the server context
     */
    public MetaInfoRequest(final String flow, final IServerContext serverContext) {
        super(serverContext);
        if (flow == null || flow.isEmpty()) {
            throw new IllegalArgumentException("Path of the flow/group can't be null nor empty");
        }
        m_name = flow;
    }

    /**
     * @return complete path of the item to retrieve info about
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
        return new StringBuilder("getMetaInfo: ").append(m_name).toString();
    }

}
