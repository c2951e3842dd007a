package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.JobList;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST endpoint for all jobs
 *
 *
 */
@Tag(name = "Jobs")
@Path(value = "/v4/jobs")
@Produces(value = {"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface AllJobs {

    /**
     * Returns all jobs that are managed by this server.
     *
     * @param username an optional user name to only show the jobs of this user
     * @param filter a filter
     * @return all jobs that are managed by this server. The list will only
     *         contain jobs that the current user can read
     */
    @Operation(summary = "Returns all jobs that are managed by this server.",
        description = "The returned list will only contain jobs that the current user can read. "
                + "Only the administrator can see all jobs.",
        responses = @ApiResponse(responseCode = "200", content = { @Content(schema = @Schema(implementation = JobList.class)) },
                description = "A list with jobs"))
    @GET
    Response getAllJobsAsMason(
        @Parameter(description = "An optional filter to only show the jobs of the specified user. "
                + "If not provided all jobs the current user is allowed to see are returned.")
        @QueryParam(value="user")
        final String username,

        @QueryParam(value="filter")
        @Parameter(hidden = true)
        final String filter);

    /**
     * Get supported features
     * @return the http options
     */
    @OPTIONS
    Response getFeatures();

}
