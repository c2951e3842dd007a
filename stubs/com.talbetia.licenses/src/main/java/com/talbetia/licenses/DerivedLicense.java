/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.DerivedLicense): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * A licence issued from a master licence to one client.
 */
public abstract class DerivedLicense extends License {

    /** @return the id of the client installation the licence was issued to */
    public abstract String getKnimeId();
}
