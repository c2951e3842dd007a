package com.talbetia.enterprise.server.rest.api.v4.admin;

import com.talbetia.enterprise.server.mason.SimpleMasonObject;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Admin entry point under /v4/admin. Both operations declare PermissionException, so callers must
 * handle a refused request. The versions endpoint is documented as a plain Map from library to
 * version, not as a Mason object.
 */
@Tag(name = "Admin")
@Path("/v4/admin")
@Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
public interface Administration {

    /**
     * @return the billboard with links to Server 4.x resources for admin user
     *         as {@link SimpleMasonObject}
     * @throws PermissionException
     */
    @Operation(
        summary = "Returns the billboard for the administration functions.",
        responses = @ApiResponse(
            responseCode = "200",
            content = @Content(schema = @Schema(
                implementation = SimpleMasonObject.class)),
            description = "The billboard for the administration functions. It contains links to all available "
                + " administration functionality."))
    @GET
    Response getBillboardAsMason() throws PermissionException;

    /**
     * Returns the versions of all libraries that make up the KNIME Server.
     *
     * @return the versions as {@link Response}
     * @throws PermissionException
     * @throws IOException
     */
    @Path("versions")
    @GET
    @Operation(
        summary = "Returns the versions of all libraries that make up the KNIME Server.",
        responses = @ApiResponse(
            responseCode = "200",
            description = "A list with all libraries and their versions.",
            content = @Content(schema = @Schema(implementation = Map.class))))
    Response getLibraryVersions() throws PermissionException, IOException;

}
