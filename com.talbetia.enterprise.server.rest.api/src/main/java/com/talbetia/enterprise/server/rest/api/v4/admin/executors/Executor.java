package com.talbetia.enterprise.server.rest.api.v4.admin.executors;

import com.talbetia.enterprise.server.rest.api.v4.admin.executors.ent.ExecutorInfo;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.util.UUID;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Single executor resource, e.g. get information about executor, stop executor
 */
@Path("/v4/admin/executors/{uuid}")
@Produces({"application/vnd.mason+json", "application/json"})
@Tag(name = "Admin")
public interface Executor {

    /**
     * Retrieves Information with the provided executor IDs.
     *
     * @param executorId of executor
     * @param waitTime Time to wait for the executor's info
     * @return {@link ExecutorInfo} representation of one executor
     * @throws IOException
     * @throws PermissionException
     */
    @GET
    @Operation(
        responses = {@ApiResponse(
            responseCode = "200",
            content = {@Content(schema = @Schema(implementation = ExecutorInfo.class))},
            description = "Information about a single executor")},
        description = "Returns the information for the provided executor.",
        summary = "Returns the executor's information.")
    Response getExecutorInformation(@PathParam("uuid")
    @Parameter(description = "The executor's ID")
    final UUID executorId,
    @DefaultValue("5000")@QueryParam("wait")
        @Parameter(description = "Parameter to set the wait time for the executor's responses. "
            + "Time in milliseconds, the default is 5000.")
        final long waitTime)
            throws IOException, PermissionException;

    /**
     * Stop the provided executor.
     * <p>
     * All running jobs will be cancelled and swapped out to the server.
     *
     * @param executorId the {@link UUID} of the executor
     * @param timeout optional timeout in milliseconds. The default value is {@code 30_000} milliseconds.
     * @return the response
     * @throws PermissionException
     * @throws ExecutorException
     */
    @DELETE
    @Operation(
        description = "Stops the provided executor. All running jobs will be cancelled and swapped out to the server.",
        summary = "Stops an executor")
    @Produces("text/plain")
    Response stopExecutor(@PathParam("uuid")
    @Parameter(description = "The executor's ID")
    final UUID executorId,
                          @QueryParam("timeout") @DefaultValue("30000")
                              @Parameter(description = "Optional timeout in milliseconds.")
                          final long timeout)
            throws PermissionException, ExecutorException;

    /**
     * Updates the executor
     *
     * @param executorId of the executor
     * @param timeout optional timeout in milliseconds. The default value is {@code 30_000} milliseconds.
     * @param options The options that can be changed
     * @return information about the executor
     * @throws PermissionException
     * @throws ExecutorException
     */
    @PATCH
    @Operation(
        description = "The sent data will be parsed and checked if the provided option of the executor can be changed.",
        summary = "Changes the options of the executor.",
        responses = {@ApiResponse(
            content = {@Content(schema = @Schema(implementation = ExecutorInfo.class))},
            description = "Information about a single executor")})
    @Consumes("application/json")
    Response updateExecutor(@PathParam("uuid")
    @Parameter(description = "The executors ID", required = true)
    final UUID executorId,
        @DefaultValue("{}")
        @RequestBody(content = {@Content(
            examples = {
                @ExampleObject("{ \"isDraining\": true }")})
        })
        final JsonObject options,
        @QueryParam("timeout")
        @DefaultValue("30000")
        @Parameter(description = "Optional timeout in milliseconds.")
        final long timeout) throws PermissionException, ExecutorException;
}
