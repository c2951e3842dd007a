package com.talbetia.enterprise.server.rest.api.v4;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Interface to define the RESTful node recommendations API of KNIME Server.
 */
@Tag(name = "Node Recommendations")
@Path("/v4/node-recommendations")
@Produces(MediaType.APPLICATION_JSON)
public interface NodeRecommendations {

    /**
     * Returns the node recommendations as JSON, if available.
     *
     * @return node recommendations
     * @throws IOException
     */
    @Operation(
        summary = "Return the node recommendations as JSON.",
        responses = @ApiResponse(
            responseCode = "200",
            description = "A json file containing node recommendations."))
    @GET
    @HEAD
    Response getRecommendations() throws IOException;
}
