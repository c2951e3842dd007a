package com.talbetia.enterprise.server.rest.api.v4.ostore;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The object store resource. It allows access to the object store of a running job.
 */
@Hidden
@Path("/v4/ostore/{job-id}/{name:.+}")
public interface ObjectStore {

    /**
     * The "job id" to use to access the global object store.
     */
    UUID GLOBAL_ID = new UUID(0, 0);

    /**
     * Add an object to store for the given job.
     *
     * @param jobId The job id of the job to add to, use {@link #GLOBAL_ID} for the global object store.
     * @param name The key/id for the object to add.
     * @param passThrough Whether the result should be sent to the client.
     * @return The response (typically {@link javax.ws.rs.core.Response.Status#OK}).
     * @throws NoSuchElementException If intended object store does not exist.
     * @throws PermissionException If user is not allowed to access job or store.
     * @throws IOException If something went wrong adding the object (Can only be thrown prior to writing response).
     */
    @PUT
    @Consumes(MediaType.WILDCARD)
    Response add(@PathParam("job-id") final UUID jobId, @PathParam("name") final String name,
        @QueryParam("pass-through") @DefaultValue("false") boolean passThrough)
        throws NoSuchElementException, PermissionException, IOException;

    /**
     * Retrieve a job's object from store.
     *
     * @param jobId The job id of the job to retrieve the object from, use {@link #GLOBAL_ID} for the global object
     *            store.
     * @param name The key/id for the object to retrieve.
     * @return The stored object.
     * @throws NoSuchElementException If intended object store does not exist or if object does not exist.
     * @throws PermissionException If user is not allowed to access job or store.
     * @throws IOException If something went wrong retrieving the object (Can only be thrown prior to writing response).
     */
    @GET
    @Produces(MediaType.WILDCARD)
    Response get(@PathParam("job-id") final UUID jobId, @PathParam("name") final String name)
        throws NoSuchElementException, PermissionException, IOException;

}
