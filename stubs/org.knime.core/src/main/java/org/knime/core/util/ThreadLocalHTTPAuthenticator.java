/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.ThreadLocalHTTPAuthenticator): only the members this project calls. The platform asks the
 * user for HTTP credentials in a dialog unless the current thread suppresses it; the stand-in has no dialog and only
 * keeps that per-thread state.
 */
package org.knime.core.util;

/**
 * Suppresses the authentication pop-ups of HTTP connections made by the current thread.
 */
public final class ThreadLocalHTTPAuthenticator {

    private static final ThreadLocal<Boolean> SUPPRESSED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ThreadLocalHTTPAuthenticator() {
    }

    /**
     * Suppresses the pop-ups of the current thread until the returned object is closed.
     *
     * @return the object that ends the suppression
     */
    public static AuthenticationCloseable suppressAuthenticationPopups() {
        final boolean before = SUPPRESSED.get();
        SUPPRESSED.set(Boolean.TRUE);
        return () -> SUPPRESSED.set(before);
    }

    /**
     * Ends a suppression of authentication pop-ups.
     */
    public interface AuthenticationCloseable extends AutoCloseable {
        /** Restores the state before the suppression. */
        @Override
        void close();
    }
}
