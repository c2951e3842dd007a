package com.talbetia.enterprise.server.application;

import com.talbetia.enterprise.server.admin.JdbcUserManager;
import com.talbetia.enterprise.server.admin.User;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

/**
 * The container's realm over the server's users database: users sign in with the password stored there and have the
 * roles stored there.
 */
public class JdbcUserRealm extends RealmBase {

    private static final Logger LOGGER = Logger.getLogger(JdbcUserRealm.class.getName());

    private final JdbcUserManager m_users;

    /**
     * @param users the users database
     */
    public JdbcUserRealm(final JdbcUserManager users) {
        m_users = users;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Principal authenticate(final String username, final String credentials) {
        try {
            return m_users.authenticate(username, credentials).map(JdbcUserRealm::toPrincipal).orElse(null);
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "Users database failed: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPassword(final String username) {
        // passwords are checked by the users database
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Principal getPrincipal(final String username) {
        try {
            final Optional<User> user = m_users.getUser(username);
            return user.map(JdbcUserRealm::toPrincipal).orElse(null);
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "Users database failed: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * @param username a user's name
     * @return the user's principal, <code>null</code> if the user does not exist
     */
    Principal getUserPrincipal(final String username) {
        return getPrincipal(username);
    }

    private static Principal toPrincipal(final User user) {
        return new GenericPrincipal(user.getName(), null,
            user.getRoles().stream().map(r -> r.getName()).collect(Collectors.toList()));
    }
}
