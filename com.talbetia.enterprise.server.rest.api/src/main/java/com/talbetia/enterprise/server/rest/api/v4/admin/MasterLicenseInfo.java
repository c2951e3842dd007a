package com.talbetia.enterprise.server.rest.api.v4.admin;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The REST API interface for accessing information about the master licenses a server has available.
 *
 */
@Tags({@Tag(name = "Admin"), @Tag(name = "Licenses")})
@Path("/v4/admin/master-licenses")
@Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
public interface MasterLicenseInfo {

    /**
     * Get all available master licenses.
     *
     * @return information about the available master licenses
     * @throws PermissionException
     */
    @Operation(summary = "Returns information about the current available master licenses",
        responses = @ApiResponse(
            responseCode = "200",
            description = "Information about the available master licenses.",
            content = @Content(schema = @Schema(implementation = MasterLicenseInfo.class))))
    @GET
    Response getMasterLicenseInfo() throws PermissionException;
}
