package com.talbetia.enterprise.server.rest.api;

import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Root entry point of the REST API. It tells clients, before they sign in, which server they talk to: its version,
 * mount id and how to sign in.
 */
@Tag(name = "Information")
@Path("/")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Billboard {
    /**
     * @return the server information, as {@link ServerInformation}
     */
    @Operation(summary = "Returns information about the server.",
        responses = @ApiResponse(description = "The server information",
            content = @Content(schema = @Schema(implementation = ServerInformation.class))))
    @GET
    Response getBillboardAsMason();
}
