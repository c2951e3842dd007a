package com.talbetia.enterprise.utility;

/**
 * State of a workflow or job, as the executor reports it and the clients show it.
 */
public enum WorkflowState {
    /** State not known (e.g. not loaded). */
    UNDEFINED,
    /** Not all nodes are configured. */
    IDLE,
    /** All nodes configured, none executing. */
    CONFIGURED,
    /** At least one node is executing. */
    EXECUTING,
    /** All nodes executed. */
    EXECUTED,
    /** The workflow is being loaded. */
    LOADING,
    /** The workflow could not be loaded. */
    LOAD_ERROR,
    /** Execution failed. */
    EXECUTION_FAILED,
    /** Execution failed, but parts of the workflow hold results. */
    EXECUTION_FAILED_WITH_CONTENT,
    /** Execution stopped at a node that waits for user input. */
    INTERACTION_REQUIRED,
    /** Execution was cancelled. */
    EXECUTION_CANCELLED,
    /** The workflow cannot be executed. */
    NOT_EXECUTABLE,
    /** Execution finished. */
    EXECUTION_FINISHED;
}
