package com.talbetia.enterprise.server.rest.api.v4.admin.executors;

import com.talbetia.enterprise.server.rest.api.v4.admin.executors.ent.ExecutorInfoList;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * All executors resource, list all executors
 */
@Path("/v4/admin/executors")
@Produces({"application/vnd.mason+json", "application/json"})
@Tag(name = "Admin")
public interface AllExecutors {

    /**
     * Lists all executors and their current information
     *
     * @param waitTime Time to wait for the executor's info
     *
     * @return {@link ExecutorInfoList} list of executor information.
     * @throws IOException
     * @throws PermissionException
     */
    @GET
    @Operation(
        responses = {@ApiResponse(
            responseCode = "200",
            content = {@Content(schema = @Schema(implementation = ExecutorInfoList.class))},
            description = "Information about all executors")},
        summary = "Returns a collection of all executor's informations.")
    Response getExecutorInformation(@DefaultValue("5000")@QueryParam("wait")
        @Parameter(description = "Parameter to set the wait time for the executor's responses. "
            + "Time in milliseconds, the default is 5000.")
        final long waitTime)
        throws IOException, PermissionException;

    /**
     * Provides the supported HTTP method information.
     *
     * @return Response object with all supported HTTP methods.
     */
    @OPTIONS
    Response getFeatures();

}
