package com.talbetia.enterprise.server.rest.api.v4.schedule;

import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * CRUD operations for a given scheduled job.
 *
 *
 */
@Tag(name = "Scheduled Jobs")
@Path("/v4/scheduled-jobs/{uuid}")
@Produces({"application/vnd.mason+json", "application/json"})
public interface ScheduledJob {

    /**
     * Get the scheduled job information.
     * @param uuid the scheduled job's uuid
     * @return The scheduled job information
     * @throws PermissionException
     * @throws IllegalArgumentException
     */
    @Operation(summary = "Returns scheduled job information.",
        responses = @ApiResponse(
            responseCode = "200",
            content = @Content(schema = @Schema(implementation = ScheduledJobInfo.class)),
            description = "Information about a schedule"))
    @GET
    Response getScheduledJobAsMason(@Parameter(description = "The scheduled job's ID", required = true) @PathParam("uuid") UUID uuid)
        throws PermissionException, IllegalArgumentException;

    /**
     * Delete a scheduled job.
     *
     * @param uuid the scheduled job's uuid
     * @return an empty response in case the job was deleted.
     * @throws PermissionException
     * @throws IOException
     */
    @Operation(summary = "Deletes the specified scheduled job.", responses = {@ApiResponse(responseCode = "204")})
    @DELETE
    Response deleteScheduledJob(@Parameter(description = "The scheduled job's ID", required = true) @PathParam("uuid") UUID uuid)
        throws PermissionException, IOException;

    /**
     * Update a scheduled job.
     *
     * @param uuid the scheduled job's uuid
     * @param scheduledJobInfo the new scheduled job needed for modification
     * @return an empty response in case the job was modified.
     * @throws PermissionException
     * @throws IOException
     * @throws InvalidSettingsException
     * @throws IllegalRequestException
     */
    @Operation(summary = "Updates an existing scheduled job.", responses = {@ApiResponse(responseCode = "204")})
    @PUT
    @Consumes("application/json")
    Response modifyScheduledJob(@Parameter(description = "The scheduled job's ID", required = true) @PathParam("uuid") UUID uuid,
        @Parameter(description = "The updated scheduled job info") final ScheduledJobInfo scheduledJobInfo)
        throws PermissionException, IOException, InvalidSettingsException, IllegalRequestException;
}
