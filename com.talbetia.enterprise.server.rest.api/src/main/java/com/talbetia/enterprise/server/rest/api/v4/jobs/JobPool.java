package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.json.JsonValue;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;

/**
 * All three operations share this path, so JAX-RS chooses between them by HTTP method and request
 * Content-Type: GET takes only query parameters, POST with application/json takes an inline
 * parameter map, and POST with multipart/form-data takes one part per input. The template pattern
 * [^:]* ends the path segment at the first colon, which lets the literal ":job-pool" suffix match.
 * A workflow path whose matched text holds a colon therefore cannot reach these operations. Every
 * operation here defaults the timeout to -1 when the query parameter is absent, so a missing
 * timeout arrives as -1 and never as zero. The report format has no default on any of the three,
 * so it arrives as null when not sent. The class-level Produces list lets a client accept either
 * the mason media type or plain JSON. The two executeJob overloads differ only in their parameters
 * and Consumes types, so a new variant needs its own media type, or JAX-RS cannot tell it apart
 * from the existing ones.
 */
@Tag(name = "Jobs")
@Path("/v4/repository/{path:[^:]*}:job-pool")
@Produces({ "application/vnd.mason+json", "application/json"})
public interface JobPool {


    /**
     * Builds a URI to access the given resource from the given server base address and the path to the workflow.
     *
     * @param baseUri the callback base URI of the server
     * @param encodedPath the encoded repository path to the workflow
     * @return the URI to access the resource
     */
    public static URI buildUri(final String baseUri, final String encodedPath) {
        return URI.create(baseUri + "/v4/repository/" + encodedPath + ":job-pool");
    }

    /**
     * Executes the workflow by using a job from the pool. If the pool contains no free jobs then a new job is created.
     * The number of idle jobs depends on the pool configuration for this workflow. If the workflow contains a report
     * and a report format has been specified, then the result of this call will be the rendered report. Otherwise the
     * values of the ouput nodes are returned.
     * <p>
     * By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the server to return only the
     * job's output values instead of all metadata.
     *
     * @param path                    the repository path to the workflow
     * @param format                  optional report format if the workflow contains a report
     * @param timeout                 timeout in milliseconds
     * @return the execution result
     * @throws PermissionException     if the user has no permission to access the workflow
     * @throws WrongTypeException      if the workflow is not a workflow but a different element type
     * @throws ExecutorException       if the job could not be executed due to some internal error
     * @throws IOException             if data could not be written or not be read
     * @throws TimeoutException        if the job could not be executed within the timeout
     */
    @Operation(summary = "Executes the workflow by using a job from the pool.",
        description = "If the pool contains no free jobs"
        + " then a new job is created. The number of idle jobs depends on the pool configuration for this workflow."
        + " If the workflow contains a report and a report format has been specified, then the result of this call"
        + " will be the rendered report. Otherwise the values of the ouput nodes are returned.\n"
        + "By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the server to return only"
        + " the job's output values instead of all metadata.")
    @GET
    Response executeJobWithQueryParams(
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") final String path, //
        @Parameter(description = "Optional report format if the workflow contains a report. ") //
        @QueryParam("format") final String format, //
        @Parameter(description = "Optional timeout in milliseconds.") //
        @QueryParam("timeout") @DefaultValue("-1") final long timeout)  //
        throws PermissionException, ExecutorException, WrongTypeException, IOException, IllegalRequestException,
            TimeoutException, InterruptedException, InvalidSettingsException;

