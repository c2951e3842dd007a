/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.node.CanceledExecutionException):
 * only the members this project calls.
 */
package org.knime.core.node;

/**
 * Thrown when an execution is cancelled.
 */
public class CanceledExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public CanceledExecutionException(final String message) {
        super(message);
    }
}
