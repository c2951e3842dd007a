/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.util.StringFormat): only the members this project calls.
 */
package org.knime.core.node.util;

/**
 * Formats values for log messages.
 */
public final class StringFormat {

    private StringFormat() {
    }

    /**
     * @param millis a duration in milliseconds
     * @return the duration as e.g. "1h 2m 3s" or "250ms"
     */
    public static String formatElapsedTime(final long millis) {
        if (millis < 1000) {
            return millis + "ms";
        }
        final long s = millis / 1000;
        final StringBuilder b = new StringBuilder();
        if (s >= 3600) {
            b.append(s / 3600).append("h ");
        }
        if (s >= 60) {
            b.append(s / 60 % 60).append("m ");
        }
        return b.append(s % 60).append('s').toString();
    }
}
