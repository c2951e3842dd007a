/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.LicenseTypes): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

/**
 * Types of licences a master licence can issue. The stand-in knows no type, as it holds no master licence.
 */
public enum LicenseTypes {
    ;

    /**
     * @param name the name of a type
     * @return the type
     * @throws IllegalArgumentException if no type has that name
     */
    public static LicenseTypes fromName(final String name) {
        for (LicenseTypes t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown license type '" + name + "'.");
    }
}
