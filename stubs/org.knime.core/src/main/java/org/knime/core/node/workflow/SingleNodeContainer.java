/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.SingleNodeContainer): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.time.Instant;

import org.knime.core.node.NodeModel;

/**
 * A node of a workflow: its model, state and message, when its last run started and ended, and the folder it is
 * stored in.
 */
public class SingleNodeContainer extends NodeContainer {

    private final NodeModel m_model;

    private final String m_folder;

    private volatile NodeContainerState m_state = NodeContainerState.CONFIGURED;

    private volatile NodeMessage m_message = NodeMessage.NONE;

    /** When the last run of the node started and ended, null while it has not. */
    private volatile Instant m_started;

    private volatile Instant m_finished;

    SingleNodeContainer(final WorkflowManager parent, final NodeID id, final String name, final String folder,
        final NodeModel model) {
        super(parent, id, name);
        m_folder = folder;
        m_model = model;
    }

    /** @return the node model */
    public NodeModel getNodeModel() {
        return m_model;
    }

    /** @return the message */
    public NodeMessage getNodeMessage() {
        return m_message;
    }

    void setNodeMessage(final NodeMessage message) {
        m_message = message;
    }

    String getFolder() {
        return m_folder;
    }

    /** {@inheritDoc} */
    @Override
    public NodeContainerState getNodeContainerState() {
        return m_state;
    }

    void setState(final NodeContainerState state) {
        m_state = state;
    }

    Instant getStarted() {
        return m_started;
    }

    Instant getFinished() {
        return m_finished;
    }

    void setRunTimes(final Instant started, final Instant finished) {
        m_started = started;
        m_finished = finished;
    }
}
