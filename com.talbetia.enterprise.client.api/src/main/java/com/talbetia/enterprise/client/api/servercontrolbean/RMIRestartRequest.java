package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Used to request a hard RMI restart from the server.
 */
public final class RMIRestartRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    private long m_maxTimeToWaitMS;

    /**
     * Dflt Ctor for externalization.
     */
    public RMIRestartRequest() {
        super();
    }

    /**
     * public Ctor.
     *
     * @param maxTimeToWaitMS
     *            the max time to wait for pending workflow
     * @param serverContext
     *            context object
     */
    public RMIRestartRequest(final long maxTimeToWaitMS, final IServerContext serverContext) {
        super(serverContext);
        m_maxTimeToWaitMS = maxTimeToWaitMS;
    }

    /**
     * @return maxTimeToWaitMS
     */
    public long getMaxTimeToWaitMS() {
        return m_maxTimeToWaitMS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeLong(m_maxTimeToWaitMS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_maxTimeToWaitMS = in.readLong();
    }
}
