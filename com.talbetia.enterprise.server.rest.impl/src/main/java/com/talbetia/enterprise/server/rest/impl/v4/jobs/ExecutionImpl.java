/*
 * Runs a stored workflow as a one-shot REST call. The workflow is loaded as a new job and executed
 * synchronously with inputs from query parameters, a JSON map or a multipart body. The response is
 * then either a rendered report or the job description, and the job is discarded. The query and
 * JSON entry points delegate to executeJobWithInputParams. The multipart entry point repeats its
 * load and timeout steps and calls the stream-reading execute overload instead.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Execution;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

import javax.json.JsonValue;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.knime.core.node.workflow.WorkflowExecutionMode;

public class ExecutionImpl extends AbstractJobService implements Execution {

    @Override
    public Response executeJobWithQueryParams(final String workflowPath, final String format,
        final boolean resetBeforeExecution, final long timeout)
        throws PermissionException, ExecutorException, NoSuchElementException, WrongTypeException, IOException,
        IllegalRequestException, TimeoutException, InterruptedException {

        // These control parameters are removed so that every remaining query parameter becomes a
        // JSON workflow input.
        final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>(m_uriInfo.getQueryParameters());
        // Names are matched exactly, so a parameter such as "Format" stays in the map and is
        // parsed as a JSON input.
        queryParams.remove("format");
        queryParams.remove("timeout");
        queryParams.remove("reset");

        // The job is always loaded outside the pool here.
        return executeJobWithInputParams(workflowPath, convertMultivaluedJsonInputMap(queryParams), format,
                resetBeforeExecution, false, timeout);
    }

    /**
     * A request without a body gives a null map, which convertInputMap turns into an empty input
     * map.
     */
    @Override
    public Response executeJob(final String workflowPath, final Map<String, JsonValue> input, final String format,
        final boolean resetBeforeExecution, final long timeout)
        throws PermissionException, ExecutorException, NoSuchElementException, WrongTypeException, IOException,
        IllegalRequestException, TimeoutException, InterruptedException {
        return executeJobWithInputParams(workflowPath, convertInputMap(input), format, resetBeforeExecution, false, timeout);
    }

    /**
     * This variant reads input from a multipart body if one is present. It uses the same timeout
     * defaults as executeJobWithInputParams.
     */
    @Override
    public Response executeJob(final String workflowPath, final String format, final boolean resetBeforeExecution,
        final long timeout)
        throws PermissionException, ExecutorException, NoSuchElementException, IllegalArgumentException, IOException,
        WrongTypeException, IllegalRequestException, TimeoutException, InterruptedException {
        // The compact token string is passed to the load together with the system default
        // credentials.
        final String authToken = getAuthTokenBuilder().compact();
        // A timeout of -1 selects the server's default load timeout, while 2000 gives the load 2
        // s.
        final Duration loadTimeout = Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultJobLoadTimeout() :
            timeout);

        // workflowPath arrives without a leading slash, and pooling is off for this job.
        final WorkflowInstance wi = m_jobManager.loadWorkflow("/" + workflowPath, getSystemDefaultCredentials(),
                authToken, WorkflowExecutionMode.REGULAR, false, loadTimeout);

        // A negative timeout gives execution 10 minutes; otherwise it gets the same milliseconds
        // as the load.
        final Duration executionTimeout =
            (timeout < 0) ? Duration.ofMinutes(10L) :
                Duration.ofMillis(timeout);
        final Duration reportTimeout = Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultReportTimeout() :
             timeout);

        try {
            // Input from the body is applied before the optional reset.
            execute(wi.getID(), resetBeforeExecution, false, executionTimeout);
            // Rendering starts only after the synchronous execution returns. A TimeoutException
            // from it skips rendering, but the finally block still discards the job.
            return createReportIfExists(wi, format, reportTimeout);
        } finally {
            // The job is discarded whether execution and rendering succeed or fail.
            m_jobManager.discard(wi.getID());

        }
    }
}
