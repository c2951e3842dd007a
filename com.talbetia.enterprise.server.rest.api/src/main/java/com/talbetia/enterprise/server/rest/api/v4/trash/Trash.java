package com.talbetia.enterprise.server.rest.api.v4.trash;

import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashItem;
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

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Interface definition for a single trash bin resource.
 */
@Tag(name = "Trash")
@Path("/v4/trash/{uuid}")
@Produces({"application/vnd.mason+json", "application/json"})
public interface Trash {

    /**
     * Creates an {@link URI} from a base URI and a {@link UUID} of a trash bin.
     *
     * @param baseUri
     * @param trashId the {@link UUID} of a trash bin
     * @return the trash bin URI
     */
    static URI buildUri(final String baseUri, final UUID trashId) {
        // Plain concatenation, so baseUri should not end with a slash or the URI gets "//".
        // UUID.toString gives the 36-character hyphenated form, e.g. "/rest" becomes
        // "/rest/v4/trash/" followed by the id. URI.create throws IllegalArgumentException if the
        // joined string is not a valid URI.
        return URI.create(baseUri + "/v4/trash/" + trashId);
    }

    /**
     * Returns a single trash bin.
     *
     * @param trashId the {@link UUID} of a trash bin
     * @param deep
     * @return the seleceted trash bin
     * @throws IOException
     * @throws PermissionException
     */
    @Operation(summary = "Returns an item stored in the trash bin.", responses = {
            @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = TrashItem.class))) })
    @GET
    Response getTrashItemAsMason(
        @Parameter(description = "The item's ID within the trash bin.",
                required = true) @PathParam("uuid") UUID trashId,
        @Parameter(
                description = "True if the item's children should also be return, default is false") @QueryParam("deep") @DefaultValue("false") boolean deep)
        throws IOException, PermissionException;

    /**
     * Deletes a single trash bin.
     *
     * @param trashId the {@link UUID} of a trash bin
     * @return Response for successful deletion of trash bins
     * @throws IOException
     * @throws PermissionException
     */
    @Operation(summary = "Deletes the selected item from the trash bin.", responses = {
            @ApiResponse(responseCode = "204") })
    @DELETE
    Response deletePermanently(
        @Parameter(description = "The item's ID within the trash bin.",
                required = true) @PathParam("uuid") UUID trashId)
        throws IOException, PermissionException;
}
