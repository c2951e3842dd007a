package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Interface to a flow item on a KNIME server.
 *
 *
 */
public final class WorkflowItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    /** Static type info. */
    public static final ServerItemType TYPE = ServerItemType.Workflow;

    /** The last piece of path of this item. */
    private String m_name;
    /** State of the workflow. */
    private WorkflowState m_state;

    /** Whether this workflow is a report. */
    private boolean m_isReport;

    /** The default constructor.
     * @param workflowPath The items path, e.g. &quot;Personal/KNIME/flow1&quot;
     * @param owner Object owner, not null.
     * @param perm Associated permission.
     * @param isReport Is it a report?
     */
    public WorkflowItem(final String workflowPath, final String owner,
            final Permission perm, final boolean isReport) {
        // The workflow state defaults to UNDEFINED.
        this(workflowPath, owner, perm, WorkflowState.UNDEFINED, isReport);
    }

    /** Constructor for subclasses allowing defined workflow states.
     * @param workflowPath The items path, e.g. &quot;Personal/KNIME/flow1&quot;
     * @param owner Object owner, not null.
     * @param perm Associated permission.
     * @param state Job server item state, not null.
     * @param isReport Is it a report?
     */
    protected WorkflowItem(final String workflowPath, final String owner,
            final Permission perm, final WorkflowState state,
            final boolean isReport) {
        super(workflowPath, owner, perm);
        m_name = getLastSegment(workflowPath);
        // The state must be non-null, since isIdentical calls m_state.equals.
        m_state = state;
        m_isReport = isReport;
    }

    /** Is this job a workflow report, a &quot;workflow&quot; that is used to drive the
     * generation of a report?
     * @return Whether it is or not.
     */
    public boolean isReport() {
        return m_isReport;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Returns the state of this workflow, {@link WorkflowState#UNDEFINED} if
     * none was given on creation.
     *
     * @return the workflow state
     */
    public WorkflowState getState() {
        return m_state;
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentical(final ServerItem item2) {
        if (item2 instanceof WorkflowItem) {
            // The cast is safe after the instanceof check and gives access to the private fields.
            WorkflowItem fi2= (WorkflowItem)item2;
            boolean identical = super.isIdentical(item2);
            // Name, report flag and state are all compared on top of path, owner, type and
            // permissions.
            identical &= m_name.equalsIgnoreCase(fi2.m_name);
            identical &= m_isReport == fi2.m_isReport;
            identical &= m_state.equals(fi2.m_state);
            return identical;
        }
        return false;
    }

    /** No-args constructor required by {@link java.io.Externalizable}. */
    public WorkflowItem() {
    }

    /** {@inheritDoc} */
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version)
        throws IOException, ClassNotFoundException {
        m_name = in.readUTF();
        // The read order must match writeExternalOverwrite: name, state, report flag.
        m_state = (WorkflowState)in.readObject();
        m_isReport = in.readBoolean();
    }

    /** {@inheritDoc} */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out)
        throws IOException {
        out.writeUTF(m_name);
        // The state is written as an object, so WorkflowState must be serializable.
        out.writeObject(m_state);
        out.writeBoolean(m_isReport);
    }

}
