/*
 * Stand-in for the app server client's class of the same name (com.sun.appserv.security.ProgrammaticLogin): only the
 * members this project calls. It keeps the credentials that every remote bean call of this JVM then carries; the
 * server checks them on each call.
 */
package com.sun.appserv.security;

/**
 * Signs the client in to the app server, for all remote bean calls of this JVM.
 */
public class ProgrammaticLogin {

    private static volatile String[] credentials;

    /**
     * Keeps the credentials; they are checked by the server with the next call.
     *
     * @param user the user
     * @param password the password
     * @param realm the realm (the server has one)
     * @param errors whether failures are thrown (nothing fails here)
     * @return <code>true</code>
     */
    public Boolean login(final String user, final String password, final String realm, final boolean errors) {
        credentials = new String[]{user, password};
        return Boolean.TRUE;
    }

    /**
     * Forgets the credentials.
     *
     * @return <code>true</code>
     */
    public Boolean logout() {
        return logout(false);
    }

    /**
     * Forgets the credentials.
     *
     * @param errors whether failures are thrown (nothing fails here)
     * @return <code>true</code>
     */
    public Boolean logout(final boolean errors) {
        credentials = null;
        return Boolean.TRUE;
    }

    /**
     * @return the user and password that the calls carry, <code>null</code> when signed out
     */
    public static String[] getCredentials() {
        return credentials;
    }
}
