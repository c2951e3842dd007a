package com.talbetia.enterprise.client.api;

/**
 * Thrown when an operation on the server's repository fails, e.g. because an item does not exist or cannot be
 * changed.
 */
public class RepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public RepositoryException(final String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public RepositoryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
