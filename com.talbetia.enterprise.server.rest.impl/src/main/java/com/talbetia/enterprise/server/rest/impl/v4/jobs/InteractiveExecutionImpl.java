/*
 * Runs a workflow from a request body as a one-off job of the workflow at the given path. A job of
 * that path is loaded and swapped out, and its flow folder is replaced by the unzipped upload. The
 * job is then executed with the given node data, and the response is built from the finished job.
 * Once loading has succeeded, the job is discarded on every outcome.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.InteractiveExecution;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipInputStream;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.ws.rs.core.Response;

import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.PathUtils;

/**
 * The implementation backend for {@link InteractiveExecution}: the body is <code>{"workflow": "&lt;Base64 of a zip
 * holding the workflow folder&gt;", "nodeData": {"&lt;input parameter&gt;": &lt;value&gt;, ..}}</code>. A job of the
 * workflow at the path is loaded, swapped out, and its folder replaced by the workflow sent (as
 * {@link SwapImpl#storeSwappedJob(java.util.UUID)} does), which is loaded when the job is executed.
 */
public class InteractiveExecutionImpl extends AbstractJobService implements InteractiveExecution {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response loadAndExecuteJob(final String path, final long timeout, final JsonObject workflowInfo)
        throws PermissionException, ExecutorException, IOException, TimeoutException, IllegalRequestException {
        // Checked before anything is decoded or loaded: a missing body, or a workflow value that
        // is not a JSON string, is a client error.
        if ((workflowInfo == null) || !(workflowInfo.get("workflow") instanceof JsonString)) {
            throw new IllegalRequestException("The body has no encoded workflow ('workflow')");
        }
        // Malformed Base64 makes the decoder throw IllegalArgumentException here, still before any
        // job exists.
        final byte[] zip = Base64.getDecoder().decode(workflowInfo.getString("workflow"));
        final JsonObject nodeData = workflowInfo.getJsonObject("nodeData");
        final Duration loadTimeout =
            Duration.ofMillis((timeout < 0) ? m_serverConfig.getDefaultJobLoadTimeout() : timeout);
        final WorkflowInstance wi = m_jobManager.loadWorkflow("/" + path, getSystemDefaultCredentials(),
            getAuthTokenBuilder().compact(), WorkflowExecutionMode.REGULAR, false, loadTimeout);
        // A negative timeout selects defaults: the server's load timeout and ten minutes for
        // execution. Otherwise loading and execution each get the same bound; for example, 30000
        // gives 30 s to load and 30 s to execute.
        final Duration executionTimeout = (timeout < 0) ? Duration.ofMinutes(10L) : Duration.ofMillis(timeout);
        try {
            m_jobManager.swapJob(wi.getID(), loadTimeout);
            final Path flow = wi.getLocalJobDir().resolve("flow");
            // Deleting first means no file of the loaded workflow stays beside the unzipped one.
            PathUtils.deleteDirectoryIfExists(flow);
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                PathUtils.unzip(in, flow);
            }
            // Rejects an upload whose unzipping left no folder at flow.
            if (!Files.isDirectory(flow)) {
                throw new IllegalRequestException("The workflow sent holds no files");
            }
            execute(wi.getID(), false, false, convertInputMap(nodeData), executionTimeout);
            return createReportIfExists(wi, null, executionTimeout);
        } finally {
            // Runs whether unzipping, execution or the report fails, so no loaded job is left
            // behind.
            m_jobManager.discard(wi.getID());
        }
    }
}
