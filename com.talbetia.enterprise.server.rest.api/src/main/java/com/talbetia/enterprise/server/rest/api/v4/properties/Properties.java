package com.talbetia.enterprise.server.rest.api.v4.properties;

import com.talbetia.enterprise.server.rest.api.v4.properties.ent.PropertyList;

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
 * Resource which allows to retrieve information about all properties available for configuring workflows.
 */
@Tag(name = "Information")
@Path("/v4/properties")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Properties {

    /**
     * Returns a list of all known workflow properties and their default values.
     *
     * @return A list of properties and their default values.
     */
    @GET
    @Operation(summary = "Returns a list of all known workflow properties and their default values.", responses = {
        @ApiResponse(responseCode = "200", description = "A list with properties",
            content = @Content(schema = @Schema(implementation = PropertyList.class))) })
    Response getProperties();
}
