/*
 * Declares the JAX-RS endpoint at /v4/admin/status, grouped under Admin. It has a single GET that
 * returns a StatusInfo describing the server, in Mason or plain JSON.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.status;

import com.talbetia.enterprise.server.rest.api.v4.admin.status.ent.StatusInfo;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Tag(name = "Admin")
@Path("/v4/admin/status")
public interface ServerStatus {

    /**
     * Only PermissionException is declared, so unlike the role endpoints this operation does not
     * surface SQL or request-validation errors through its signature.
     */
    @Operation(
        //
        summary = "Returns the status of the server",
        responses = { //
            @ApiResponse(
                responseCode = "200", //
                content = @Content(schema = @Schema(implementation = StatusInfo.class)), //
                description = "Information about the server's status") //
        }//
    )
    @GET
    @Produces({"application/vnd.mason+json", "application/json"})
    Response getServerStatusAsMason() throws PermissionException;

}
