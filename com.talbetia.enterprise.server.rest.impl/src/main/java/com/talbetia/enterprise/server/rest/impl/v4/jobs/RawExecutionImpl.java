/*
 * Executes a workflow whose single raw input node takes the HTTP request body, and answers with
 * the body of its single raw output node. Both endpoints share one path through executeRaw. That
 * path loads a job, finds the raw nodes by the contentType key in their JSON values, streams the
 * request into the input and passes the request's content type as the input's value. After
 * execution, the output's resource is streamed into memory and returned with the output's content
 * type. A report is returned instead when a format is asked for and the job is a report flow.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.RawExecution;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;

/**
 * The implementation backend for {@link RawExecution}: a raw HTTP input or output node is one whose value carries the
 * content type of its body (a resource) as the JSON object <code>{"contentType": ..}</code>.
 */
public class RawExecutionImpl extends AbstractJobService implements RawExecution {

    /**
     * Marks a node value as raw, and carries the content type of the body in both directions.
     */
    private static final String CONTENT_TYPE = "contentType";

    /**
     * {@inheritDoc}
     */
    @Override
    public Response executeGenericJob(final String pathAndQuery, final String format, final long timeout)
        throws PermissionException, ExecutorException, WrongTypeException, IOException, IllegalRequestException,
        TimeoutException, InterruptedException {
        // Same path as the variant with a body; the body is always read from the servlet request.
        return executeRaw(pathAndQuery, format, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response executeGenericJobWithBody(final String pathAndQuery, final String format, final long timeout)
        throws PermissionException, ExecutorException, WrongTypeException, IOException, IllegalRequestException,
        TimeoutException, InterruptedException {
        return executeRaw(pathAndQuery, format, timeout);
    }

    /**
     * Loads the workflow, hands the request's body (empty for a GET) and content type to its raw input node, executes
     * it and answers its raw output's body with its content type (or the report in the given format), as
     * <code>:execution</code> does with its timeouts; the job is discarded.
     */
    private Response executeRaw(final String workflowPath, final String format, final long timeout)
        throws PermissionException, ExecutorException, IOException, IllegalRequestException, TimeoutException {
        // With timeout 5000, loading, execution and the report each get 5 s. A negative timeout
        // uses the server defaults for loading and the report, and ten minutes for execution.
        final Duration loadTimeout =
            Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultJobLoadTimeout() : timeout);
        final WorkflowInstance wi = m_jobManager.loadWorkflow("/" + workflowPath, getSystemDefaultCredentials(),
            getAuthTokenBuilder().compact(), WorkflowExecutionMode.REGULAR, false, loadTimeout);
        final Duration executionTimeout = (timeout < 0) ? Duration.ofMinutes(10L) : Duration.ofMillis(timeout);
        final Duration reportTimeout =
            Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultReportTimeout() : timeout);
        try {
            // Both raw nodes are located before any input is set, so a workflow without exactly
            // one of each fails early, and the job is still discarded.
            final String input = rawNode(wi.readLocked(ReadOnlyWorkflowInstanceView::getInputParameters), "input");
            final String output = rawNode(wi.readLocked(ReadOnlyWorkflowInstanceView::getJobOutput), "output");
            m_jobManager.setInput(wi.getID(), input, null, m_servletRequest.getInputStream());
            final String requestType = m_servletRequest.getContentType();
            // A request without a Content-Type header gives {"contentType": null} rather than
            // omitting the key.
            final JsonObject type = (requestType == null ? Json.createObjectBuilder().addNull(CONTENT_TYPE)
                : Json.createObjectBuilder().add(CONTENT_TYPE, requestType)).build();
            // Only the raw input receives a value in this call.
            execute(wi.getID(), false, false,
                Collections.singletonMap(input, ExternalNodeData.builder(input).jsonValue(type).build()),
                executionTimeout);
            // The format is used only for report flow jobs; for any other job it is ignored and
            // the raw output is returned.
            if ((format != null) && wi.readLocked(ReadOnlyWorkflowInstanceView::isReportFlowJob)) {
                return createReportIfExists(wi, format, reportTimeout);
            }
            final ExternalNodeData result = wi.readLocked(v -> v.getJobOutput().get(output));
            // An output without a resource becomes an error that quotes the job's node messages.
            if (result.getResource() == null) {
                throw new ExecutorException("The workflow '/" + workflowPath + "' gave no raw output: "
                    + wi.readLocked(ReadOnlyWorkflowInstanceView::getNodeMessages));
            }
            // The whole output is buffered in memory before the response is built.
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            m_jobManager.streamOutput(wi.getID(), output, body, executionTimeout);
            // A contentType that is a JSON string becomes the response's media type; JSON null or
            // any other value falls back to application/octet-stream.
            final JsonValue resultType = ((JsonObject)result.getJSONValue()).get(CONTENT_TYPE);
            return addProfileLink(Response.ok(body.toByteArray(), resultType instanceof JsonString
                ? ((JsonString)resultType).getString() : MediaType.APPLICATION_OCTET_STREAM)).build();
        } finally {
            m_jobManager.discard(wi.getID());
        }
    }

    /** The id of the one raw HTTP node among the inputs or outputs of a job. */
    private static String rawNode(final Map<String, ExternalNodeData> data, final String kind)
        throws ExecutorException {
        // Selects the nodes whose JSON value is an object containing contentType.
        final List<String> raw = data.entrySet().stream()
            .filter(e -> (e.getValue().getJSONValue() instanceof JsonObject)
                && ((JsonObject)e.getValue().getJSONValue()).containsKey(CONTENT_TYPE))
            .map(Map.Entry::getKey).collect(Collectors.toList());
        // Zero or several matches fail; for example, two raw input nodes give "it has 2".
        if (raw.size() != 1) {
            final String message =
                "The workflow must have exactly one raw HTTP " + kind + " node, it has " + raw.size();
            // The same message is attached again as an InvalidSettingsException cause.
            throw new ExecutorException(message, new InvalidSettingsException(message));
        }
        return raw.get(0);
    }
}
