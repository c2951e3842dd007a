package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Container for item to delete.
 *
 */
public class DeleteRequest extends AbstractRequest {
    /** serial. */
    private static final long serialVersionUID = 17L;
    /** The item to delete (workflow, group). */
    private String m_name;
    /**
     * If the item shall be deleted completely and irrevocable.
     */
    private boolean m_permanently = true;

    /** For externalizable. */
    public DeleteRequest() {
    }

    /** Constructor with item name and server context (multi-arg constructor).
     * @param itemPath The item to delete.
     * @param deletePermanently Whether to delete the item completely and irrevocable.
     * @param serverContext Details about the server context.
     */
    public DeleteRequest(final String itemPath, final boolean deletePermanently,
            final IServerContext serverContext) {
        super(serverContext);
        if (itemPath == null || itemPath.isEmpty()) {
            throw new IllegalArgumentException("Path of the item to delete can't be null nor empty");
        }
        m_name = itemPath;
        m_permanently = deletePermanently;
    }

    /**
     * @return path of the unique item to delete
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return If the item shall be deleted completely and irrevocable (this returns true if the client is old)
     */
    public boolean deletePermanently() {
        return m_permanently;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_name = in.readUTF();
        if (getClientProtocolVersion() < 20131022) {
            return;
        }
        m_permanently = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_name);
        out.writeBoolean(m_permanently);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("Delete: ").append(m_name).toString();
    }
}
