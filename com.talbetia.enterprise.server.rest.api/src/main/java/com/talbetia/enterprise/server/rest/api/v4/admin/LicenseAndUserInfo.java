/*
 * Declares a JAX-RS interface with one GET at /v4/admin/license that returns the current license
 * details as a Response, documented with LicenseInfo as its schema. The implementation builds the
 * body and may refuse the call with a PermissionException.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin;

import com.talbetia.enterprise.server.rest.api.v4.admin.ent.LicenseInfo;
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
 * Two tags list the operation under both Licenses and Admin in the OpenAPI output. LicenseUpload
 * declares the same /v4/admin/license path for its POST, so moving this path separates reading a
 * license from uploading one.
 */
@Tags({@Tag(name = "Licenses"), @Tag(name = "Admin")})
@Path("/v4/admin/license")
@Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
public interface LicenseAndUserInfo {

    /**
     * Get information about the license.
     *
     * @return the license information.
     *
     * @throws PermissionException
     */
    @Operation(summary = "Returns information about the current license.",
        responses = @ApiResponse(
            responseCode = "200",
            description = "Information about the current license.",
            content = @Content(schema = @Schema(implementation = LicenseInfo.class))))
    @GET
    Response getLicenseInfo()
            throws PermissionException;
}
