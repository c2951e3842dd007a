package com.talbetia.enterprise.server.rest.api.v4.admin.users;

import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.SingleUser;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.sql.SQLException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Resource to edit and delete a user
 */
@Tag(name = "Admin")
@Path("v4/admin/users/{name}")
public interface User {
    /**
     * List the details of a {@link User}, in Mason format.
     *
     * @param name Name of the user to look for.
     * @return A mason-enhanced {@link User} as JSON representation.
     * @throws PermissionException if the requesting user is not authorized to view information about this user
     * @throws IllegalRequestException if the request was malformed (most likely because a parameter was missing).
     * @throws SQLException
     */
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    @Operation(
        summary = "Provides the details of a user",
        responses = @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = SingleUser.class)),
            description = "Information about a single user"))
    public Response getUserAsMason(@Parameter(description="Name of the user to look for.") @PathParam("name") final String name)
        throws IllegalRequestException, PermissionException, SQLException;

    /**
     * Delete the specified {@link User} from the local user database.
     *
     * @param name to delete
     * @throws SQLException
     * @throws IllegalRequestException
     * @throws PermissionException
     */
    @DELETE
    @Operation(
        summary = "Deletes a user from the user database.",
        responses = @ApiResponse(responseCode = "204"))
    public Response deleteUser(@Parameter(description="Name of the user to delete.") @PathParam("name") final String name)
        throws PermissionException, IllegalRequestException, SQLException;

    /**
     * Update the details of the named user.
     *
     * @param name of the user to update
     * @param user new details of the user
     */
    @PUT
    @Consumes({"application/json"})
    @Operation(
        summary = "Updates the details of an existing user.",
        responses = @ApiResponse(responseCode = "204"))
    public Response updateUser(@PathParam("name") final String name, SingleUser user) throws IllegalRequestException, SQLException,
        PermissionException;

}
