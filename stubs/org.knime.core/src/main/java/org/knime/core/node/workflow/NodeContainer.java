/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.NodeContainer): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * A node or a workflow in a workflow.
 */
public abstract class NodeContainer {

    private final NodeID m_id;

    private final String m_name;

    private final WorkflowManager m_parent;

    NodeContainer(final WorkflowManager parent, final NodeID id, final String name) {
        m_parent = parent;
        m_id = id;
        m_name = name;
    }

    /** @return the id */
    public NodeID getID() {
        return m_id;
    }

    /** @return the name */
    public String getName() {
        return m_name;
    }

    /** @return the name followed by the id, e.g. "Container Input 0:1:2" */
    public String getNameWithID() {
        return m_name + " " + m_id;
    }

    /** @return the workflow holding it, null for the root */
    public WorkflowManager getParent() {
        return m_parent;
    }

    /** @return its state */
    public abstract NodeContainerState getNodeContainerState();
}
