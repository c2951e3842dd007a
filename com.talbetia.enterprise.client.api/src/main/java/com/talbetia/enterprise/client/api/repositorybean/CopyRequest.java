package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Container for a copy request. Contains file location, target location, overwrite boolean,
 * and skipInaccessibles boolean.
 *
 */
public class CopyRequest extends AbstractRequest {
    /** serial.*/
    private static final long serialVersionUID = 17L;
    /** Source object. */
    private String m_source;
    /** Destination location and name. */
    private String m_target;
    /** The overwrite thing. */
    private boolean m_overwrite;
    /** The skip not readables thing. */
    private boolean m_skipNotReadables;

    /** For externalizable. */
    public CopyRequest() {
    }

    /**
     * @param source source object
     * @param target destination
     * @param overwrite the overwrite
     * @param skipNotReadables the skipping of non-readables (or don't, fail respectively)
     * @param serverContext Details about the server context.
     */
    public CopyRequest(final String source, final String target, final boolean overwrite,
            final boolean skipNotReadables, final IServerContext serverContext) {
        super(serverContext);
        m_source = source;
        m_target = target;
        m_overwrite = overwrite;
        m_skipNotReadables = skipNotReadables;
    }

    /**
     * @return the m_source
     */
    public String getSource() {
        return m_source;
    }

    /**
     * @return the m_target
     */
    public String getTarget() {
        return m_target;
    }

    /**
     * @return the m_overwrite
     */
    public boolean getOverwrite() {
        return m_overwrite;
    }

    /**
     * @return the m_skipNotReadables
     */
    public boolean getSkipNotReadables() {
        return m_skipNotReadables;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_source = in.readUTF();
        m_target = in.readUTF();
        m_overwrite = in.readBoolean();
        m_skipNotReadables = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_source);
        out.writeUTF(m_target);
        out.writeBoolean(m_overwrite);
        out.writeBoolean(m_skipNotReadables);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("Copy: ").append(m_source).append(" TO ").append(m_target).append(" (overwr=")
                .append(m_overwrite).append(", skipNonRdbl=").append(m_skipNotReadables).append(")").toString();
    }
}
