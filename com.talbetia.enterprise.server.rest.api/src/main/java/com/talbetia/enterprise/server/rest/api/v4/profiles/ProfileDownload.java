package com.talbetia.enterprise.server.rest.api.v4.profiles;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource which allows to download client profiles stored on the server.
 */
@Tag(name = "Profiles")
@Path("/v4/profiles/contents")
public interface ProfileDownload {

    /**
     * Returns selected profiles as zip file.
     *
     * @param profiles Comma separated list of profiles which should be needed.
     * @return The profiles as zip file.
     * @throws IOException Can be thrown if the zip file stream fails.
     */
    @Operation(summary = "Returns a ZIP file of the requested client profiles.", responses = {@ApiResponse(
        responseCode = "200", description = "A zip file", content = @Content(mediaType = "application/zip")) })
    @GET
    @Produces(MediaType.WILDCARD)
    Response getProfiles(
        @Parameter(description = "A comma separated list of the profiles required.") @QueryParam("profiles")
        final String profiles)
        throws IOException;
}
