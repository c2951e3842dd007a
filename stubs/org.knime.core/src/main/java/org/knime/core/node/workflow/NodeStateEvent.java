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

    /** @param source the workflow */
    public NodeStateEvent(final NodeID source) {
        m_source = source;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "State change of " + m_source;
    }
}
