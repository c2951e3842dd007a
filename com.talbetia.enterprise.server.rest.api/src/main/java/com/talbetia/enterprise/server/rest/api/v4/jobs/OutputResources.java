package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The default timeout is 30000 ms (30 seconds), not the -1 used by the other job endpoints, so a
 * request without a timeout waits up to that long on a running job. The wildcard Produces is
 * needed because a resource can have any content type. JAX-RS converts {uuid} with
 * UUID.fromString, and a malformed id fails that conversion, which gives 404 before this method is
 * called.
 */
@Tag(name = "Jobs")
@Path("/v4/jobs/{uuid}/output-resources")
public interface OutputResources {

    /**
     * Returns a resource from a job. The workflow needs to be executed in order to retrieve the resource.
     *
     * @param jobId        the job's ID
     * @param resourceId   the resource's ID
     * @param timeout      the timeout if a the job is still running during the request (in milliseconds)
     * @return the resource
     * @throws PermissionException      if the user has no permission to access the job
     * @throws NoSuchElementException   if the job or resource could not be found
     * @throws ExecutorException        if the resource could not be retrieved due to some internal error
     * @throws IllegalRequestException  if the job is in a state that does not allow to retrieve output resources
     * @throws TimeoutException         if the job could not finish its execution within the timeout
     */
    @GET
    @Operation(summary = "Returns a named output resource from a job.",
        description = "The workflow needs to be executed in order to retrieve the resource.")
    @Produces({ MediaType.WILDCARD})
    @Path("{resourceId}")
    Response getResource(
        @Parameter(description = "The job's ID", required = true) @PathParam("uuid") final UUID jobId, //
        @Parameter(description = "The resource's ID", required = true) @PathParam("resourceId") final String resourceId, //
        @Parameter(description = "Optional timeout in milliseconds.") @QueryParam("timeout") @DefaultValue("30000") final long timeout) //
        throws PermissionException, NoSuchElementException, ExecutorException, IllegalRequestException, TimeoutException; //

}
