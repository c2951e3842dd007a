/*
 * Serves one user addressed by name: reading, deleting and updating it. Reading and deleting
 * require checkUserRights. Updating instead branches on isAdmin, so a non-admin can still change
 * their own password. Each update goes through the user manager's addUser for a name that already
 * exists.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.users;

import com.talbetia.enterprise.server.rest.api.v4.admin.users.User;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.SingleUser;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * Implementation of the particular user REST-service
 *
 */
public class UserImpl extends AbstractAdminRESTService implements User {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getUserAsMason(final String name)
            throws IllegalRequestException, PermissionException, SQLException {
        // Rights are checked before the lookup, so a caller without rights learns nothing about
        // whether the name exists.
        checkUserRights();
        final Optional<com.talbetia.enterprise.server.admin.User> user = m_userManager.getUser(name);
        if (!user.isPresent()) {
            throw new NoSuchElementException("User '" + name + "' does not exist");
        } else {
            // build and return user
            return createResponse(
                    createUser(name, user.get().getRoles().stream().map(role -> role.getName()).collect(Collectors.toList())));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response deleteUser(final String name)
            throws PermissionException, IllegalRequestException, SQLException {
        checkUserRights();
        // The path name is compared with the caller's own name, so a caller cannot remove the
        // account the request runs under.
        if (name.equals(m_userRightsManager.getUsername())) {
            throw new IllegalArgumentException("User can't delete himself.");
        }
        m_userManager.deleteUser(name);
        return Response.ok().build();
    }

    /**
     * Admins may set password and roles of any existing user. A non-admin may change only their
     * own password, with name and roles left out. Every other case ends at the final
     * PermissionException.
     */
    @Override
    public Response updateUser(final String name, final SingleUser user) throws IllegalRequestException, SQLException,
            PermissionException {
        if (m_userRightsManager.isAdmin()) {
            // admin user can do everything
            if (!m_userManager.getUser(name).isPresent()) {
                throw new NoSuchElementException("User '" + name + "' does not exist");
            } else {
                // A null name in the body means the path name is used; only a different non-null
                // name is rejected.
                if (user.getName() != null && !name.equals(user.getName())) {
                    throw new IllegalArgumentException("Name of the user cannot be changed.");
                }
                // The password and roles from the body are both handed to addUser for this name.
                m_userManager.addUser(name, user.getPassword(), user.getRoles());
                return Response.ok().build();
            }
        } else {
            // non-admin users may only change their own password
            if (name.equals(m_userRightsManager.getUsername())) {
                // In the non-admin branch the same name rule fails with PermissionException rather
                // than IllegalArgumentException.
                if (user.getName() != null && !name.equals(user.getName())) {
                    throw new PermissionException("Name of the user cannot be changed.");
                }
                // Any role in the body is refused, so a non-admin must send an empty role list.
                if (!user.getRoles().isEmpty()) {
                    throw new PermissionException("No permission to change the roles.");
                }
                // Roles are passed as null here, unlike the admin branch, so what happens to the
                // stored roles is decided by addUser.
                m_userManager.addUser(name, user.getPassword(), null);
                return Response.ok().build();
            }
        }
        // Reached only when a non-admin targets another user's name.
        throw new PermissionException("Not allowed.");
    }

}
