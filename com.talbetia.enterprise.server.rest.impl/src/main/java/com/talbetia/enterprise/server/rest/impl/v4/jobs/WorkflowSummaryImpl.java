/*
 * Returns the summary of a running job's workflow as JSON or XML. The requested format is
 * validated first. The job is then swapped out so that its workflow is saved into its flow folder,
 * and the workflow engine writes the summary of that saved copy into memory. The response's media
 * type follows the chosen format.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.WorkflowSummary;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.knime.core.node.workflow.WorkflowSummaryWriter;
import org.knime.core.node.workflow.WorkflowSummaryWriter.Format;

/**
 * The implementation backend for {@link WorkflowSummary}: the job is saved into its folder and swapped out (as
 * {@link SwapImpl#swapJob(UUID, long)} does), and the workflow engine writes the summary of the saved workflow.
 */
public class WorkflowSummaryImpl extends AbstractJobService implements WorkflowSummary {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getWorkflowSummary(final UUID jobId, final String format, final boolean includeExecutionInfo)
        throws PermissionException, ExecutorException, TimeoutException, IllegalRequestException {
        final WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(jobId);
        final Format summaryFormat;
        try {
            // String.valueOf turns a missing format into "null", so it fails valueOf like any
            // unknown name. Matching is exact: "json" is rejected, "JSON" is accepted.
            summaryFormat = Format.valueOf(String.valueOf(format));
        } catch (IllegalArgumentException ex) {
            throw new IllegalRequestException("Unsupported workflow summary format: " + format + " (JSON or XML)");
        }
        // The swap must happen before the flow folder is read, because the summary is written from
        // the saved workflow.
        m_jobManager.swapJob(jobId, Duration.ofMillis(m_serverConfig.getDefaultSwapTimeout()));
        final ByteArrayOutputStream summary = new ByteArrayOutputStream();
        // next() takes the first entry of the flow folder as the saved workflow folder; an empty
        // folder makes it throw NoSuchElementException.
        try (DirectoryStream<Path> saved = Files.newDirectoryStream(wi.getLocalJobDir().resolve("flow"))) {
            WorkflowSummaryWriter.write(saved.iterator().next().toFile(), summaryFormat, includeExecutionInfo,
                summary);
        } catch (IOException ex) {
            // Failures opening the folder or writing the summary both surface as
            // ExecutorException.
            throw new ExecutorException("The summary of job '" + jobId + "' could not be written: " + ex.getMessage(),
                ex);
        }
        return addProfileLink(Response.ok(summary.toByteArray(),
            summaryFormat == Format.JSON ? MediaType.APPLICATION_JSON : MediaType.APPLICATION_XML)).build();
    }
}
