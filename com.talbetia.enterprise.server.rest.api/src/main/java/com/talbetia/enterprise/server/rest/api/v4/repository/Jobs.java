package com.talbetia.enterprise.server.rest.api.v4.repository;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.JobList;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeoutException;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * Defines access to the jobs resource of workflows in the server repository. The job resource is only available for
 * workflows and is used to create new jobs or to obtain the list of all jobs for a workflow.
 */
@Tag(name = "Repository")
@Path("/v4/repository/{path:[^:]*}:jobs")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface Jobs {

    /**
     * Builds the URI of the jobs resource for the given repository path.
     *
     * @param baseUri the base URI of the REST interface
     * @param encodedPath the already encoded repository path
     * @return the URI of the jobs resource
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // encodedPath is joined verbatim, so the caller must have percent-encoded it already. An
        // illegal character such as a raw space makes URI.create throw IllegalArgumentException.
        // No slash is added after baseUri, so a baseUri ending in "/" produces a double slash. The
        // path must not contain a raw ":", because the template {path:[^:]*} stops the path at the
        // first colon. The ":jobs" suffix is what routes the request to this resource rather than
        // to Repository. Example: encodedPath "Examples/Flow%20A" gives a URI ending in
        // "/v4/repository/Examples/Flow%20A:jobs". An empty encodedPath gives
        // "/v4/repository/:jobs", which the template accepts as the root. For the root,
        // getJobsAsMason returns all jobs. A null encodedPath is concatenated as the text "null".
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":jobs");
    }

    /**
     * Returns a collection of all jobs for the given workflow.
     *
     * @param path
     * @param filter Optional filter for jobs.
     * @return A collection of all jobs for a workflow or else all jobs if the path refers to the root node.
     * @throws PermissionException
     * @throws ExecutorException
     */
    @GET
    @Operation(summary = "Returns a collection of all jobs for the given workflow.", responses = {
        @ApiResponse(responseCode = "200", description = "A list with jobs",
            content = @Content(schema = @Schema(implementation = JobList.class))) })
    Response getJobsAsMason( //
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") //
        String path, //
        @Parameter(hidden = true) //
        @QueryParam("filter") //
        String filter //
    ) throws PermissionException, ExecutorException;

    /**
     * Creates a new job from a workflow.
     * @param path
     * @param timeout
     * @param wizardExecution
     * @param asyncLoading
     * @param configuration
     * @return
     * @throws ExecutorException
     * @throws IOException
     * @throws PermissionException
     * @throws WrongTypeException
     * @throws TimeoutException
     * @throws InterruptedException
     */
    @POST
    @Operation(
        summary = "Creates a new job from the given workflow.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Information about the job",
                content = @Content(schema = @Schema(implementation = WorkflowJob.class)))},
        description = "Creates new job from the given workflow using the provided configuration and actions. "
                        + "If no configuration is provided the default configuration of the workflow will be used.")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createNewJobAsMason(
        @Parameter(description = "The path to the workflow.", required = true)//
        @PathParam("path") //
        final String path,
        @Parameter(description = "Optional timeout in milliseconds.") //
        @QueryParam("timeout") //
        @DefaultValue("-1") //
        final long timeout,
        @Parameter(hidden = true) //
        @QueryParam("wizardExecution") //
        @DefaultValue("false") //
        final boolean wizardExecution,
        @Parameter(description = "Optional boolean if the request should should return immediately with the ID of the "
                                    + "job (true) or if it waits for the executor to load the job (false).") //
        @QueryParam("asyncLoading") //
        @DefaultValue("false") //
        final boolean asyncLoading,
        @Parameter(description = "Configuration of the workflow.") //
        final JsonObject configuration)
        throws ExecutorException, IOException, PermissionException, WrongTypeException, TimeoutException, InterruptedException, InvalidSettingsException, IllegalRequestException;
}
