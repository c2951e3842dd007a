/*
 * Declares a JAX-RS POST at /v4/admin/license that takes a license file as multipart/form-data and
 * answers with the licenses it added, documented as an array of AbstractLicenseInfo. The method
 * has no parameters, so the implementation must get the uploaded file without a bound argument.
 * The RequestBody annotation only describes that body in OpenAPI as a binary string and does not
 * bind it. Permission and I/O failures are passed on as declared exceptions.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin;

import com.talbetia.enterprise.server.rest.api.v4.admin.ent.AbstractLicenseInfo;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Interface which allows license upload from a user via a REST service.<br/>
 * The license file is uploaded as multipart/form-data.
 *
 */
@Tags({
    // These tags mirror LicenseAndUserInfo, which serves GET on the same path. The method-level
    // Consumes limits this POST to multipart/form-data, so the JAX-RS runtime answers requests
    // with another content type with 415 before the method runs.
    @Tag(name = "Licenses"),
    @Tag(name = "Admin")
})
@Path("/v4/admin/license")
@Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
public interface LicenseUpload {

    /**
     * Add a license file by uploading it in form of a multipart file field.
     *
     * @return {@link AbstractLicenseInfo}
     * @throws PermissionException
     * @throws IOException
     */
    @Operation(summary = "Uploads a new license file to the server.",
        description = "Uploads a new license file to the server. Files are to be provided as multipart/form-data "
            + "with a correct Content-Type header. On successful upload a list of the newly added licenses will be "
            + "returned.",
        responses = @ApiResponse(
            responseCode = "200",
            description = "Information about the just uploaded license.",
            content = @Content(array = @ArraySchema(schema= @Schema(implementation = AbstractLicenseInfo.class)))
            ))
    @RequestBody(description = "A valid KNIME license file", content = @Content(mediaType = "multipart/form-data",
        schema = @Schema(type = "string", format = "binary")))
    @POST
    @Consumes("multipart/form-data")
    Response uploadLicense()
            throws PermissionException, IOException;

}