    /**
     * Executes the workflow by using a job from the pool. If the pool contains no free jobs then a new job is created.
     * The number of idle jobs depends on the pool configuration for this workflow. If no data is sent the workflow is
     * executed with the current input parameters (if there are any), otherwise the input parameters are set according
     * to the JSON map that is sent in the request body. This method can only be used to send inline JSON input
     * parameters. If you want to upload files or arbitrary data, use {@link #executeJob(String, String, long)}
     * instead. If the workflow contains a report
     * and a report format has been specified, then the result of this call will be the rendered report. Otherwise the
     * values of the ouput nodes are returned.
     * <p>
     * By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the server to return only the
     * job's output values instead of all metadata.
     *
     * @param path                   the repository path to the workflow
     * @param inputParameters        optional input parameters
     * @param format                 optional report format if the workflow contains a report
     * @param timeout                timeout in milliseconds
     * @return the execution result
     * @throws PermissionException     if the user has no permission to access the workflow
     * @throws WrongTypeException      if the workflow is not a workflow but a different element type
     * @throws ExecutorException       if the job could not be executed due to some internal error
     * @throws IOException             if data could not be written or not be read
     * @throws TimeoutException        if the job could not be executed within the timeout
     * @throws IllegalRequestException if the input parameters could not be set
     */
    @Operation(summary = "Executes the workflow by using a job from the pool.",
        description = "If the pool contains no free jobs"
        + " then a new job is created. The number of idle jobs depends on the pool configuration for this workflow."
        + " If no data is sent the workflow is executed with the current input parameters (if there are any),"
        + " otherwise the input parameters are set according to the JSON map that is sent in the request body."
        + " This method can only be used to send inline JSON input parameters. If you want to upload files or"
        + " arbitrary data, use #executeJob(String, String instead."
        + " If the workflow contains a report and a report format has been specified, then the result of this call"
        + " will be the rendered report. Otherwise the values of the ouput nodes are returned.\n"
        + "By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the server to return only"
        + " the job's output values instead of all metadata.")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    Response executeJob(
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") final String path, //
        @DefaultValue("{}") final Map<String, JsonValue> inputParameters, //
        @Parameter(description = "Optional report format if the workflow contains a report. ") //
        @QueryParam("format") final String format, //
        @Parameter(description = "Optional timeout in milliseconds.") //
        @QueryParam("timeout") @DefaultValue("-1") final long timeout) //
        throws PermissionException, ExecutorException, WrongTypeException, IOException, IllegalRequestException,
            TimeoutException, InterruptedException, InvalidSettingsException;

    /**
     * Executes the workflow by using a job from the pool. If the pool contains no free jobs then a new job is created.
     * The number of idle jobs depends on the pool configuration for this workflow. The job is using the input data sent
     * as a <tt>multipart/form-data</tt> request. Each input parameter or resource is one part of the content.
     * If the workflow contains a report the result of this call will be the rendered report, even if there are output
     * nodes in the workflow. If no report is available then the values of the ouput nodes are returned.
     * <p>
     * By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the server to return only the
     * job's output values instead of all metadata.
     *
     * @param path     the repository path to the workflow
     * @param format   optional report format if the workflow contains a report
     * @param timeout  timeout in milliseconds
     * @return the execution result
     * @throws PermissionException     if the user has no permission to access the workflow
     * @throws WrongTypeException      if the workflow is not a workflow but a different element type
     * @throws ExecutorException       if the job could not be executed due to some internal error
     * @throws IOException             if data could not be written or not be read
     * @throws TimeoutException        if the job could not be executed within the timeout
     */
    @Operation(summary = "Executes the workflow by using a job from the pool",
        description = "If the pool contains no free jobs then a new job is created."
        + " The number of idle jobs depends on the pool configuration for this workflow."
        + " The job is using the input data sent as a <tt>multipart/form-data</tt> request."
        + " Each input parameter or resource is one part of the content."
        + " If the workflow contains a report the result of this call will be the rendered report,"
        + " even if there are output nodes in the workflow. If no report is available then the values"
        + " of the ouput nodes are returned.\n"
        + "By adding 'edge-compatible' to the 'Prefer' header of the request you can ask the server to return only"
        + " the job's output values instead of all metadata.")
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response executeJob(
        @Parameter(description = "The path to the workflow.", required = true) //
        @PathParam("path") final String path, //
        @Parameter(description = "The report format if the workflow contains a report. ") //
        @QueryParam("format") final String format, //
        @Parameter(description = "Optional timeout in milliseconds.") //
        @QueryParam("timeout") @DefaultValue("-1") final long timeout) //
        throws PermissionException, ExecutorException, IOException, WrongTypeException, IllegalRequestException,
            TimeoutException, InterruptedException, InvalidSettingsException;

}
