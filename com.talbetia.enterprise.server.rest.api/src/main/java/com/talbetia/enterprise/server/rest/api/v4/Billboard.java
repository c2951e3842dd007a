/*
 * Declares a JAX-RS resource interface whose single GET on /v4 returns a Response meant to carry a
 * SimpleMasonObject billboard of links to the server's functionality. An implementing class builds
 * the body; the annotations here only set routing, content negotiation and the generated OpenAPI
 * description.
 */
package com.talbetia.enterprise.server.rest.api.v4;

import com.talbetia.enterprise.server.mason.SimpleMasonObject;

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
 * The tag files this operation under Information in the OpenAPI output, and the class-level
 * Produces lets a client negotiate either the Mason media type or plain JSON for every method.
 */
@Tag(name = "Information")
@Path("/v4")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Billboard {

    /**
     * @return the billboard with links to Server 4.x resources, as
     *         {@link SimpleMasonObject}
     */
    @Operation(
        summary = "Returns the billboard for KNIME Server 4.x.",
        description = "Returns the billboard for KNIME Server 4.x. It contains links to all available KNIME Server functionality.",
        responses = @ApiResponse(
            description = "The server billboard",
            content = @Content(schema = @Schema(
                implementation = SimpleMasonObject.class))))
    @GET
    Response getBillboardAsMason();

}
