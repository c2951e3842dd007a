/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.node.InvalidSettingsException):
 * only the members this project calls.
 */
package org.knime.core.node;

/**
 * Thrown when settings are missing or invalid.
 */
public class InvalidSettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public InvalidSettingsException(final String message) {
        super(message);
    }
}
