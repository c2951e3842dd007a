package com.talbetia.enterprise.server.rest.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Client filter that signs every request in with HTTP BASIC authentication.
 */
public class BASICAuthenticator implements ClientRequestFilter {

    private final String m_authHeader;

    /**
     * @param username the user name
     * @param password the password
     */
    public BASICAuthenticator(final String username, final String password) {
        m_authHeader = "Basic " + Base64.getEncoder()
            .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filter(final ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, m_authHeader);
    }
}
