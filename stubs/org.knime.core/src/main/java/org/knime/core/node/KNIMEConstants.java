/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.KNIMEConstants): only the members this project calls.
 */
package org.knime.core.node;

/**
 * Constants of the platform.
 */
public final class KNIMEConstants {

    /** The version of this engine stand-in. */
    public static final String VERSION = "1.0.0";

    private KNIMEConstants() {
    }
}
