package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * Requests for executing a workflow with a raw HTTP Node.
 */
@Tags({ @Tag(name = "Jobs"), @Tag(name = "Repository") })
@Path("/v4/repository/{path:[^:]*}:raw-execution")
@Produces("*/*")
@Consumes("*/*")
public interface RawExecution {

    /**
     * Makes a generic request to the provided workflow.
     * <p>
     * This class makes a generic request to the provided workflow which must contains exactly one Container Input (Raw
     * HTTP) node and one Container Output (Raw HTTP). The called workflows will receive the raw request data through the
     * input node. It can return arbitrary data through the output node which will be the result of this call. The KNIME
     * Server will not interpret the data at all.
     * <p>
     * Since it's a GET request you cannot pass any data in the request body. Use the POST request version if you want
     * to send data.
     *
     * @param pathAndQuery path to the workflow
     * @param format optional report format
     * @param timeout optional timeout in milliseconds
     * @return a response with the raw result
     * @throws PermissionException
     * @throws ExecutorException
     * @throws WrongTypeException
     * @throws IOException
     * @throws IllegalRequestException
     * @throws TimeoutException
     * @throws InterruptedException
     * @throws InvalidSettingsException could occur if the settings can't be populated in the raw HTTP node
     */
    @Operation(
        summary = "Makes a generic request to the provided workflow.",
        description = "This class makes a generic request to the provided workflow which must contains exactly one Container Input (Raw HTTP) node and one Container Output (Raw HTTP). "
            + "The called workflows will receive the raw request data through the input node. It can return arbitrary data "
            + "through the output node which will be the result of this call. The KNIME Server will not interpret the data at all. "
            + "Since it's a GET request you cannot pass any data in the request body. Use the POST request version if you want to send data.")
    @GET
    Response executeGenericJob(@Parameter(
        description = "The path to the workflow.",
        required = true) @PathParam("path") String pathAndQuery,
        @Parameter(
            description = "Optional report format in case the workflow outputs a report.") @QueryParam(
                value = "format") String format,
        @Parameter(
            description = "Optional timeout in milliseconds.") @QueryParam(
                value = "timeout") @DefaultValue(
                    value = "600000") long timeout)
        throws PermissionException,
        ExecutorException,
        WrongTypeException,
        IOException,
        IllegalRequestException,
        TimeoutException,
        InterruptedException,
        InvalidSettingsException;

    /**
     * Makes a generic request to the provided workflow.
     * <p>
     * This class makes a generic request to the provided workflow which must contains exactly one Container Input (Raw
     * HTTP) node and one Container Output (Raw HTTP). The called workflows will receive the raw request data through the
     * input node. It can return arbitrary data through the output node which will be the result of this call. The KNIME
     * Server will not interpret the data at all.
     *
     * @param pathAndQuery path to the workflow
     * @param format optional report format
     * @param timeout optional timeout in milliseconds
     * @return a response with the raw result
     * @throws PermissionException
     * @throws ExecutorException
     * @throws WrongTypeException
     * @throws IOException
     * @throws IllegalRequestException
     * @throws TimeoutException
     * @throws InterruptedException
     * @throws InvalidSettingsException could occur if the settings can't be populated in the raw HTTP node
     */
    @Operation(
        summary = "Makes a generic request to the provided workflow.",
        description = "This class makes a generic request to the provided workflow which must contains exactly one Container Input (Raw HTTP) node and one Container Output (Raw HTTP). "
            + "The called workflows will receive the raw request data through the input node. It can return arbitrary data "
            + "through the output node which will be the result of this call. The KNIME Server will not interpret the data at all.")
    @POST
    Response executeGenericJobWithBody(@Parameter(
        description = "The path to the workflow.",
        required = true) @PathParam("path") String pathAndQuery,
        @Parameter(
            description = "Optional report format in case the workflow outputs a report.") @QueryParam(
                value = "format") String format,
        @Parameter(
            description = "Optional timeout in milliseconds.") @QueryParam(
                value = "timeout") @DefaultValue(
                    value = "600000") long timeout)
        throws PermissionException,
        ExecutorException,
        WrongTypeException,
        IOException,
        IllegalRequestException,
        TimeoutException,
        InterruptedException,
        InvalidSettingsException;

}
