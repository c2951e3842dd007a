/*
 * Adapts the principal a remote bean call was authenticated as to the server's user-rights
 * interface. The user name is the principal's name, group membership comes from its realm roles,
 * and auth tokens are built for that name.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.server.application.AbstractUserRightsManager;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.ServerAuthenticator;

import java.security.Key;
import java.security.Principal;

import io.jsonwebtoken.JwtBuilder;

import org.apache.catalina.realm.GenericPrincipal;

/**
 * The rights of the user a remote bean call runs as.
 */
class CallerUserRightsManager extends AbstractUserRightsManager {

    /**
     * The caller, fixed at construction; every answer of this manager is derived from it.
     */
    private final Principal m_user;

    /**
     * @param user the caller, a principal of the server's realm
     */
    CallerUserRightsManager(final Principal user) {
        m_user = user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUsername() {
        return m_user.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserInGroup(final String groupName) {
        // Only a realm GenericPrincipal carries roles, so any other principal, or null, is in no
        // group.
        return (m_user instanceof GenericPrincipal) && ((GenericPrincipal)m_user).hasRole(groupName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JwtBuilder getAuthTokenBuilder() {
        // The token is signed with the application's Key service for the caller's name and gets a
        // salt claim: a random int from the inherited generator written in hex, e.g. 255 gives
        // "ff" and -1 gives "ffffffff".
        return ServerAuthenticator.tokenBuilder(getUsername(), ApplicationContext.getDefault().getService(Key.class))
            .claim("salt", Integer.toHexString(m_random.nextInt()));
    }
}
