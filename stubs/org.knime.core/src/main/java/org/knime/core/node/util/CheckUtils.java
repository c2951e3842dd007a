/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.node.util.CheckUtils): only
 * the members this project calls.
 */
package org.knime.core.node.util;

/**
 * Checks of arguments and states, with messages that are formatted when values are given.
 */
public final class CheckUtils {

    private CheckUtils() {
    }

    /**
     * @param condition what must hold
     * @param message the message, a format when values follow
     * @param values the values of the format
     * @throws IllegalArgumentException if it does not hold
     */
    public static void checkArgument(final boolean condition, final String message, final Object... values) {
        if (!condition) {
            throw new IllegalArgumentException(format(message, values));
        }
    }

    /**
     * @param <T> its type
     * @param value a value
     * @param message the message
     * @return the value
     * @throws IllegalArgumentException if it is <code>null</code>
     */
    public static <T> T checkArgumentNotNull(final T value, final String message) {
        checkArgument(value != null, message);
        return value;
    }

    /**
     * @param condition what must hold
     * @param message the message, a format when values follow
     * @param values the values of the format
     * @throws IllegalStateException if it does not hold
     */
    public static void checkState(final boolean condition, final String message, final Object... values) {
        if (!condition) {
            throw new IllegalStateException(format(message, values));
        }
    }

    private static String format(final String message, final Object... values) {
        return values.length == 0 ? message : String.format(message, values);
    }
}
