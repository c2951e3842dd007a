/*
 * Answers identity and group questions from a single servlet request and supplies the JWT builder
 * stored in that request with a random salt claim. A null request or one without a principal is
 * treated as an unauthenticated guest that belongs to no group.
 */
package com.talbetia.enterprise.server.rest.impl;

import com.talbetia.enterprise.server.application.AbstractUserRightsManager;

import io.jsonwebtoken.JwtBuilder;

import javax.servlet.http.HttpServletRequest;

public class ServletUserRightsManager extends AbstractUserRightsManager {
    /** Current http servlet request. */
    private final HttpServletRequest m_request;

    /**
     * Creates a user rights manager for the specified request.
     * @param request the request for which to create the user rights manager
     */
    public ServletUserRightsManager(final HttpServletRequest request) {
        m_request = request;
    }

    /** {@inheritDoc} */
    @Override
    public String getUsername() {
        // The name comes only from the principal; without one the fixed guest string is returned.
        if ((m_request != null) && (m_request.getUserPrincipal() != null)) {
            return m_request.getUserPrincipal().getName();
        }

        return "<unauthenticated guest>";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isUserInGroup(final String groupName) {
        // Roles are checked only for an authenticated request, so any group name yields false
        // otherwise.
        if ((m_request != null) && (m_request.getUserPrincipal() != null)) {
            return m_request.isUserInRole(groupName);
        }

        return false;
    }

    @Override
    public JwtBuilder getAuthTokenBuilder() {
        final JwtBuilder jwtBuilder = (JwtBuilder)m_request.getAttribute("com.talbetia.enterprise.server.JWTBuilder");
        if (jwtBuilder == null) {
            throw new IllegalStateException(
                "No JWT builder found in request; maybe the KNIME authentication module is outdated"
                    + " or not configured correctly?");
        }
        // The salt is the hex form of a random int, for example -1 becomes ffffffff, so tokens
        // built with otherwise identical claims still differ.
        return jwtBuilder.claim("salt", Integer.toHexString(m_random.nextInt()));
    }

}
