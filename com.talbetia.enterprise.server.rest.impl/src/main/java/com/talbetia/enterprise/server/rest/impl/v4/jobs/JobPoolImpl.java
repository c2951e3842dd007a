/*
 * Runs a repository workflow as a one-shot job addressed by its path. The query-parameter and
 * JSON-body variants only convert their input and delegate to executeJobWithInputParams. The
 * variant without input loads, executes, builds a report and discards the job itself. Timeouts are
 * in milliseconds; a negative value selects defaults.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.JobPool;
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

/**
 * The implementation backend for:
 * {@link com.talbetia.enterprise.server.rest.api.v4.jobs.JobPool}.
 */
public class JobPoolImpl extends AbstractJobService implements JobPool {
    @Override
    public Response executeJobWithQueryParams(final String workflowPath,
        final String format, final long timeout) throws PermissionException,
        ExecutorException, NoSuchElementException, WrongTypeException,
        IOException, IllegalRequestException, TimeoutException, InterruptedException {
        // UriInfo.getQueryParameters returns an unmodifiable map, so it is copied before the
        // removals below.
        final MultivaluedMap<String, String> queryParams =
            new MultivaluedHashMap<>(m_uriInfo.getQueryParameters());
        // disregard these query parameters
        queryParams.remove("format");
        // format and timeout steer this endpoint and are not workflow input. For example,
        // ?x=1&format=pdf&timeout=5000 passes only x on.
        queryParams.remove("timeout");
        return executeJobWithInputParams(workflowPath,
            convertMultivaluedJsonInputMap(queryParams), format, false, true, timeout);
    }

    @Override
    public Response executeJob(final String workflowPath,
        final Map<String, JsonValue> input, final String format, final long timeout) throws PermissionException,
            ExecutorException, NoSuchElementException, WrongTypeException, IOException, IllegalRequestException,
            TimeoutException, InterruptedException {
        return executeJobWithInputParams(workflowPath, convertInputMap(input), format, false, true, timeout);
    }

    @Override
    public Response executeJob(final String workflowPath, final String format, final long timeout)
        throws PermissionException, ExecutorException, NoSuchElementException, IllegalArgumentException, IOException,
        WrongTypeException, IllegalRequestException, TimeoutException, InterruptedException {
        // The auth token is built and compacted to its string form so the load call can carry it.
        final String authToken = getAuthTokenBuilder().compact();

        // A negative timeout falls back to the server's configured load timeout. For example,
        // timeout=30000 gives 30 s each for loading, execution and the report, while timeout=-1
        // uses the three separate defaults.
        final Duration loadTimeout =
            Duration.ofMillis(timeout < 0 ? m_serverConfig.getDefaultJobLoadTimeout() : timeout);

        // The repository path is absolute, so a leading "/" is added: "a/b" becomes "/a/b".
        final WorkflowInstance wi = m_jobManager.loadWorkflow("/" + workflowPath, getSystemDefaultCredentials(),
            authToken, WorkflowExecutionMode.REGULAR, true, loadTimeout);

        // For execution the fallback is a fixed 10 minutes rather than a configured value.
        final Duration executionTimeout = timeout < 0 ? Duration.ofMinutes(10) : Duration.ofMillis(timeout);
        final Duration reportTimeout =
            Duration.ofMillis(timeout < 0 ? m_serverConfig.getDefaultReportTimeout() : timeout);

        try {
            // Execution runs with reset false and async false. The report is built only after
            // execute returns.
            execute(wi.getID(), false, false, executionTimeout);

            return createReportIfExists(wi, format, reportTimeout);
        } finally {
            // The finally block discards the job even when execution or report creation throws, so
            // each call leaves no job behind.
            m_jobManager.discard(wi.getID());
        }
    }
}
