package com.talbetia.enterprise.server.rest.client.auth;

/**
 * Thrown when the server answers with an internal error, which tells of a fault in its configuration.
 */
public class InvalidServerConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public InvalidServerConfigurationException(final String message) {
        super(message);
    }
}
