package com.talbetia.enterprise.server.rest.api.v4.admin.user;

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
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The singular "user" path addresses the logged-in caller, unlike v4/admin/users/{name}. Media
 * types are declared per method instead of on the interface because the PUT returns 204 with no
 * body and only accepts plain JSON. The GET answers in either Mason or JSON.
 */
@Tag(name = "Admin")
@Path("v4/admin/user")
public interface CurrentUser {

    /**
     * List the details of the currently logged-in user, in Mason format.
     *
     * @return A mason-enhanced user as JSON representation.
     * @throws PermissionException if the requesting user is not authorized
     * @throws IllegalRequestException if the request was malformed (most likely because a parameter was missing).
     * @throws SQLException
     */
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    @Operation(
        summary = "Provides the details of the currently logged-in user",
        responses = @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = SingleUser.class)),
            description = "Information about a single user"))
    public Response getUserAsMason() throws IllegalRequestException, PermissionException, SQLException;

    /**
     * Update the currently logged-in user.
     *
     * @param user to update
     * @throws SQLException
     * @throws PermissionException
     */
    @PUT
    @Consumes({"application/json"})
    @Operation(
        summary = "Updates the details of the current user, e.g. the password. Allowed to all users.",
        responses = @ApiResponse(responseCode = "204"))
    public Response updateUser(@Parameter(
        description = "User details to change, e.g. password. User's name and role cannot be changed this way. An error will be thrown if attempted.") SingleUser user)
        throws SQLException, PermissionException;


}
