/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.MasterLicense): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * A licence from which client licences are issued.
 */
public abstract class MasterLicense extends License {
}
