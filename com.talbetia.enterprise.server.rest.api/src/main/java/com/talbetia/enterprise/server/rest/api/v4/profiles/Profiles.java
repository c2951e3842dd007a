package com.talbetia.enterprise.server.rest.api.v4.profiles;

import com.talbetia.enterprise.server.rest.api.v4.profiles.ent.ProfileList;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource which allows to retrieve information about all client profiles available on the server.
 */
@Tag(name = "Profiles")
@Path("/v4/profiles")
public interface Profiles {

    /**
     * Returns a list of all client profiles available on the server.
     *
     * @return A list of client profiles.
     * @throws IOException Can potentially be thrown.
     */
    @GET
    @Operation(
        summary = "Returns a list of the client profiles available.",
        responses = @ApiResponse(
            responseCode = "200",
            description = "A list with profiles",
            content = @Content(schema = @Schema(implementation = ProfileList.class))))
    @Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
    Response getProfileList()
        throws IOException;

}
