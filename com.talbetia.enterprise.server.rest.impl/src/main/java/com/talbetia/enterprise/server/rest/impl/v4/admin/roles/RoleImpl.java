/*
 * Reads and deletes a single role by name for administrators, each after checkUserRights. Reading
 * first confirms the role exists and otherwise throws NoSuchElementException; deleting passes the
 * name straight to the user manager and answers 200 with an empty body.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.roles;

import com.talbetia.enterprise.server.rest.api.v4.admin.roles.Role;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.sql.SQLException;
import java.util.NoSuchElementException;

import javax.ws.rs.core.Response;

/**
 *
 * @see Role
 */
public class RoleImpl extends AbstractAdminRESTService implements Role {

    @Override
    public Response getRoleAsMason(final String name) throws IllegalRequestException, SQLException,
        PermissionException {
        checkUserRights();
        if (!m_userManager.getRole(name).isPresent()) {
            throw new NoSuchElementException("Role '" + name + "' does not exist");
        }
        return createResponse(createUserRole(name));
    }

    @Override
    public Response deleteRole(final String name) throws IllegalRequestException, PermissionException, SQLException {
        checkUserRights();
        // No existence check is made here, so how an unknown name is handled is left to the user
        // manager.
        m_userManager.deleteRole(name);
        return Response.ok().build();
    }
}
