package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request containing data to schedule an execution.
 *
 */
public class ScheduleExecutionRequest extends AbstractRequest {

    private static final long serialVersionUID = 17L;

    private ExecutionInfo m_execInfo;

    /**
     * public Ctor
     *
     * @param schedInfo
     *            the job info which will be scheduled
     * @param serverContext
     *            context object
     */
    public ScheduleExecutionRequest(final ExecutionInfo schedInfo, final IServerContext serverContext) {
        super(serverContext);
        if (schedInfo == null) {
            throw new IllegalArgumentException("Scheduling info can't be null");
        }
        m_execInfo = schedInfo;
    }

    /**
     * Returns the execInfo object.
     *
     * @return the execInfo object
     */
    public ExecutionInfo getExecInfo() {
        return m_execInfo;
    }

    /**
     * Dflt Ctor for externalization.
     */
    public ScheduleExecutionRequest() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_execInfo = (ExecutionInfo)in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_execInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return new StringBuilder("'ScheduleJob: ").append(m_execInfo).toString();
    }
}
