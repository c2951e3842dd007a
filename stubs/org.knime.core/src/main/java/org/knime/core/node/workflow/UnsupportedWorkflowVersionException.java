/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.UnsupportedWorkflowVersionException): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * Thrown when a workflow is of a newer version than the engine and is not to be tried.
 */
public class UnsupportedWorkflowVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    /** @param message the reason */
    public UnsupportedWorkflowVersionException(final String message) {
        super(message);
    }
}
