package com.talbetia.enterprise.client.rest;

import org.apache.cxf.jaxrs.client.WebClient;

/**
 * REST authenticator based on access tokens.
 */
public interface RestTokenAuthenticator extends RestAuthenticator {

    /**
     * Checks the validity of the access token used by the given client
     * @param client the client to be checked
     * @return true, iff it isn't valid anymore.
     */
    boolean checkExpiredAccessToken(final WebClient client);
}
