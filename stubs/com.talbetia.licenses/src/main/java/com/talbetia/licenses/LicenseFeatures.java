/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.LicenseFeatures): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * Features a licence can grant.
 */
public enum LicenseFeatures {
    /** running the server */
    Server,
    /** handing out core tokens to executors */
    CoreTokenServer
}
