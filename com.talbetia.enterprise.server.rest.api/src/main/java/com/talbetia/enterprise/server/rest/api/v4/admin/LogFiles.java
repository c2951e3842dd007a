/*
 * Declares a JAX-RS GET at /v4/admin/logs that returns a ZIP archive of the server and executor
 * log files. The archive can be limited to a date range given as query parameters.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin;

import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The interface has no class-level Produces, so only the application/zip set on the method
 * applies.
 */
@Tag(name = "Admin")
@Path("/v4/admin/logs")
public interface LogFiles {


    /**
     * Both dates arrive as raw strings. Because no DefaultValue is set, each one is null when its
     * query parameter is missing. The yyyy-mm-dd format is only documented here, and parsing the
     * dates is left to the implementation.
     */
    @Operation(summary = "Returns a ZIP file with all log files, i.e. executor(s) and server.",
        responses = @ApiResponse(
            responseCode = "200",
            description = "A zip file with all logs.",
            content = @Content(mediaType = "application/zip")))
    @GET
    @Produces("application/zip")
    Response getAllLogs(
        @Parameter(description = "Optional start date of the logs using format yyyy-mm-dd")
        @QueryParam("fromDate") String fromDate,
        @Parameter(description = "Optional end date of the logs using format yyyy-mm-dd")
        @QueryParam("toDate") String toDate)
        throws PermissionException, IOException, IllegalRequestException;

}
