package com.talbetia.enterprise.server.rest.api.v4.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource which allows to retrieve properties of repository items.
 */
@Tag(name = "Repository")
@Path("/v4/repository/{path:[^:]*}:properties")
@Produces(MediaType.TEXT_PLAIN)
public interface Properties {

    /**
     * Builds the URI of the properties resource for the given repository path.
     *
     * @param baseUri the base URI of the REST interface
     * @param encodedPath the already encoded repository path
     * @return the URI of the properties resource
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // encodedPath is concatenated unchanged, so it must already be percent-encoded. Otherwise
        // URI.create throws IllegalArgumentException on characters such as spaces. It must also
        // contain no raw ":". The template {path:[^:]*} cuts the path at the first colon, and the
        // ":properties" suffix is what sends the request here rather than to Repository or another
        // colon resource. Example: encodedPath "Examples/Flow%20A" gives a URI ending in
        // "/v4/repository/Examples/Flow%20A:properties". An empty encodedPath yields
        // "/v4/repository/:properties", which the template still matches with an empty path.
        // baseUri is used as is, with no slash added or removed.
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":properties");
    }

    /**
     * Returns the requested property value.
     *
     * @param path
     * @param name
     * @return
     * @throws PermissionException
     * @throws WrongTypeException
     * @throws JsonProcessingException
     */
    @Operation(
        summary = "Returns the requested property value.",
        description = "Returns the requested property value for the given repository item or else the default value if "
                        + "none has been set.",
        responses = {@ApiResponse(
            responseCode = "200",
            description = "The property value",
            content = @Content(mediaType = MediaType.TEXT_PLAIN))})
    @GET
    Response getProperty( //
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") //
        String path, //
        @Parameter(description = "The name of the property.", required = true) //
        @QueryParam("name") //
        String name) //
            throws PermissionException, WrongTypeException, JsonProcessingException;

    /**
     * Sets the value for the property. The format for the properties is "name=value" (e.g.
     * com.talbetia.enterprise.server.jobpool.size=5) passed as query parameters.
     *
     * @param path
     * @return
     * @throws PermissionException
     * @throws IOException
     * @throws WrongTypeException
     * @throws IllegalRequestException
     */
    @Operation(
        summary = "Sets the property to the given value.",
        description = "Sets the property for the given workflow to the given value, as long as the value is valid for "
                        + "that property. The format for the properties is \"name=value\" (e.g. "
                        + "com.talbetia.enterprise.server.jobpool.size=5) passed as query parameters.",
        responses = {@ApiResponse(responseCode = "204")})
    @PUT
    Response setProperties( //
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") //
        String path) //
            throws PermissionException, IOException, WrongTypeException, IllegalRequestException;


    /**
     * Deletes the given property for the given repository item.
     *
     * @param path
     * @param name
     * @return
     * @throws PermissionException
     * @throws IOException
     * @throws WrongTypeException
     * @throws IllegalRequestException
     */
    @Operation(
        summary = "Deletes one or more properties.",
        description = "Deletes (returns to default) the property value for the given workflow or if none provided "
                        + "then all properties for this workflow will be returned to default values.",
        responses = {@ApiResponse(responseCode = "204")})
    @DELETE
    Response deleteProperties( //
        @Parameter(description = "The path to the workflow.") //
        @PathParam("path") //
        String path,
        @Parameter(description = "The name of the property.") //
        @QueryParam("name") //
        String name) //
        throws PermissionException, IOException, WrongTypeException, IllegalRequestException;
}
