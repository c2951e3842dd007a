/*
 * Declares the JAX-RS resource for one role, addressed by name under v4/admin/roles/{name} and
 * grouped with the other Admin endpoints. The {name} template segment is bound through @PathParam
 * to the name argument of both methods, so reading and deleting a role use the same URL. A GET
 * returns one UserRole in Mason or plain JSON, and a DELETE removes it. As the summary states,
 * deleting also removes the user-role assignments.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.roles;

import com.talbetia.enterprise.server.rest.api.v4.admin.roles.ent.UserRole;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.SQLException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Tag(name = "Admin")
@Path("v4/admin/roles/{name}")
public interface Role {

    /**
     * No response code is given in the ApiResponse, unlike the other operations, which state 200
     * or 201. The name comes straight from the URL path segment.
     */
    @Operation(
        summary = "Provides the details of a role",
        responses = { //
            @ApiResponse(
                content = @Content(schema = @Schema(implementation = UserRole.class)),
                description = "Information about a single role") //
        }//
    )
    @SuppressWarnings("null")
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    Response getRoleAsMason(@Parameter(description = "Name of the role to look for.")
    //
    @PathParam("name") final String name//
        )
        throws IllegalRequestException, SQLException, PermissionException;

    @Operation(
        summary = "Deletes a role from the roles (and user-roles) database table",
        responses = { //
            @ApiResponse(responseCode = "200") //
        }//
    )
    @SuppressWarnings("null")
    @DELETE
    Response deleteRole(@Parameter(
        description = "Name of the role to delete.") @PathParam("name") final String name)
        throws IllegalRequestException, PermissionException, SQLException;
}
