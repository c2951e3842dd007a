package com.talbetia.enterprise.server.rest.api.v4.repository.configuration;

import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.util.NoSuchElementException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST resource for accessing the configuration of a Workflow.
 */
@Path("/v4/repository/{path:[^:]*}:configuration")
@Produces(MediaType.APPLICATION_JSON)
public interface Configuration {

    /**
     * Helper method for building the URI for a {@link Configuration} instance in the given namespace, for the given
     * workflow item.
     *
     * @param baseUri the base URI for the namespace on the server
     * @param encodedPath the (encoded) path for the workflow item whose configuration should be accessed
     * @return the URI of the configuration for the given workflow
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":configuration");
    }

    /**
     * Downloads the configuration of a workflow.
     *
     * @param path the decoded path of the workflow
     * @return a {@link Response} containing the workflow's configuration
     * @throws NoSuchElementException if the path does not exist
     * @throws PermissionException if the user does not have the required permissions
     * @throws IOException if some other I/O problem occurs
     * @throws IllegalRequestException if the request is invalid
     */
    @GET
    Response getConfiguration(@PathParam("path") final String path)
        throws NoSuchElementException, PermissionException, IOException, IllegalRequestException;
}
