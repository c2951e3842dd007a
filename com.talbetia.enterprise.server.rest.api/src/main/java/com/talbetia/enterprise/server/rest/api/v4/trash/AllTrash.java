package com.talbetia.enterprise.server.rest.api.v4.trash;

import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashList;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Interface definition for trash collection resource.
 */
@Tag(name = "Trash")
@Path("/v4/trash")
@Produces({"application/vnd.mason+json", "application/json"})
public interface AllTrash {

    /**
     * Returns a list of all items in the trash bin.
     *
     * @return A list of all items in the trash bin.
     * @throws IOException
     */
    @Operation(summary = "Returns a collection of items stored in the trash bin.", responses = {
            @ApiResponse(responseCode = "200", content = @Content(schema = @Schema(implementation = TrashList.class))) })
    @GET
    Response getContent()
        throws IOException;

    /**
     * Deletes all items from the trash bin at once.
     *
     * @return Response for successful purge of the trash bin
     * @throws IOException
     */
    @Operation(summary = "Deletes all items from the trash bin.", responses = {
            @ApiResponse(responseCode = "204") })
    @DELETE
    Response deleteAllPermanently()
        throws IOException;
}
