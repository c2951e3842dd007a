package com.talbetia.enterprise.server.rest.api.v4.admin.config;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Rest API interface for managing the server configuration.
 *
 */
@Tag(name = "Admin")
@Path("/v4/admin/configuration")
public interface ServerConfiguration {

    /**
     * Get the current server configuration with full details for the options
     *
     * @param details true if details about every option should be returned;
     *      false if only the current value should be returned
     * @return the current server configuration containing the (recommended) total set of configuration options;
     *      but at least all currently active ones, e.g., the product changed in-between
     * @throws PermissionException
     */
    @Operation(summary = "Returns the server configuration",
        responses = @ApiResponse(
            responseCode = "200",
            description = "The complete configuration",
            content = @Content(examples = {
                @ExampleObject(
                    value = "{ \"com.talbetia.server.option1\": \"value1\", \"com.talbetia.server.option2\", \"value2\" }"),
                @ExampleObject(
                    value = "{ \"com.talbetia.server.option1\": {"
                            + "\"value\": \"value1\", "
                            + "\"default\": \"default\", "
                            + "\"requires restart\": TRUE, "
                            + "\"description\": \"Description\", "
                            + "\"type\": \"STRING\" } }")
            })
        ))
    @GET
    @Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
    Response getConfiguration(
            @Parameter(description = "true if details about every option such as a description, should be returned;\n"
                    + "false if only the current value should be returned")
            @QueryParam("details") @DefaultValue("false") boolean details) throws PermissionException;


    /**
     * Get the current option configuration.
     *
     * @param option identifier for the option to get
     * @return option value as String
     * @throws PermissionException
     */
    @Operation(summary = "Returns a single server configuration option",
        responses = @ApiResponse(
            responseCode = "200",
            description = "The value of requested configuration option.",
            content = @Content(mediaType = MediaType.TEXT_PLAIN)))
    @Path("{option}")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    Response getConfiguration(@PathParam("option") String option) throws PermissionException;


    /**
     * Update the given configuration and reset any options not specified as defaults.
     *
     * @param configuration the new server configuration as {@link JsonObject}
     * @return the updated configuration as JSON
     * @throws IOException in case a configuration file could not be written to
     * @throws PermissionException
     */
    @Operation(summary = "Updates the complete server configuration thereby resetting missing options",
        responses = @ApiResponse(
            responseCode = "200",
            description = "The complete server configuration",
            content = @Content(examples = {
                @ExampleObject(
                    value = "{ \"com.talbetia.server.option1\": \"value1\", \"com.talbetia.server.option2\", \"default\" }")
            })
        ))
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
    Response updateConfigurationWithReset(
            @RequestBody(
                content = @Content(examples = {
                    @ExampleObject(
                        value = "{ \"com.talbetia.server.option1\": \"value1\" }")
                })
            )JsonObject configuration) throws PermissionException, IOException;

    /**
     * Update the given configuration leaving any options which are not specified untouched.
     *
     * @param configuration the new server configuration as {@link JsonObject}
     * @return the update configuration as JSON
     * @throws IOException in case a configuration file could not be written to
     * @throws PermissionException
     */
    @Operation(summary = "Updates the complete server configuration retaining missing options",
        responses = @ApiResponse(
            responseCode = "200",
            description = "The complete server configuration",
            content = @Content(examples = {
                @ExampleObject(
                    value = "{ \"com.talbetia.server.option1\": \"value1\", \"com.talbetia.server.option2\", \"current value\" }")
            })
        ))
    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({ "application/vnd.mason+json", MediaType.APPLICATION_JSON })
    Response updateConfigurationWithRetain(
            @RequestBody(
               content = @Content(examples = {
                   @ExampleObject(
                       value = "{ \"com.talbetia.server.option1\": \"value1\" }")
               })
            )JsonObject configuration) throws PermissionException, IOException;

    /**
     * Update the given configuration option only. The given value is stored including a available additional validation.
     *
     * @param option identifier of the option to set
     * @param value the new option value as String
     * @return the updated value as String, possible changed during save
     * @throws PermissionException
     * @throws IOException
     */
    @Operation(summary = "Updates a single server configuration option",
        responses = @ApiResponse(
            responseCode = "200",
            description = "The updated value of the configuration option.",
            content = @Content(mediaType = MediaType.TEXT_PLAIN)))
    @PUT
    @Path("{option}")
    @Consumes(MediaType.TEXT_PLAIN)
    Response updateConfiguration(@PathParam("option") String option, String value)
            throws PermissionException, IOException;
}
