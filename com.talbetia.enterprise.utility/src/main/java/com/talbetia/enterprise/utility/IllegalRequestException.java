package com.talbetia.enterprise.utility;

/**
 * Thrown when a request is not valid, e.g. malformed parameters or content.
 */
public class IllegalRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public IllegalRequestException(final String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public IllegalRequestException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
