/*
 * Declares the JAX-RS resource for the role collection at /v4/admin/roles, listed under the Admin
 * tag in the generated OpenAPI description. A GET returns every role wrapped in a RoleList. A POST
 * takes a single UserRole from the request body to store. Both methods return a raw Response, so
 * the status code and entity are chosen by whichever class implements this interface.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.roles;

import com.talbetia.enterprise.server.rest.api.v4.admin.roles.ent.RoleList;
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

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Tag(name = "Admin")
@Path("/v4/admin/roles")
public interface AllRoles {

    /**
     * Offers two media types, so content negotiation can serve either the Mason variant or plain
     * JSON from the same method. The declared schema is RoleList, whose roles property holds the
     * UserRole entries.
     */
    @Operation(
        summary = "Returns all roles registered for this server in the Mason format",
        responses = { //
            @ApiResponse(
                responseCode = "200",
                content = @Content(schema = @Schema(implementation = RoleList.class)),
                description = "All known roles") //
        }//
    )
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    Response getAllRolesAsMason() throws IllegalRequestException, PermissionException, SQLException;

    /**
     * Accepts only application/json. The role parameter carries no JAX-RS parameter annotation, so
     * it is bound to the deserialized request body. The documented success status is 201 rather
     * than 200, because a new resource is created.
     */
    @Operation(
        summary = "Adds a new role to the database",
        responses = {
            @ApiResponse(responseCode = "201") //
        }//
    )
    @SuppressWarnings("null")
    @POST
    @Consumes("application/json")
    Response addNewRole(
        //
        @Parameter(description = "The role to add") final UserRole roles
    //
    ) throws IllegalRequestException, PermissionException, SQLException;
}
