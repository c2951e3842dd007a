package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;

import org.apache.cxf.jaxrs.client.Client;
import org.knime.core.util.auth.Authenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Base class of all REST session implementations.
 */
public interface RestAuthenticator extends Authenticator {

    /**
     * Sets a user name to identify the user that wants to authenticate. This must be done before the first login and
     * can then be omitted until logout is called.
     *
     * @param user the user name
     */
    void setUser(String user);

    /**
     * @return the user name that identifies the user that wants to authenticate.
     */
    String getUser();

    /**
     * @return true if admin rights are available after authentication, false otherwise. Should return false if
     *         called before any login is performed.
     */
    boolean isAdmin();

    /**
     * Returns the address of the server.
     *
     * @return the address
     */
    String getServerAddress();

    /**
     * Returns the REST part of the server address, i.e. the path to the REST API.
     *
     * @return the path to the REST API
     */
    String getRestPath();

    /**
     * @return information about the associated server
     */
    ServerInformation getServerInformation();

    /**
     * Logs out and deletes session user data.
     */
    void logout();

    /**
     * @return the REST address we are currently connected to.
     */
    String getRestAddress();

    /**
     * @return true if a user is authenticated, false otherwise.
     */
    boolean isAuthenticated();

    /**
     * Adds all the necessary data to <code>client</code> in order to be able to access the REST resources associated
     * with this {@link RestAuthenticator}.
     *
     * @param client the client to be authorized
     * @throws CouldNotAuthorizeException thrown when either the client could not be authenticated or the
     *             authentication couldn't be added
     */
    void authorizeClient(Client client) throws CouldNotAuthorizeException;

    /**
     * Returns the certificate based client type (i.e. including the 'X-KNIME-Client-Type' header prefix)
     * for the URI given by path.
     *
     * @param path of url used to get the certificate
     * @return the client certificate type and header prefix
     */
    String getClientTypeHeader(final String path);
}
