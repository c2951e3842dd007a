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
 * JAX-RS matches the Accept header against the two class-level media types, so a request that
 * accepts neither JSON nor XML is rejected with 406 before the method runs. The format query
 * parameter has no default and arrives as null when omitted. includeExecutionInfo is a primitive
 * boolean converted with Boolean.valueOf, so any value other than "true" (in any case) means
 * false, and leaving it out means true.
 */
@Tag(name = "Jobs")
@Path("/v4/jobs/{uuid}/workflow-summary")
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
public interface WorkflowSummary {


    /**
     * Generates the workflow summary document. The workflow summary document serves as a detailed structured description
     * of a job's workflow including it's structure, configuration, runtime environment (optional), port specifications,
     * node & workflow annotations, and more.
     *
     * @param jobId                 the ID of the job
     * @param format                the format in which to generate the workflow summary, allowed are JSON or XML
     * @param includeExecutionInfo
     *            Whether to include execution info (such as installed plugins i.e. runtime environment, summaries on
     *            port objects (such as table dimensions) or node execution statistics (start time, execution time
     *            etc.)
     * @return the response containing the workflow summary document
     * @throws PermissionException     if the user has no permission to access the job's workflow
     * @throws ExecutorException       on internal error generating the document
     * @throws NoSuchElementException  if no such job exists
     * @throws TimeoutException        if the job could not be finished in the given timeout
     */
    @GET @Operation(summary = "Generates the workflow summary document.",
        description = "The workflow summary document serves as a detailed structured description"
            + " of a job's workflow including it's structure, configuration, runtime environment (optional),"
            + " port specifications, node & workflow annotations, and more.")
    Response getWorkflowSummary( //
            @Parameter(description="The job's ID", required = true) @PathParam("uuid") UUID jobId,
            @Parameter(description="The format in which to generate the workflow summary, allowed"
                + " are JSON or XML") @QueryParam("format") String format, //
                @Parameter(description="Whether to include execution info ,such as"
                    + " installed plugins (i.e. runtime\nenvironment), summaries on port objects (such as table"
                    + " dimensions) or node execution statistics (start\ntime, execution time etc.) ")
            @QueryParam("includeExecutionInfo") @DefaultValue("true") boolean includeExecutionInfo //
        ) throws PermissionException, ExecutorException, NoSuchElementException, TimeoutException,
            IllegalRequestException; //

}
