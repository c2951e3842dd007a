package com.talbetia.enterprise.server.rest.api.v4.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Defines access to the repository server resource. This resource can be used to access all repository items in the
 * server repository like workflows, workflow groups or data, etc.
 */
@Tag(name = "Repository")
@Path("/v4/repository/{path:[^:]*}")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Repository {

    /**
     * Builds the URI of the repository item at the given path.
     *
     * @param baseUri the base URI of the REST interface
     * @param encodedPath the already encoded repository path
     * @return the URI of the repository item
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // Unlike the other repository resources, no colon suffix is appended, so the URI names the
        // item itself. encodedPath must already be percent-encoded and must not contain a raw ":".
        // Repository's template {path:[^:]*} cannot match across a colon. For example,
        // "Examples/Flow:jobs" would instead match the Jobs resource, with path "Examples/Flow".
        // Example: encodedPath "Examples/Flow%20A" gives a URI ending in
        // "/v4/repository/Examples/Flow%20A". An empty encodedPath gives "/v4/repository/", the
        // root group. No slash is inserted after baseUri, so a trailing "/" on baseUri yields
        // "//". A null encodedPath is concatenated as the text "null".
        return URI.create(baseUri + "/v4/repository/" + encodedPath);
    }

    /**
     * Returns the repository item at the given path in the server repository.
     *
     *
     * @param path
     * @param deep
     * @param level
     * @param filter
     * @return
     * @throws PermissionException
     */
    @GET
    @Operation(
        summary = "Returns the repository item at the given path in the server repository.",
        responses = {@ApiResponse(
            responseCode = "200",
            description = "Information about the repository item",
            content = @Content(schema = @Schema(implementation = RepositoryItem.class)))})
    Response getRepositoryItemAsMason( //
        @Parameter(description = "The path to the repository item.", required = true) //
        @PathParam("path") //
        String path, //
        @Parameter(
            description = "Whether all descendants should be returned; note that this only affects workflow groups.") //
        @QueryParam("deep") //
        @DefaultValue("false") //
        boolean deep, //
        @Parameter(
            description = "The number of levels that should be returned. In case the value is smaller than 1 or 'deep' "
                           + "is set to true this is ignored. Note that this only affects workflow groups.") //
        @QueryParam("level") //
        @DefaultValue("1") //
        int level, //
        @Parameter(hidden = true) //
        @QueryParam("filter") //
        String filter) //
            throws PermissionException;

    /**
     * Deletes the repository item at the given path in the server repository.
     *
     * @param path
     * @param deletePermanently
     * @return
     * @throws PermissionException
     * @throws IOException
     */
    @DELETE
    @Operation(summary = "Deletes the repository item at the given path from the server repository.")
    Response delete( //
        @Parameter(description = "The path to the repository item.", required = true) //
        @PathParam("path") //
        String path, //
        @Parameter(
            description = "True if the item should be deleted permanently rather than moved to the trash bin.") //
        @QueryParam("deletePermanently") //
        @DefaultValue("false") //
        boolean deletePermanently) //
            throws PermissionException, IOException;

    /**
     * Creates a new workflow group at the given path in the server repository.
     *
     *
     * @param path
     * @return
     * @throws PermissionException
     * @throws IOException
     * @throws IllegalRequestException
     */
    @PUT
    @Operation(
        summary = "Creates a new workflow group in the server repository.",
        responses = {//
            @ApiResponse(
                responseCode = "200",
                description = "If workflow group already exists.",
                content = @Content(schema = @Schema(implementation = RepositoryItem.class))),
            @ApiResponse(
                responseCode = "201",
                description = "Information about the new workflow group.",
                content = @Content(schema = @Schema(implementation = RepositoryItem.class)))},
        description = "If an item already exists under the path but is not a workflow group, an error is raised. The "
                      + "request body must be empty.")
    Response createGroup( //
        @Parameter(description = "The path of the new workflow group", required = true) //
        @PathParam("path") //
        String path) //
            throws PermissionException, IOException, IllegalRequestException;

    /**
     * Returns the availble features of the repository item at the given path.
     *
     * @return
     */
    @OPTIONS
    Response getFeatures();

}
