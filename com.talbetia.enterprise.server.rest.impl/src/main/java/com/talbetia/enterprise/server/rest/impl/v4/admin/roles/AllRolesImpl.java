/*
 * Lists and creates user roles for administrators, each call first passing checkUserRights. The
 * listing turns every role name from the user manager into a role entity and adds a "create"
 * control describing a JSON POST to this same collection with a template role, plus a self link.
 * Creating accepts only a name, rejects duplicates, stores the role and answers 201 Created with
 * the new role's URI.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.roles;

import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.AllRoles;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.Role;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.ent.RoleList;
import com.talbetia.enterprise.server.rest.api.v4.admin.roles.ent.UserRole;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.sql.SQLException;
import java.util.List;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.Response;

/**
 *
 * @see AllRoles
 */
public class AllRolesImpl extends AbstractAdminRESTService implements AllRoles {

    /** A user role template used by the create control. */
    private static final UserRole ROLE_TEMPLATE = UserRole.builder("role_name").build();

    @Override
    public Response getAllRolesAsMason() throws IllegalRequestException, PermissionException, SQLException {
        checkUserRights();

        RoleList.RoleListBuilder roleListBuilder = RoleList.builder();
        List<com.talbetia.enterprise.server.admin.UserRole> roles = m_userManager.getRoles();
        for (com.talbetia.enterprise.server.admin.UserRole r : roles) {
            roleListBuilder.addRole(createUserRole(r.getName()));
        }

        RoleList roleList;
        // The create control's template shows clients a body holding only a name, which matches
        // what addNewRole accepts.
        roleList = roleListBuilder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).addControl(
            Control.builder(KnimeRelations.CREATE, m_uriInfo.getBaseUriBuilder().path(AllRoles.class).build(""))
            .title("Creates a new role")
            .method(HttpMethod.POST).template(ROLE_TEMPLATE).encoding(Control.Encoding.Json).build()).addControl(
            Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()).build();

        return createResponse(roleList);
    }

    @Override
    public Response addNewRole(final UserRole role) throws IllegalRequestException, PermissionException, SQLException {
        checkUserRights();

        // Checks run in this order: missing name, then any listed users, then an existing role of
        // that name; each fails with IllegalArgumentException before anything is stored.
        if (role.getName() == null) {
            throw new IllegalArgumentException("Can't create role. No role name given.");
        }
        if (!role.getUsers().isEmpty()) {
            throw new IllegalArgumentException("Only the role's name must be specified.");
        }
        if (m_userManager.getRole(role.getName()).isPresent()) {
            throw new IllegalArgumentException("Role '" + role.getName() + "' already exists.");
        }

        m_userManager.addRole(role.getName());

        // The Location header is the single-role resource's URI with the new name filled in.
        return Response.created(
            m_uriInfo.getBaseUriBuilder().path(Role.class).build(role.getName())).build();
    }
}
