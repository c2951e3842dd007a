package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Container for item to move.
 *
 */
public class MoveRequest extends AbstractRequest {
    /** serial. */
    private static final long serialVersionUID = 17L;
    /** The source, the item to move (workflow, group). */
    private String m_source;
    /** The destination, it's a path that must exist except the last segment which is the new name.  */
    private String m_dest;

    /** For externalizable. */
    public MoveRequest() {
    }

    /** Constructor with item name and server context (multi-arg constructor).
     * @param src The item to move.
     * @param dst The target name and location.
     * @param serverContext Details about the server context.
     */
    public MoveRequest(final String src, final String dst, final IServerContext serverContext) {
        super(serverContext);
        if (src == null || src.isEmpty()) {
            throw new IllegalArgumentException("Path of the flow/group to move can't be null nor empty");
        }
        if (dst == null || dst.isEmpty()) {
            throw new IllegalArgumentException("Path of the move destination can't be null nor empty");
        }
        m_source = src;
        m_dest = dst;
    }

    /**
     * @return path of the unique source item to move
     */
    public String getSource() {
        return m_source;
    }

    /**
     * @return path of the unique destination
     */
    public String getDestination() {
        return m_dest;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_source = in.readUTF();
        m_dest = in.readUTF();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_source);
        out.writeUTF(m_dest);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("Move: ").append(m_source).append(" TO ").append(m_dest).toString();
    }
}
