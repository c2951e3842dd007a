package com.talbetia.enterprise.utility;

/**
 * Thrown when a repository item is not of the type the operation needs.
 */
public class WrongTypeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public WrongTypeException(final String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public WrongTypeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
