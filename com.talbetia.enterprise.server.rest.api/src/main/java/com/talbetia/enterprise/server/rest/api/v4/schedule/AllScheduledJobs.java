package com.talbetia.enterprise.server.rest.api.v4.schedule;

import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobList;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * All available under <code>GET /v4/scheduled-jobs</code>.
 *
 *
 */
@Tag(name = "Scheduled Jobs")
@Path("/v4/scheduled-jobs")
@Produces({"application/vnd.mason+json", "application/json"})
public interface AllScheduledJobs {

    /**
     * Returns a collection of all scheduled jobs viewable by the current user.
     * @return mason representation
     * @throws IOException
     */
    @Operation(summary = "Returns a collection of all scheduled jobs viewable by the current user.",
        responses = @ApiResponse(
            responseCode = "200",
            content = @Content(schema = @Schema(implementation = ScheduledJobList.class)),
            description = "A list with schedules"))
    @GET
    Response getScheduledJobsAsMason() throws IOException;

    /**
     * Answers an OPTIONS request on this resource.
     *
     * @return the actual response
     */
    @OPTIONS
    Response getFeatures();
}
