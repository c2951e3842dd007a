/*
 * Serves the collection of users: listing all of them and creating a new one. Both methods call
 * checkUserRights from the admin base class before reading or writing through the user manager.
 * The listing reduces each stored user to its name and role names via createUser. It then adds a
 * POST create control, whose JSON template comes from createUserTemplate, and a self control.
 * Creation validates the body and answers with a Created response whose Location points at the
 * single-user resource.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.users;

import com.talbetia.enterprise.server.admin.User;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.AllUsers;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.SingleUser;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.UserList;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.sql.SQLException;
import java.util.stream.Collectors;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.Response;

/**
 * Implementation of the user REST-service
 *
 */
public class AllUsersImpl extends AbstractAdminRESTService implements AllUsers {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getAllUsersAsMason() throws IllegalRequestException, SQLException, PermissionException {
        checkUserRights();
        final UserList.UserListBuilder userListBuilder = UserList.builder();
        // Roles are mapped to their names only, so each list entry carries no other role data.
        for (final User user : m_userManager.getUsers()) {
            userListBuilder.addUser(
                    createUser(user.getName(), user.getRoles().stream().map(role -> role.getName()).collect(Collectors.toList())));
        }
        // The create control tells clients to POST a JSON body shaped like createUserTemplate to
        // the collection path.
        userListBuilder.addControl(Control.builder(KnimeRelations.CREATE,
                                                   m_uriInfo.getBaseUriBuilder().path(AllUsers.class).build(""))
                                                               .title("Creates a new user.").method(HttpMethod.POST)
                                                               .template(createUserTemplate())
                                                               .encoding(Control.Encoding.Json).build());
        final UserList userList =
            userListBuilder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
                                       .addControl(
                                           Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
                                       .build();
        return createResponse(userList);
    }

    @Override
    public Response addNewUser(final SingleUser user) throws IllegalRequestException, PermissionException, SQLException {
        checkUserRights();
        // Name and password are required, but roles are not checked here and go to addUser as
        // given.
        if (user.getName() == null) {
            throw new IllegalArgumentException("Can't create user. No name given.");
        }
        if (user.getPassword() == null) {
            throw new IllegalArgumentException("Can't create user. No password given.");
        }
        // This existence check matters because addUser is the same call UserImpl uses to rewrite
        // an existing user, so without it a POST for a taken name would reach that call.
        if (m_userManager.getUser(user.getName()).isPresent()) {
            throw new IllegalArgumentException("User '" + user.getName() + "' already exists.");
        }
        m_userManager.addUser(user.getName(), user.getPassword(), user.getRoles());
        // The Location URI is the single-user resource path with the new name filled into its
        // template.
        return Response
                .created(m_uriInfo.getBaseUriBuilder().path(com.talbetia.enterprise.server.rest.api.v4.admin.users.User.class)
                        .build(user.getName())).build();
    }

}
