package com.talbetia.enterprise.server.rest.api.v4.repository.permissions;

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

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST resource for permissions of an arbitrary repository item.<br>
 * A request received through this resource refers to a repository item followed by the special character <code>':'</code>
 * and followed by the keyword <code>permissions</code>.
 */
@Tag(name = "Repository")
@Path("/v4/repository/{path:[^:]*}:permissions")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Permissions {

    /**
     * Builds an URI that points to the Permissions REST Api for the repository item with the given path.
     *
     * @param baseUri a base url, the REST Api url
     * @param encodedPath the encoded repository path of the item for which the URI is built
     * @return an URI that points to the permissions of the given item, i.e. rest-api-url/v4/repository/{path}:permissions
     */
    public static URI buildUri(final String baseUri, final String encodedPath) {
        // The item path is joined with a literal colon and the keyword, matching the @Path
        // template above. Because that template captures the path with "[^:]*", a literal ':'
        // inside the item path would stop the route from matching, so the first colon always
        // separates the item path from "permissions". encodedPath must already be encoded: it is
        // concatenated as is, and URI.create throws an unchecked IllegalArgumentException on a
        // syntax error rather than a checked URISyntaxException. baseUri is expected without a
        // trailing slash, since a trailing slash would double the separator before "v4". For base
        // "B" and path "a/b" the result is "B/v4/repository/a/b:permissions".
        return URI.create(baseUri // NOSONAR: malformed url exception should not occur
                  + "/v4/repository/" + encodedPath + ":permissions");
    }

    /**
     * Returns permissions for the item at the specified path in the repository.
     *
     * @param path The path in the repository.
     * @return Corresponding instance of {@link RepositoryItemPermissions}. The response has a status-code <code>200</code><br>
     * Possible error return codes:
     * <ul>
     *     <li><code>403 Forbidden</code> - User may not access this information</li>
     *     <li><code>404 Not Found</code> - The id of the given item is not valid</li>
     *     <li><code>500 Server Error</code> - Some other server side error occurred</li>
     * </ul>
     * @throws PermissionException when the current user is not allowed to perform this action
     */
    @GET
    @Operation(summary = "Returns the permissions for the item at the specified path in the repository.", //
        responses = { //
            @ApiResponse( //
                responseCode = "200", //
                content = @Content(schema = @Schema(implementation = RepositoryItemPermissions.class)), //
                description = "Permissions of the repository item") //
        })
    public Response getPermissionsAsMason(
         @Parameter(description = "The path in the repository.", required = true) @PathParam("path") final String path) throws PermissionException;

    /**
     * Sets the permissions for the item at the specified path in the repository.<br>
     * By default only the permissions of the provided item will be changed. Optionally permisisons may be changed recursively
     * and also the owner may be changed.<br>
     * Note that only the owner of an item or an administrator may change its permissions.<br>
     * If recursive change is requested, and the user isn't allowed to change some item's permissions,
     * no warning or error will be raised. The permissions of such items will simply stay unchanged.
     *
     * @param path The path in the repository.
     * @param recursive Optional flag to adjust the permission recursively for all children of this repository item.
     * @param changeOwner Optional boolean flag to determine whether the owner should also be changed.
     * @param permissions The {@link RepositoryItemPermissions new permissions}, i.e. the json request body.
     * @return The updated permissions. The response status-code is <code>200</code>
     * @throws PermissionException when the current user is not allowed to perform this action
     * @throws IOException when an error occurred while updating the permissions.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Sets the permissions for the item at the specified path in the repository.", //
        responses = { //
            @ApiResponse( //
                responseCode = "200", //
                content = @Content(schema = @Schema(implementation = RepositoryItemPermissions.class)), //
                description = "The updated permissions") //
        },
        description = "By default only the permissions of the provided item will be changed. "
                    + "Optionally permisisons may be changed recursively and also the owner may be changed. "
                    + "Note that only the owner of an item or an administrator may change its permissions. "
                    + "If recursive change is requested, and the user isn't allowed to change some items' permissions, "
                    + "no warning or error will be raised. The permissions of such items will simply stay unchanged.")
    public Response setPermissions(@Parameter(description = "The path in the repository.", required = true) @PathParam("path") final String path,
                                   @Parameter(description = "True if the permissions should be changed recursively.") @QueryParam("recursive") @DefaultValue("false") final boolean recursive,
                                   @Parameter(description = "True if the owner should also be changed.") @QueryParam("changeOwner") @DefaultValue("false") final boolean changeOwner,
                                   @Parameter(description = "The new permissions", required = true) final RepositoryItemPermissions permissions) throws PermissionException, IOException;

    /**
     * Returns the features of the repository permissions resource at the specified path. Features are given in the Allow-Header
     * of the REST response. Possible return codes are:
     * <ul>
     * <li><code>500 Server error</code> if an error occurs handling the request.</li>
     * </ul>
     * @return the response carrying the supported features
     */
    @OPTIONS
    public Response getFeatures();

}
