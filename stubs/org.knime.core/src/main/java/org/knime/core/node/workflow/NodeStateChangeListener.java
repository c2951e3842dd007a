/*
 * Stand-in for the desktop analytics platform's interface of the same name
 * (org.knime.core.node.workflow.NodeStateChangeListener): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * Told of state changes of a workflow.
 */
public interface NodeStateChangeListener {

    /** @param state the event */
    void stateChanged(NodeStateEvent state);
}
