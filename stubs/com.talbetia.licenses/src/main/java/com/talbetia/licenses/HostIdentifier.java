/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.HostIdentifier): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * Identifies the host a licence is bound to.
 */
public interface HostIdentifier {
}
