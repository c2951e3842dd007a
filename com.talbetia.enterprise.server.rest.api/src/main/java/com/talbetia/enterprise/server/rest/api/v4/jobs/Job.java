package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.json.JsonValue;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * A REST endpoint for a job
 *
 *
 */
@Tag(name = "Jobs")
@Path(value = "/v4/jobs/{uuid}")
@Produces(value={"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Job {

    /**
     * Get all information for the given job ID
     * @param jobId the job's ID
     * @return the job
     *
     * @throws PermissionException when the user is not entitled to see job information
     * @throws ExecutorException when the job could not be found
     */
    @Operation(summary = "Returns all information for the given job ID.",
            responses = {
                @ApiResponse(
                  content = {@Content(schema = @Schema(implementation = WorkflowJob.class))},
                  description = "Information about the job"
                )
             }
    )
    @GET
    Response getJobAsMason(
            @Parameter(description="The job's ID")
            @PathParam(value = "uuid")
            final UUID jobId) throws PermissionException, ExecutorException;


    /**
     * Deletes the job.
     *
     * @param jobId The job's ID
     * @return the response
     * @throws PermissionException When the user is not allowed to delete the job
     * @throws ExecutorException When the job could not be deleted
     */
    @Operation(summary = "Deletes a Job")
    @DELETE
    @Produces(value = MediaType.TEXT_PLAIN)
    Response deleteJob(@Parameter(description="The job's ID") @PathParam(value = "uuid") final UUID jobId)
            throws PermissionException, ExecutorException;

    /**
     * Modifies the given job with the values from the given object.
     * Note, that not all properties can be updated as some properties
     * are read-only. If the current and the updated values for
     * read-only properties are different no update is performed
     * and an error is raised.
     *
     * @param jobId the job's job ID
     * @param workflowInfo the object containing the changed values
     * @param reset if the job should be reset
     *
     * @return empty response
     *
     * @throws PermissionException if the user has not read access to the job
     * @throws ExecutorException if the job could not be found
     * @throws InvalidSettingsException if the job had an implementation-specific error
     * @throws IOException when the job instance could not be loaded
     * @throws IllegalRequestException if the job could not be updated due to wrong updated values for read only properties
     */
    @PUT
    @Operation(summary = "Modifies an existing job using the values from the passed object.",
            description = "Note that not all properties can be updated because some properties are read-only. If the current and the " +
                          "updated values for read-only properties are different no update is performed and an error is raised.",
            responses = @ApiResponse(responseCode = "204"))
    @Produces(value = MediaType.TEXT_PLAIN)
    @Consumes(value = { MediaType.APPLICATION_JSON, "application/vnd.mason+json"})
    Response modifyJob(
            @Parameter(description="The job's ID")
            @PathParam(value = "uuid")
            final UUID jobId,

            @Parameter(description="A WorkflowJob object containing updated values.")
            final WorkflowJob workflowInfo,

            @Parameter(description="If the job should be reset")
            @QueryParam(value="reset")
            final boolean reset
            ) throws PermissionException, ExecutorException, InvalidSettingsException, IOException, IllegalRequestException;

    /**
     * Executes the given workflow job. If a workflow is part of the given object it is ignored during execution.
     * If data (i.e. input parameters) are sent as part of the request they will be used instead of the job's
     * currently set data. If no data are sent the currently set data (if any) is used.
     * @param jobId the identifier of the job to be executed
     * @param reset true if the job should be reset prior to execution
     * @param async true if the method should return immediately after scheduling execution
     * @param timeout optional timeout, i.e. the maximum execution time in milliseconds
     * @param inputParameters Input values containing the current input parameters
     * @return the workflow job
     *
     * @throws PermissionException when the user is not entitled to see job information
     * @throws ExecutorException when the job could not be found
     * @throws TimeoutException when the job did not finish before the timeout occurred
     * @throws IllegalRequestException when the request could not be processed properly
     */
    @Operation(
        summary = "Executes the given job",
        responses = {
            @ApiResponse(content = {@Content(schema = @Schema(implementation = WorkflowJob.class))},
                        description = "Information about the job")},
        description = "If no data is sent the job is executed with the current input parameters (if there are any),"
                + " otherwise the input parameters are set according to the JSON map that is sent in the request body."
                + " This method can only be used to send inline JSON input parameters.\n"
                + "By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the "
                + "server to return only the job's output values instead of all metadata."
    )
    @POST
    @Consumes(value = { MediaType.APPLICATION_JSON})
    Response executeJob(
            @Parameter(description="The job's ID", required = true) @PathParam(value = "uuid") final UUID jobId,
            @Parameter(description="Set to true if the job should be reset prior to execution.")
            @QueryParam(value="reset")
            @DefaultValue(value="false")
            final boolean reset,
            @Parameter(description="True if the call should return immediately after starting execution")
            @QueryParam(value="async")
            @DefaultValue("false")
            final boolean async,
            @Parameter(description = "Map of json values used as input parameters")
            @DefaultValue(value = "{}")
            final Map<String, JsonValue> inputParameters,
            @Parameter(description = "Optional timeout in milliseconds.")
            @QueryParam(value="timeout")
            @DefaultValue(value = "600000") // 10 minutes by default
            final long timeout
            ) throws PermissionException, ExecutorException, TimeoutException, IllegalRequestException;

    /**
     * Executes the given workflow job Input parameters are contained as multiform post data.
     * If a workflow is part of the given object it is ignored during execution.
     * If data (i.e. input parameters) are sent as part of the request they will be used instead of the job's
     * currently set data. If no data are sent the currently set data (if any) is used.
     * @param jobId the identifier of the job to be executed
     * @param reset true if the job should be reset prior to execution
     * @param async true if the method should return immediately after scheduling execution
     * @param timeout optional timeout, i.e. the maximum execution time in milliseconds
     *
     * @return the workflow job
     *
     * @throws PermissionException when the user is not entitled to see job information
     * @throws ExecutorException when the job could not be found
     * @throws TimeoutException when the job did not finish before the timeout occurred
     * @throws IOException when the job's input parameters could not be loaded
     * @throws IllegalRequestException when the request could not be processed properly
     */
    @POST
    @Operation(
        summary = "Executes the given job using input data sent as a <tt>multipart/form-data</tt> request.",
        responses = {
            @ApiResponse(content = {@Content(schema = @Schema(implementation = WorkflowJob.class))},
                        description = "Information about the job")},
        description = "Each input parameter or resource is one part of the content.\n"
                + "By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the "
                + "server to return only the job's output values instead of all metadata."
    )
    @Consumes(value = { MediaType.MULTIPART_FORM_DATA})
    Response executeJob(
            @Parameter(description="The job's ID", required = true)
            @PathParam(value = "uuid")
            final UUID jobId,
            @Parameter(description="True if the workflow should be reset before execution")
            @QueryParam(value="reset")
            @DefaultValue(value="false")
            final boolean reset,
            @Parameter(description="True if the call should return immediately after starting execution")
            @QueryParam(value="async")
            @DefaultValue("false")
            final boolean async,
            @QueryParam(value="timeout")
            @DefaultValue(value = "600000") // 10 minutes by default
            final long timeout
            ) throws PermissionException, ExecutorException, IOException, TimeoutException,
            IllegalRequestException;


    /**
     * Cancels execution of the given job.
     * It's not guaranteed that the jobs indeed stops executing, this call 'only' sends a request to the job to stop
     * its execution. Inspect the state of the job in order to wait until  execution has really finished.
     * If the job is not executing, calling this method has no effect.
     * @param jobId the identifier of the job to be executed
     * @return the response
     * @throws PermissionException if the user has not enough rights to execute the job
     * @throws ExecutorException if an error occurs while executing the job
     */
    @Path("execution")
    @Operation(
        summary = "Cancels execution of the given job.",
        description = "It's not guaranteed that the jobs indeed stops executing, this call " +
            "'only' sends a request to the job to stop its execution. Inspect the state of the" +
            " job in order to wait until  execution has really finished. " +
            "If the job is not executing, calling this method has no effect.")
    @DELETE
    Response cancelExecution(
            @Parameter(description="The job's ID", required = true)
            @PathParam(value = "uuid")
            final UUID jobId
            ) throws PermissionException, ExecutorException;
}
