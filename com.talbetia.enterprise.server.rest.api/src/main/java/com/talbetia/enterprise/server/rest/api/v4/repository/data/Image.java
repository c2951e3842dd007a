package com.talbetia.enterprise.server.rest.api.v4.repository.data;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Resource for accessing the SVG image for a workflow, if there is any.
 */
@Path("/v4/repository/{path:[^:]*}:image")
@Tag(name = "Repository")
public interface Image {

    /**
     * Helper method for building the URI for a {@link Image} instance for the given workflow within the given base URI.
     *
     * @param baseUri the base URI of the repository on the server
     * @param encodedPath the (encoded) path for the workflow item whose image should be accessed
     * @return the URI of the image for the given workflow
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":image");
    }

    /**
     * Returns the SVG image of the given repository item.
     *
     * @param path The repository path of the item.
     * @return A {@link Response} containing the image as an SVG document.
     * @throws IOException If an (internal) I/O exception occurs
     * @throws PermissionException If the user does not have the required permissions
     */
    @GET
    @Operation(summary = "Returns the SVG image of the given repository item, if it exists.",
               responses = @ApiResponse(responseCode = "200", content = @Content(mediaType = "image/svg+xml"),
                                        description = "An SVG image"))
    @Produces("image/svg+xml")
    public Response getSVG(@Parameter(description = "The path to the workflow.", required = true)
    @PathParam("path") final String path)//
        throws PermissionException, IOException;

}
