package com.talbetia.enterprise.server.rest.api.v4.admin.users;

import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.SingleUser;
import com.talbetia.enterprise.server.rest.api.v4.admin.users.ent.UserList;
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
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Resource to manage collections of user.
 */
@Tag(name = "Admin")
@Path("/v4/admin/users")
public interface AllUsers {
    /**
     * List users from the local user database.
     *
     * @return A mason-enhanced {@link UserList} as JSON representation.
     * @throws IllegalRequestException If a supplied URL query attribute is not supported by the corresponding rest
     *             endpoints.
     * @throws SQLException
     * @throws PermissionException
     */
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    @Operation(
        summary = "Returns all user registered for this server.",
        responses = @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = UserList.class)),
            description = "A list of all local users"))
    public Response getAllUsersAsMason() throws IllegalRequestException, SQLException, PermissionException;

    /**
     * Adds a new user to the local user database.
     *
     * @param user New user's details.
     * @return A response including a URI for the new user, if applicable.
     * @throws IllegalRequestException if a user with that username already exists
     * @throws PermissionException
     * @throws SQLException
     */
    @POST
    @Consumes({"application/json"})
    @Operation(summary = "Adds a new user to the database.",
        responses = @ApiResponse(responseCode = "201", content = @Content(schema = @Schema(implementation = String.class)),
            description = "A link to the created local user"))
    public Response addNewUser(@Parameter(description = "The user details, such as password and user roles") SingleUser user)
        throws IllegalRequestException, PermissionException, SQLException;
}
