package com.talbetia.enterprise.server.rest.api.v4.repository;

import com.talbetia.enterprise.server.rest.api.v4.schedule.ScheduledJob;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobList;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * REST resource which allows to access the scheduled jobs for a specific workflow in the repository.
 */
@Tags({
    // Both tags are declared, so the generated OpenAPI description lists these operations under
    // "Repository" and under "Scheduled Jobs".
    @Tag(
        name = "Repository"),
    @Tag(
        name = "Scheduled Jobs") //
})
@Path("/v4/repository/{path:[^:]*}:scheduled-jobs")
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
public interface ScheduledJobs {

    /**
     * Builds the URI of the scheduled jobs resource for the given repository path.
     *
     * @param baseUri the base URI of the REST interface
     * @param encodedPath the already encoded repository path
     * @return the URI of the scheduled jobs resource
     */
    static URI buildUri(final String baseUri, final String encodedPath) {
        // encodedPath must already be percent-encoded and contain no raw ":". The template
        // {path:[^:]*} ends the path at the first colon, and the ":scheduled-jobs" suffix selects
        // this resource. Example: "Examples/Flow%20A" gives a URI ending in
        // "/v4/repository/Examples/Flow%20A:scheduled-jobs". No slash is inserted after baseUri.
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":scheduled-jobs");
    }

    /**
     * Returns a list of all scheduled jobs for a particular workflow.
     *
     * @param path
     * @return A list of the scheduled jobs for a particular workflow.
     * @throws PermissionException
     */
    @GET
    @Operation(
        summary = "Returns a collection of scheduled jobs for a particular workflow.",
        responses = {@ApiResponse(
            responseCode = "200",
            description = "A list with schedules",
            content = @Content(schema = @Schema(implementation = ScheduledJobList.class)))})
    Response getScheduledJobsAsMason( //
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") //
        String path) //
            throws PermissionException;

    /**
     * Creates a new scheduled job for a particular workflow.
     *
     * @param path
     * @param info request body specifying the information of the scheduled job
     * @return
     * @throws PermissionException
     * @throws IOException
     * @throws InvalidSettingsException
     * @throws IllegalRequestException
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
        summary = "Creates a new scheduled job.",
        responses = @ApiResponse(
            responseCode = "201",
            description = "Information about the new schedule",
            content = @Content(schema = @Schema(implementation = ScheduledJob.class))))
    Response createScheduledJob( //
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") //
        String path, //
        @Parameter(description = "The parameters used to configure the scheduled job.", required = true) //
        ScheduledJobInfo info) //
            throws PermissionException, IOException, InvalidSettingsException, IllegalRequestException;
}
