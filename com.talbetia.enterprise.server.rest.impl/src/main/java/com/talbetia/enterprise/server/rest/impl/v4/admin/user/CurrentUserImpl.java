package com.talbetia.enterprise.server.rest.impl.v4.admin.user;

import com.talbetia.enterprise.server.admin.User;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.user.CurrentUser;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.SingleUser;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.Response;

/**
 * Implementation of the REST-services of the currently logged-in user
 *
 */
public class CurrentUserImpl extends AbstractAdminRESTService implements CurrentUser {

    /**
     * Returns information about the currently logged-in user
     *
     * @return the logged-in user information
     * @throws IllegalRequestException - if the request does not adhere to all the constraints (e.g., the URL contains
     * illegal characters).
     * @throws PermissionException - if the user does not have the permissions to access this resource
     * @throws SQLException - if a problem with the database occurred
     */
    @Override
    public Response getUserAsMason() throws IllegalRequestException, PermissionException, SQLException {
        // The name comes from the authenticated request. If that name has no entry in the user
        // database, the result is a missing resource rather than a permission error.
        final String name = m_userRightsManager.getUsername();
        final Optional<User> user = m_userManager.getUser(name);
        if (!user.isPresent()) {
            throw new NoSuchElementException("User '" + name + "' does not exist");
        } else {
            // The PUT control's template holds only a password, which tells clients that a
            // password change is the only edit this resource accepts.
            final SingleUser.SingleUserBuilder builder =
                    SingleUser.builder(name).roles(user.get().getRoles().stream().map(role -> role.getName()).collect(
                        Collectors.toList())).addControl(Control
                                    .builder(KnimeRelations.USER, m_uriInfo.getBaseUriBuilder().path(CurrentUser.class)
                                            .build()).template(SingleUser.builder(null).password("new_password").build())
                                    .encoding(Control.Encoding.Json).title("Change password").method(HttpMethod.PUT).build())
                            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
                            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);
            return createResponse(builder.build());
        }
    }

    /**
     * Update user information
     *
     * @param user the user with modified information
     * @return Status.OK for succesful update
     * @throws SQLException if updating the user fails
     **/
    @Override
    public Response updateUser(final SingleUser user) throws SQLException {
        final String name = m_userRightsManager.getUsername();
        // The name may be left out (null), or it must equal the logged-in name. Any non-empty role
        // list is rejected.
        if (user.getName() != null && !name.equals(user.getName())) {
            throw new IllegalArgumentException("Name of the currently logged-in user cannot be changed.");
        }
        if (!user.getRoles().isEmpty()) {
            throw new IllegalArgumentException("Roles of the currently logged-in user cannot be changed.");
        }
        // The stored roles are read back and handed to addUser, so a password change keeps the
        // user's roles. A missing user here is a server-side inconsistency, because the caller is
        // authenticated under this name.
        final List<String> roles =
                m_userManager.getUser(name).orElseThrow(() -> new IllegalStateException("User not found in user database"))
                        .getRoles().stream().map(role -> role.getName()).collect(Collectors.toList());
        // addUser writes back the existing user with the new password.
        m_userManager.addUser(name, user.getPassword(), roles);
        return Response.ok().build();
    }

}
