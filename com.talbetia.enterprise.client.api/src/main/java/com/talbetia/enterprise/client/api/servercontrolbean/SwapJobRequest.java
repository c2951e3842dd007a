package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * Request for swapping a job.
 *
 *
 */
public final class SwapJobRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-arg constructor until readExternal fills it.
     */
    private ExecFlowID m_execFlowID;

    /**
     * Milliseconds; no range check is applied here, so the value is passed on as given.
     */
    private long m_maxTimeToWaitMS;

    /** required for the {@link Externalizable} interface. */
    public SwapJobRequest() {
        // empty, for externalizable
    }

    /**
     * @param execID the execution id to swap.
     * @param maxTimeToWaitMS The maximal time to wait for the job to swap.
     * @param serverContext The server context
     */
    public SwapJobRequest(final ExecFlowID execID, final long maxTimeToWaitMS, final IServerContext serverContext) {
        super(serverContext);
        m_execFlowID = execID;
        m_maxTimeToWaitMS = maxTimeToWaitMS;
    }

    /**
     * @return the ID of the job to swap.
     */
    public ExecFlowID getExecFlowID() {
        return m_execFlowID;
    }

    /**
     * @return The maximum amount of time to wait for the job to be swapped (in milliseconds).
     */
    public long getMaxTimeToWaitMS() {
        return m_maxTimeToWaitMS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Fields are read in exactly the order writeExternal writes them, after the superclass
        // state. Changing one side alone misaligns the stream.
        m_execFlowID = (ExecFlowID)in.readObject();
        m_maxTimeToWaitMS = in.readLong();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(m_execFlowID);
        out.writeLong(m_maxTimeToWaitMS);
    }

}
