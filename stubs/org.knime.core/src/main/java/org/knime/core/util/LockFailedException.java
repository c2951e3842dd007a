/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.LockFailedException): only the members this project calls.
 */
package org.knime.core.util;

/**
 * Thrown when a workflow folder cannot be locked.
 */
public class LockFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    /** @param message the reason */
    public LockFailedException(final String message) {
        super(message);
    }
}
