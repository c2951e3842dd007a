/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.WorkflowExecutionMode): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * How a workflow is executed: all at once, or page by page as a wizard.
 */
public enum WorkflowExecutionMode {
    /** Executed as a whole. */
    REGULAR,
    /** Executed page by page, stopping at each wizard page. */
    WIZARD_EXECUTION;
}
