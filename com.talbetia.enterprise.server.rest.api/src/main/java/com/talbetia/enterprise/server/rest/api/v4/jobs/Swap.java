package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Both PUT operations share this path. storeSwappedJob declares zip Consumes types and swapJob
 * declares none, so JAX-RS sends a PUT with a zip Content-Type to storeSwappedJob, as the more
 * specific match, and every other PUT to swapJob. Adding a Consumes to swapJob that overlaps the
 * zip types would make the two ambiguous. getSwappedJob overrides the class-level JSON Produces
 * with the zip types. The two Hidden operations are left out of the generated OpenAPI description
 * but are still served.
 */
@Tag(name = "Jobs")
@Path("/v4/jobs/{uuid}/swap")
@Produces({ "application/vnd.mason+json", "application/json" })
public interface Swap {

    /**
     * Swaps an existent job to disk. If a job is currently maintained in memory on an executor it will be, if possible,
     * persisted to disk.
     *
     * @param jobId   ID of the workflow whose executor state(s) should be saved
     * @param timeout optional timeout in milliseconds
     * @return a response containing the status and for hopefully the location of the swapped job
     * @throws PermissionException   if no permission to access the job
     * @throws IOException           if there was an I/O failure
     * @throws ExecutorException     if there was an internal failure
     * @throws TimeoutException      if the job could not be swapped within the timeout
     */
    @Operation(summary = "Swaps a currently running job to disk.",
        description = "If a job is currently maintained in memory on an executor it"
        + " will be, if possible, persisted to disk.",
        responses = @ApiResponse(responseCode = "200"))
    @PUT
    Response swapJob(@Parameter(description = "The ID of the job.", required = true)
    @PathParam("uuid") UUID jobId,
    @Parameter(description="Optional timeout (in milliseconds).")
    @QueryParam("timeout") @DefaultValue("-1") long timeout)
            throws PermissionException, IOException, ExecutorException, TimeoutException;

    /**
     * Stores a swapped job on the server.
     *
     * @param jobId     the ID of the job
     * @return <code>201 Created</code> with the URI of the stored job
     * @throws PermissionException     if no permission to access the job
     * @throws IOException             if there was an I/O failure
     * @throws IllegalRequestException if there was already an stored instance of the job
     */
    @Hidden
    @PUT
    @Consumes({ "application/vnd.knime.workflow+zip", "application/zip" })
    Response storeSwappedJob(@PathParam("uuid") UUID jobId)
            throws PermissionException, IOException, IllegalRequestException;

    /**
     * Gets a stored swapped job. Unlike loading a job, this operation retrieves the swapped job as stored on the server
     * but it does not set the job back to be executing.
     *
     * @param jobId     the ID of the job
     * @return the workflow in form of a zip file
     * @throws PermissionException     if no permission to access the job
     * @throws IOException             if there was an I/O failure
     */
    @Hidden
    @GET
    @Produces({ "application/vnd.knime.workflow+zip", "application/zip" })
    Response getSwappedJob(@PathParam("uuid") UUID jobId)
            throws PermissionException, IOException;

}
