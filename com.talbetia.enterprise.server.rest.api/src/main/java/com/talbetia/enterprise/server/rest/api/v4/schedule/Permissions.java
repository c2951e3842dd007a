package com.talbetia.enterprise.server.rest.api.v4.schedule;

import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * CRUD operations for a the permissions of a given scheduled job.
 *
 */
@Tag(name = "Scheduled Jobs")
@Path("/v4/scheduled-jobs/{uuid:[^:]*}:permissions")
@Produces({"application/vnd.mason+json", "application/json"})
public interface Permissions {

    /**
     * Build an URI pointing to the permission specific scheduled job resource.
     *
     * @param baseUri the base URI of the rest end point
     * @param encodedPath the uuid to the scheduled job which should be addressed, already encoded.
     * @return An URI pointing to the permissions of the given scheduled job
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // Mirrors the path template {uuid:[^:]*}:permissions: the ID segment runs up to the first
        // colon, and ":permissions" must follow it directly. encodedPath is inserted as given,
        // without encoding or validation. JAX-RS turns the segment into a UUID with
        // UUID.fromString, so a malformed ID never reaches the resource methods. baseUri should
        // have no trailing slash. URI.create throws IllegalArgumentException if the joined string
        // is not a valid URI.
        return URI.create(baseUri + "/v4/scheduled-jobs/" + encodedPath + ":permissions");
    }

    /**
     * Get the permissions associated to the given scheduled job.
     *
     * @param uuid The ID of the scheduled job.
     * @return The permissions associated to the given scheduled job
     * @throws PermissionException
     */
    @Operation(summary = "Returns the permissions for the scheduled job with the provided ID.",
        responses = @ApiResponse(
            responseCode = "200",
            content = @Content(schema = @Schema(implementation = RepositoryItemPermissions.class)),
            description = "Permissions of the schedule"))
    @GET
    Response getPermissionsAsMason(
        @Parameter(description = "The ID of the scheduled job.", required = true) @PathParam("uuid") UUID uuid)
        throws PermissionException;

    /**
     * Set permissions associated to the given scheduled job.
     *
     * @param uuid The id of the scheduled job for which to set permissions.
     * @param permissions The new permission list.
     * @return The changed permissions
     * @throws PermissionException
     * @throws IOException
     *
     */
    @Operation(
        summary = "Sets the permissions for the scheduled job with the specified ID.",
        responses = @ApiResponse(
            responseCode = "200",
            content = @Content(schema = @Schema(implementation = RepositoryItemPermissions.class)),
            description = "The updated permissions"),
        description = "By default only the permissions of the provided scheduled job will be changed. Optionally the "
            + "owner may be changed. Note that only the owner of the scheduled job or an administrator may change "
            + "its permissions.")
    @POST
    @Consumes("application/json")
    Response setPermissions(
        @Parameter(description = "The uuid in the repository.", required = true) @PathParam("uuid") UUID uuid,
        @Parameter(description = "The new permissions", required = true) RepositoryItemPermissions permissions)
        throws PermissionException, IOException;
}
