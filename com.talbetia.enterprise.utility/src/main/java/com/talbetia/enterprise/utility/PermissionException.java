package com.talbetia.enterprise.utility;

/**
 * Thrown when the user lacks the rights for the requested operation.
 */
public class PermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public PermissionException(final String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public PermissionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
