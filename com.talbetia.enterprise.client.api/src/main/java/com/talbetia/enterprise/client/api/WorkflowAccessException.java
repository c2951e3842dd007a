package com.talbetia.enterprise.client.api;

/**
 * Exceptions in Client Server communication for workflow access
 *
 */
public class WorkflowAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes an exception with a message.
     *
     * @param msg the error message
     */
    public WorkflowAccessException(final String msg) {
        // Takes a message only; no constructor here accepts a cause.
        super(msg);
    }
}
