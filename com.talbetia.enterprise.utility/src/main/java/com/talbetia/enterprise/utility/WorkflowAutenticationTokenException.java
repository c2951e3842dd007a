package com.talbetia.enterprise.utility;

/**
 * Thrown when a workflow authentication token cannot be created, found or changed.
 */
public class WorkflowAutenticationTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public WorkflowAutenticationTokenException(final String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public WorkflowAutenticationTokenException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
