package com.talbetia.enterprise.server.rest.api.v4.repository.snapshots;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.ent.SnapshotList;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Manages a given items' snapshots.
 *
 */
@Tag(name = "Repository")
@Path("/v4/repository/{path:[^:]*}:snapshots")
@Produces({"application/vnd.mason+json", "application/json"})
public interface Snapshots {

    /**
     * Build the URI of the snapshots' resource of the given the path to the item.
     *
     * @param baseUri the base URI of the rest end point
     * @param encodedPath the path to the KNIME repository item, encoded for using it in a URI.
     * @return the URI of the snapshots' resource
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // The path template {path:[^:]*} stops at the first colon, so ":snapshots" must come right
        // after the item path. Nothing is encoded here: encodedPath must already be URI-encoded,
        // and baseUri should have no trailing slash, or the result holds "//". For example, base
        // "b" with path "a/w" gives "b/v4/repository/a/w:snapshots". URI.create throws
        // IllegalArgumentException if the joined string is not a valid URI.
        return URI.create(baseUri + "/v4/repository/" + encodedPath + (":snapshots"));
    }

    /**
     * Create a new snapshot.
     *
     * @param path The target repository item
     * @param comment A comment for the new snapshot
     * @return Information about the new snapshot.
     * @throws PermissionException
     * @throws IOException
     * @throws WrongTypeException
     */
    @Operation(
        summary = "Creates a snapshot of the repository item.",
        responses = @ApiResponse(
            responseCode = "201",
            content = @Content(schema = @Schema(implementation = Snapshot.class)),
            description = "Information about the new snapshot"))
    @POST
    Response createSnapshot(
        @Parameter(description = "The path to the workflow.", required = true) @PathParam("path") String path,
        @Parameter(
            description = "A comment attached to the snapshot.") @QueryParam("comment") String comment)
        throws PermissionException, IOException, WrongTypeException;

    /**
     * List all snapshots for a repository item.
     *
     * @param path the path to the item.
     * @return all snapshots.
     * @throws IOException
     * @throws WrongTypeException
     * @throws PermissionException
     */
    @Operation(
        summary = "Lists all snapshots for a repository item.",
        responses = @ApiResponse(
            responseCode = "200",
            content = @Content(schema = @Schema(implementation = SnapshotList.class)),
            description = "A list with all snapshots"))
    @GET
    Response listSnapshots(@Parameter(description = "The path to the workflow.",
        required = true)  @PathParam("path") String path) throws PermissionException, IOException, WrongTypeException;
}
