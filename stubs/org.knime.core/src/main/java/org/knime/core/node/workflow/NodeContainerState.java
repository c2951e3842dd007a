/*
 * Stand-in for the desktop analytics platform's node state
 * (org.knime.core.node.workflow.NodeContainerState): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * The state of a node or workflow.
 */
public enum NodeContainerState {
    /** not runnable */
    IDLE,
    /** ready to run */
    CONFIGURED,
    /** running */
    EXECUTING,
    /** run */
    EXECUTED;

    /** @return whether it is idle */
    public boolean isIdle() {
        return this == IDLE;
    }

    /** @return whether it is configured */
    public boolean isConfigured() {
        return this == CONFIGURED;
    }

    /** @return whether it waits in a queue to run; the stand-in engine has no queue */
    public boolean isWaitingToBeExecuted() {
        return false;
    }

    /** @return whether it is running */
    public boolean isExecutionInProgress() {
        return this == EXECUTING;
    }

    /** @return whether it is executed */
    public boolean isExecuted() {
        return this == EXECUTED;
    }
}
