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
 * When no format is sent, JAX-RS substitutes "PDF", so the method never sees a null format. The
 * response media type depends on the format, which is why Produces is a wildcard rather than a
 * fixed type. The timeout defaults to -1 when omitted. An IllegalRequestException covers both a
 * job state that does not allow export and a report that does not exist yet.
 */
@Tag(name = "Jobs")
@Path("/v4/jobs/{uuid}/report")
public interface Reports {

    /**
     * Renders the report from the job with the given UUID into the given format.
     * If no format is submitted PDF is used.
     *
     * @param jobId  the job's ID
     * @param format optional export format, or PDF if not set
     * @param timeout optional timeout of the job (in milliseconds)
     * @return the response containing the report
     * @throws PermissionException    if the user has no permission to access the job
     * @throws NoSuchElementException if the job could not be found
     * @throws ExecutorException      if the report could not be rendered due to some internal error
     * @throws IllegalRequestException if the job is in a state that does not allow to export a report or the report is
     *                                not available,
     *                                yet
     * @throws TimeoutException       if the report rendering could not be finished within the timeout
     */
    @Operation(summary = "Renders the report of an executed workflow into a certain format.")
    @GET
    @Produces({ MediaType.WILDCARD})
    Response renderReport(
        @Parameter(description = "The job's ID", required = true) //
        @PathParam("uuid") final UUID jobId, //
        @Parameter(description = "The requested report format.") //
        @QueryParam("format") @DefaultValue("PDF") final String format, //
        @Parameter(description = "Optional timeout in milliseconds.") //
        @QueryParam("timeout") @DefaultValue("-1") final long timeout) //
        throws PermissionException, NoSuchElementException, ExecutorException, IllegalRequestException,
        TimeoutException;

}
