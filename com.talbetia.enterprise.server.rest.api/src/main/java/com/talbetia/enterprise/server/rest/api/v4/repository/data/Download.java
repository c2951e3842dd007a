package com.talbetia.enterprise.server.rest.api.v4.repository.data;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Resource for downloading a repository item. The returned content depends on the type of the item; zip files can be
 * compressed with the level given by the query parameter compressionLevel (0-9).
 */
@Path("/v4/repository/{path:[^:]*}:data")
@Tag(name = "Repository")
public interface Download {

    /**
     * Helper method for building the URI for a {@link Download} instance in the given namespace, for the given
     * repository item.
     *
     * @param baseUri the base URI for the namespace on the server
     * @param encodedPath the (encoded) path for the repository item that should be downloaded
     * @return the URI for downloading the given item
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":data");
    }

    /**
     * Downloads the given path. The downloaded content depends on the item's type.
     *
     * @param path The path of the repository item.
     * @param compressionLevel The compression level for the zip file (0-9)
     * @return A {@link Response} containing the content of this repository item.
     * @throws IOException If an (internal) I/O exception occurs
     * @throws PermissionException If the user does not have the required permissions
     */
    @GET
    @Operation(summary = "Downloads the given path.", description = "The returned content depnds on the path's type.",
               responses = @ApiResponse(responseCode = "200"))
    @Produces(MediaType.WILDCARD)
    public Response download(
        @Parameter(description = "The path to the repository item.", required = true) @PathParam("path") final String path,
        @Parameter(description = "An optional compression level for the zip file. (0-9)")//
        @QueryParam("compressionLevel") @DefaultValue("1") final int compressionLevel)//
        throws PermissionException, IOException;
}
