/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.auth.CouldNotAuthorizeException): only the members this project calls.
 */
package org.knime.core.util.auth;

/**
 * Thrown when a request cannot be signed in.
 */
public class CouldNotAuthorizeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    public CouldNotAuthorizeException(final String message) {
        super(message);
    }
}
