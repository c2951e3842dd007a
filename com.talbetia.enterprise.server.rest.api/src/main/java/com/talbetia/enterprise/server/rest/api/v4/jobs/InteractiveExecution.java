package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * A REST endpoint for loading and executing a job, based on an inline workflow and node data
 *
 *
 */
@Hidden
@Path(value="/v4/repository/{path:[^:]*}:interactive-execution")
@Produces({MediaType.APPLICATION_JSON})
public interface InteractiveExecution {
    /**
     * Provide encoded workflow and node data for a new job in the request data.
     * It will be loaded, executed and discarded right after execution
     *
     * @param path - the path of the workflow managing job which should be executed
     * @param timeout - in milliseconds
     * @param workflowInfo containing the encoded workflow
     *          and node data for the new job
     *
     * @return the workflow job
     *
     * @throws PermissionException if the user has no permission to create a job
     * @throws ExecutorException if an error occurs in the execution framework
     * @throws InvalidSettingsException when the job instance could not be loaded
     * @throws TimeoutException when the job did not finish before the timeout occurred
     * @throws WrongTypeException If the item at the provided location is a folder
     * @throws InterruptedException when the job instance could not be loaded
     * @throws IOException if the given I/O streams couldn't be parsed to a valid
     *             {@link WorkflowManager} (the real reason will be in the
     *             exception message)
     * @throws IllegalRequestException when the request could not be processed properly
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON })
    Response loadAndExecuteJob(
        @PathParam("path")
        final String path,
        @QueryParam("timeout")
        @DefaultValue("-1")
        final long timeout,
        final JsonObject workflowInfo)
                        throws PermissionException, ExecutorException, WrongTypeException, IOException,
                            TimeoutException, InterruptedException, InvalidSettingsException,
                            IllegalRequestException;
}
