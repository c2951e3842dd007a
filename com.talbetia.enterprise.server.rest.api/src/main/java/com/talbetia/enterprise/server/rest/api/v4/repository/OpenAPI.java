package com.talbetia.enterprise.server.rest.api.v4.repository;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.net.URI;
import java.util.NoSuchElementException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Defines the "path:openapi" resource which provides a OpenAPI definition for a workflow's configuration.
 */
@Hidden
@Path("/v4/repository/{path:[^:]*}:openapi")
@Produces({"application/openapi+json", MediaType.APPLICATION_JSON})
public interface OpenAPI {

    /**
     * Builds the URI of the openapi resource for the given repository path.
     *
     * @param baseUri the base URI of the REST interface
     * @param encodedPath the already encoded repository path
     * @return the URI of the openapi resource
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // encodedPath must already be percent-encoded and contain no raw ":". The template
        // {path:[^:]*} ends the path at the first colon, and the ":openapi" suffix selects this
        // resource. Example: "Examples/Flow%20A" gives a URI ending in
        // "/v4/repository/Examples/Flow%20A:openapi". No slash is inserted after baseUri.
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":openapi");
    }

    /**
     * @param path The path to the workflow to obtain the open api definition of.
     * @param showInUI Whether the definition is requested for display in the UI.
     * @return The open api definition of the provided path
     * @throws NoSuchElementException If the openapi definition could not be found, if no open api definition is provided
     *             this exception is thrown.
     * @throws PermissionException If the user does not have permissions to obtain the open api definition.
     * @throws IOException If some error occurred during retrieving the open api definition.
     */
    @GET
    Response getOpenAPIDescription(@PathParam("path") String path,
        @QueryParam("showInUI") @DefaultValue("false") boolean showInUI)
        throws NoSuchElementException, PermissionException, IOException;

}
