/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.NodeStateEvent): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * A state change of a workflow.
 */
public class NodeStateEvent {

    private final NodeID m_source;

    private final NodeContainerState m_state;

    /** @param source the workflow @param state its new state */
    public NodeStateEvent(final NodeID source, final NodeContainerState state) {
        m_source = source;
        m_state = state;
    }

    /** @return the workflow */
    public NodeID getSource() {
        return m_source;
    }

    /** @return its new state */
    public NodeContainerState getState() {
        return m_state;
    }
}
