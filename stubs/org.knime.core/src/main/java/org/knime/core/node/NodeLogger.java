/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.node.NodeLogger):
 * only the members this project calls, logging through java.util.logging.
 */
package org.knime.core.node;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger for a class, writing to {@link java.util.logging}.
 */
public final class NodeLogger {

    private final Logger m_logger;

    private NodeLogger(final String name) {
        m_logger = Logger.getLogger(name);
    }

    /**
     * @param c the class that logs
     * @return a logger named after the class
     */
    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(c.getName());
    }

    /** @param o the message */
    public void debug(final Object o) {
        log(Level.FINE, o, null);
    }

    /** @param o the message @param t the cause */
    public void debug(final Object o, final Throwable t) {
        log(Level.FINE, o, t);
    }

    /** @param format a {@link String#format} pattern @param args its arguments */
    public void debugWithFormat(final String format, final Object... args) {
        log(Level.FINE, String.format(format, args), null);
    }

    /** @param o the message */
    public void info(final Object o) {
        log(Level.INFO, o, null);
    }

    /** @param o the message @param t the cause */
    public void info(final Object o, final Throwable t) {
        log(Level.INFO, o, t);
    }

    /** @param o the message */
    public void warn(final Object o) {
        log(Level.WARNING, o, null);
    }

    /** @param o the message @param t the cause */
    public void warn(final Object o, final Throwable t) {
        log(Level.WARNING, o, t);
    }

    /** @param format a {@link String#format} pattern @param args its arguments */
    public void warnWithFormat(final String format, final Object... args) {
        log(Level.WARNING, String.format(format, args), null);
    }

    /** @param o the message */
    public void error(final Object o) {
        log(Level.SEVERE, o, null);
    }

    /** @param o the message @param t the cause */
    public void error(final Object o, final Throwable t) {
        log(Level.SEVERE, o, t);
    }

    /** @param o a message about a coding problem */
    public void coding(final Object o) {
        log(Level.SEVERE, o, null);
    }

    /** @param o a message about a coding problem @param t the cause */
    public void coding(final Object o, final Throwable t) {
        log(Level.SEVERE, o, t);
    }

    private void log(final Level level, final Object o, final Throwable t) {
        m_logger.log(level, String.valueOf(o), t);
    }
}
