/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.LicenseException): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * Thrown when no valid licence is available.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public LicenseException(final String message) {
        super(message);
    }
}
