/*
 * Stand-in for the desktop analytics platform's interface of the same name (org.knime.core.util.auth.Authenticator):
 * only the members this project calls.
 */
package org.knime.core.util.auth;

import java.net.URLConnection;

/**
 * Signs requests to a server in.
 */
public interface Authenticator {

    /**
     * @return the value of an HTTP <code>Authorization</code> header
     * @throws CouldNotAuthorizeException if no authorization can be had
     */
    String getAuthorization() throws CouldNotAuthorizeException;

    /**
     * Adds what signs the connection in to it.
     *
     * @param connection a connection that is not yet connected
     * @throws CouldNotAuthorizeException if no authorization can be had
     */
    void authorizeClient(URLConnection connection) throws CouldNotAuthorizeException;
}
