/*
 * Stands in for a user manager when none is registered: the AbstractAdminRESTService constructor
 * falls back to it when the service lookup throws NoSuchServiceException. Every operation throws
 * the same UnsupportedOperationException, so admin endpoints still get constructed and fail only
 * when they actually touch users or roles. The declared SQLException is never thrown here.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.admin.User;
import com.talbetia.enterprise.server.admin.UserManager;
import com.talbetia.enterprise.server.admin.UserRole;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

/**
 * Dummy user manager if none is provided.
 *
 */
class DummyUserManager implements UserManager {

    @Override
    public void addUser(final String name, final String password, final List<String> roles) throws SQLException {
        // UnsupportedOperationException is unchecked, so callers that catch only SQLException will
        // not catch it.
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public void deleteUser(final String name) throws SQLException {
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public Optional<User> getUser(final String name) throws SQLException {
        // Throws rather than returning an empty Optional, so a caller cannot mistake missing user
        // management for a missing user.
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public List<User> getUsers() throws SQLException {
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public List<User> getUsers(final String roleName) throws SQLException {
        // AbstractAdminRESTService.createUserRole calls this overload, so building any role
        // representation fails here.
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public void addRole(final String name) throws SQLException {
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public void deleteRole(final String name) throws SQLException {
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public Optional<UserRole> getRole(final String name) throws SQLException {
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

    /** {@inheritDoc} */
    @Override
    public List<UserRole> getRoles() throws SQLException {
        throw new UnsupportedOperationException("No user management available, please check your configuration");
    }

}
