package com.talbetia.enterprise.server.rest.api.v4.repository.configuration;

import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST resource for accessing the configuration representation of a Workflow.
 */
@Path("/v4/repository/{path:[^:]*}:configurationRepresentation")
@Produces(MediaType.APPLICATION_JSON)
public interface ConfigurationRepresentation {

    /**
     * Downloads the configuration representation of a workflow.
     *
     * @param path the decoded path of the workflow
     * @return a {@link Response} containing the workflow's configuration representation
     * @throws NoSuchElementException if the path does not exist
     * @throws PermissionException if the user does not have the required permissions
     * @throws IOException if some other I/O problem occurs
     * @throws IllegalRequestException if the request is invalid
     */
    @GET
    Response getConfiguration(@PathParam("path") final String path)
        throws NoSuchElementException, PermissionException, IOException, IllegalRequestException;
}
