package com.talbetia.enterprise.server.repository.util;

/**
 * Thrown when a repository path or item name is not valid.
 */
public class InvalidNameException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public InvalidNameException(final String message) {
        super(message);
    }
}
