package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.ServerUtils;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * An executable flow item that was changed by the current user, before or during this session.
 *
 * e.g. via a save_as or an execute_workflow or reset via LOAD
 *
 */
public final class ExecFlowItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    /** The type for all items of this class. */
    public static final ServerItemType TYPE = ServerItemType.ExecFlow;

    private ExecFlowID m_id;

    private String m_name;

    private WorkflowState m_state;

    private Collection<NodeMsg> m_nodeMessages;

    private Collection<String> m_notificationEmails;

    private boolean m_isReport;

    /**
     * Not a constructor argument; only setOutDated and deserialization change it.
     */
    private boolean m_isOutDated = false;

    private boolean m_hasExecutionFinished;

    /**
     * @param id the workflow's exec flow id of this workflow.
     * @param perm the current user's permission associated with this workflow
     * @param workflowPath the workflow's path on the repository.
     * @param owner the uid of the user that saved the workflow.
     * @param state the current state of the workflow.
     * @param hasExecutionFinished If it has completed in some way (successfully or not)
     * @param nodeMessages the node messages associated with this workflow (in case of errors).
     * @param customName the custom name for this execution - this can be null.
     * @param isReport <code>true</code> indicates that this item is a report, otherwise an analzye job
     * @param notificationMails the addresses for email notification
     */
    public ExecFlowItem(final ExecFlowID id, final Permission perm, final String workflowPath, final String owner,
        final WorkflowState state, final boolean hasExecutionFinished, final Collection<NodeMsg> nodeMessages,
        final String customName,
        final boolean isReport, final Collection<String> notificationMails) {
        // The exec query is appended after '?', matching the '?' that getParentSeparator returns.
        super(workflowPath + "?" + QueryUtils.getExecQueryFromID(id), owner, perm);
        m_id = id;
        m_name = customName;
        // Only the mapped state is kept; the raw server state is not stored.
        m_state = mapState(state);
        m_hasExecutionFinished = hasExecutionFinished;
        // Copied, so later changes to the caller's collection do not reach this item. A null
        // collection throws here.
        m_nodeMessages = new ArrayList<NodeMsg>(nodeMessages);
        m_isReport = isReport;
        // Null or empty mails become an empty immutable set, so the getter never returns null.
        if (notificationMails == null || notificationMails.isEmpty()) {
            m_notificationEmails = Collections.emptySet();
        } else {
            m_notificationEmails = new ArrayList<String>(notificationMails);
        }
    }

    /** During execution, the server can internally reset states. Particularly, there are three
     * states that are internally reset by the server and the user might also observe a transition from EXECUTING to
     * that state. These only last for a very short duration, but we want to sync the client state to the server,
     * hence these mappings:
     * EXECUTION_FINISHED ==> EXECUTED
     * EXECUTION_CANCELLED ==> IDLE
     * LOADING ==> UNDEFINED
     *
     * These states are also covered:
     * EXECUTION_FAILED ==> CONFIGURED,
     * INTERACTION_REQUIRED ==> CONFIGURED,
     * EXECUTION_FAILED_WITH_CONTENT ==> CONFIGURED
     * NOT_EXECUTABLE ==> IDLE
     *
     */
    private static WorkflowState mapState(final WorkflowState state) {
        // A null state makes the switch throw NullPointerException. Any state not listed passes
        // through unchanged.
        final WorkflowState mappedState;
        switch (state) {
        case EXECUTION_FAILED:
        case INTERACTION_REQUIRED:
        case EXECUTION_FAILED_WITH_CONTENT:
            mappedState = WorkflowState.CONFIGURED;
            break;
        case EXECUTION_CANCELLED:
        case NOT_EXECUTABLE:
            mappedState = WorkflowState.IDLE;
            break;
        case EXECUTION_FINISHED:
            mappedState = WorkflowState.EXECUTED;
            break;
        case LOADING:
            mappedState = WorkflowState.UNDEFINED;
            break;
        default:
            mappedState = state;
            break;
        }
        return mappedState;
    }

    /**
     * @return the isReport <code>true</code> indicates that this item is a report, otherwise an analzye job
     */
    public boolean isReport() {
        return m_isReport;
    }

    /**
     * @return the node messages associated with this repository item.
     */
    public Collection<NodeMsg> getNodeMessages() {
        // Read-only view; callers cannot change the stored messages.
        return Collections.unmodifiableCollection(m_nodeMessages);
    }

    /**
     * @return the mail addresses to be notified once the workflow has finished execution.
     */
    public Collection<String> getNotificationMails() {
        return Collections.unmodifiableCollection(m_notificationEmails);
    }

    /**
     * @return the (mapped) state of the associated workflow.
     */
    public WorkflowState getState() {
        return m_state;
    }

    /**
     * @return If the execution has finished (successfully or on error)
     */
    public boolean hasExecutionFinished() {
        return m_hasExecutionFinished;
    }

    /**
     * @return the name under which this workflow was saved, i.e., just the custom name. In case of a custom static
     * name "defined/the/path/myName", the name is just "myName".
     *
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * @return the id of this workflow.
     */
    public ExecFlowID getId() {
        return m_id;
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode use only the exec flow id, so two snapshots of the same job in
        // different states are equal. Use isIdentical to compare content.
        if (!(o instanceof ExecFlowItem)) {
            return false;
        }
        return ((ExecFlowItem)o).getId().equals(getId());
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentical(final ServerItem item) {
        if (item instanceof ExecFlowItem) {
            ExecFlowItem efi = (ExecFlowItem)item;
            boolean identical = super.isIdentical(item);
            // Unlike equals, this compares every field, including the outdated flag and both
            // collections.
            identical &= m_id.equals(efi.m_id);
            identical &= Objects.equals(getName(), item.getName());
            identical &= m_state.equals(efi.m_state);
            identical &= m_hasExecutionFinished == efi.m_hasExecutionFinished;
            identical &= m_isOutDated == efi.m_isOutDated;
            identical &= m_isReport == efi.m_isReport;
            identical &= m_nodeMessages.equals(efi.m_nodeMessages);
            identical &= m_notificationEmails.equals(efi.m_notificationEmails);
            return identical;
        } else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected char getParentSeparator() {
        return '?';
    }

    /** Reconstructs and returns the parent path of this item. This method is just a convenience
     * and throws a NPE if {@link #getPath()} returns null.
     * @return The parent container.
     */
    public String getParentContainerPath() {
        return removeLastSegment(getParentPath());
    }

    /**
     *
     * @return <code>true</code>, if the item is not consistent with its configuration. That is, if a new configuration
     *         was saved but the execution has not finished yet, e.g. the job is queued.
     */
    public boolean isOutDated() {
        return m_isOutDated;
    }

    /**
     *
     * Old Executing flows can become outdated if a new configuration to run is saved.
     *
     * @param isOutDated <code>true</code>, if the item is not consistent with its configuration.
     */
    public void setOutDated(final boolean isOutDated) {
        m_isOutDated = isOutDated;
    }

    /** required for the {@link Externalizable} interface. */
    public ExecFlowItem() {
        // empty, for externalizable
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version) throws IOException,
        ClassNotFoundException {
        // The order must match writeExternalOverwrite exactly. Fields added later are gated by the
        // stream version, so older streams still read.
        m_id = (ExecFlowID)in.readObject();
        m_name = ServerUtils.readStringCheckNull(in);
        m_state = (WorkflowState)in.readObject();
        m_nodeMessages = (Collection<NodeMsg>)in.readObject();
        m_isReport = in.readBoolean();

        // The slot is still present in the stream, so it is read and dropped to keep the following
        // fields aligned.
        in.readBoolean(); // hasReportDirectives - ignored

        // Streams below this version carry no mail field, and the list stays empty.
        if (version >= 20120725) {
            String notiMails = ServerUtils.readStringCheckNull(in);
            if (notiMails == null || notiMails.isEmpty()) {
                m_notificationEmails = Collections.emptySet();
            } else {
                // Splits the comma-joined string back into a list.
                m_notificationEmails = Arrays.asList(notiMails.split(",\\s*"));
            }
        } else {
            m_notificationEmails = Collections.<String>emptySet();
        }

        if (version >= 20130409) {
            m_isOutDated = in.readBoolean();
        } else {
            // Older streams default to not outdated and, below, to not finished.
            m_isOutDated = false;
        }

        if (version >= 20170829) {
            m_hasExecutionFinished = in.readBoolean();
        } else {
            m_hasExecutionFinished = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out) throws IOException {
        out.writeObject(m_id);
        ServerUtils.writeStringCheckNull(out, m_name);
        out.writeObject(m_state);
        out.writeObject(m_nodeMessages);
        out.writeBoolean(m_isReport);
        // Always false; it is written only so readers find the boolean where the layout expects
        // it.
        out.writeBoolean(false); // hasReportDirectives - not used anymore
        if (m_notificationEmails == null || m_notificationEmails.isEmpty()) {
            ServerUtils.writeStringCheckNull(out, null);
        } else {
            // Arrays.toString wraps the values in brackets, e.g. [a, b]. Stripping the first and
            // last character leaves "a, b".
            String arrayStr = Arrays.toString(m_notificationEmails.toArray(new String[m_notificationEmails.size()]));
            String substring = arrayStr.substring(1, arrayStr.length() - 1);
            ServerUtils.writeStringCheckNull(out, substring);
        }
        // The version-gated fields are always written, newest last, matching the reader's
        // highest-version branches.
        out.writeBoolean(m_isOutDated);
        out.writeBoolean(m_hasExecutionFinished);
    }
}
