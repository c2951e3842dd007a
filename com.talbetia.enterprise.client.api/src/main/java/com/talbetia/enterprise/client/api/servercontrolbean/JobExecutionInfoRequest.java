package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request containing a ExecFlowID for which JobExecution information are needed.
 */
public final class JobExecutionInfoRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    private ExecFlowID m_execFlowID;

    /**
     * Dflt Ctor for externalization.
     */
    public JobExecutionInfoRequest() {
        super();
    }

    /**
     * public Ctor
     *
     * @param execFlowID
     *            job execution ID
     * @param serverContext
     *            context Object
     */
    public JobExecutionInfoRequest(final ExecFlowID execFlowID, final IServerContext serverContext) {
        super(serverContext);
        if (execFlowID == null) {
            throw new IllegalArgumentException("Null not allowed");
        }
        m_execFlowID = execFlowID;

    }

    /**
     * Returns the execFlowID.
     *
     * @return the execFlowID
     */
    public ExecFlowID getExecFlowID() {
        return m_execFlowID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_execFlowID = (ExecFlowID)in.readObject();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_execFlowID);
    }

}
