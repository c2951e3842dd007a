/*
 * Asks the server for scheduling information about one workflow, identified by its path. The
 * constructor rejects a missing path. The path is externalized as a UTF string after the
 * superclass state. The no-argument constructor exists so readExternal can populate an empty
 * instance.
 */
package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * RQ containing the scheduled workflow path.
 */
public class SchedJobInfoRequest extends AbstractRequest {

    private static final long serialVersionUID = 107L;

    private String m_workflow;

    /**
     * public Ctor
     *
     * @param workflowPath
     *            the workflow path
     * @param serverContext
     *            context object
     */
    public SchedJobInfoRequest(final String workflowPath, final IServerContext serverContext) {
        super(serverContext);
        // Both null and empty paths are refused, so writeUTF always gets a non-empty value from a
        // constructed request.
        if (workflowPath == null || workflowPath.isEmpty()) {
            throw new IllegalArgumentException("WorkflowPath can't be null nor empty");
        }
        m_workflow = workflowPath;
    }

    /**
     * Returns the workflow path.
     *
     * @return the workflow path
     */
    public String getWorkflow() {
        return m_workflow;
    }

    /**
     * Dflt Ctor for externalization.
     */
    public SchedJobInfoRequest() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Must stay in step with writeExternal: superclass fields, then the path.
        m_workflow = in.readUTF();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_workflow);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For example, a path "a/b" yields "'ScheduleJobInfo of: a/b".
        return new StringBuilder("'ScheduleJobInfo of: ").append(m_workflow).toString();
    }
}
