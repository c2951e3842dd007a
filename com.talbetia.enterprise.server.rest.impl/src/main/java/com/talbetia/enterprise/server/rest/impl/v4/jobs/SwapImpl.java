/*
 * Moves job workflows between the server's swap area and a client. swapJob asks the job manager to
 * swap a job out and returns its description. storeSwappedJob unpacks a ZIP from the request body
 * into the job's "flow" directory, and getSwappedJob zips the first entry of that directory back
 * out. For the download, a task on Util.ZIP_SERVICE writes the archive into a DiskBasedByteQueue
 * while the response's StreamingOutput drains the same queue, so zipping and sending overlap and
 * both sides share that queue.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Swap;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.catalina.connector.ClientAbortException;
import org.knime.core.util.DiskBasedByteQueue;
import org.knime.core.util.PathUtils;

public class SwapImpl extends AbstractJobService implements Swap {

    private static final Logger LOGGER = Logger.getLogger(SwapImpl.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public Response swapJob(UUID uuid, long timeout) throws PermissionException, IOException, ExecutorException, TimeoutException {
        WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);

        // A negative timeout selects the configured default swap timeout.
        Duration to = Duration.ofMillis(timeout < 0 ? m_serverConfig.getDefaultSwapTimeout() : timeout);
        m_jobManager.swapJob(uuid, to);

        return getSingleJobAsMason(wi);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response storeSwappedJob(UUID uuid) throws PermissionException, IOException, IllegalRequestException {
        WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);
        Path destinationDir = wi.getLocalJobDir().resolve("flow");
        // Any earlier upload is removed first so the new contents replace it instead of merging
        // with it.
        PathUtils.deleteDirectoryIfExists(destinationDir);
        Files.createDirectories(destinationDir);
        try (ZipInputStream is = new ZipInputStream(m_servletRequest.getInputStream())) {
            PathUtils.unzip(is, destinationDir);
        } catch (ZipException ex) {
            PathUtils.deleteDirectoryIfExists(destinationDir);
            throw new IllegalRequestException("Cannot read ZIP sent by client: " + ex.getMessage(), ex);
        } catch (IOException | RuntimeException ex) {
            PathUtils.deleteDirectoryIfExists(destinationDir);
            throw ex;
        }
        try (DirectoryStream<Path> contents = Files.newDirectoryStream(destinationDir)) {
            // An archive that unpacked to nothing is rejected and its empty directory removed, so
            // getSwappedJob later finds no flow directory rather than an empty one.
            if (!contents.iterator().hasNext()) {
                PathUtils.deleteDirectoryIfExists(destinationDir);
                throw new IllegalRequestException(
                        "Contents sent for job '" + wi + "' did not contain any files or directories.");
            }
        }
        return Response.ok().build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getSwappedJob(UUID uuid) throws PermissionException, IOException {
        final WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);
        final Path sourceDir = wi.getLocalJobDir().resolve("flow");
        if (!Files.isDirectory(sourceDir)) {
            throw new NoSuchElementException("Job '" + wi + "' not found in swap area");
        }
        Path workflowDir;
        try (DirectoryStream<Path> contents = Files.newDirectoryStream(sourceDir)) {
            Iterator<Path> it = contents.iterator();
            if (!it.hasNext()) {
                throw new NoSuchElementException("No workflow found in swap area for job '" + wi + "'");
            }
            // The first entry the directory stream yields is taken as the workflow;
            // storeSwappedJob keeps only uploads that are not empty.
            workflowDir = it.next();
        }
        Date lastModified = Date.from(Files.getLastModifiedTime(workflowDir).toInstant());
        // Conditional GETs are answered from the workflow directory's modification time, for
        // example with 304 when it is unchanged.
        ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(lastModified);
        if (responseBuilder != null) {
            return responseBuilder.build();
        }
        responseBuilder = Response.ok();
        // Double quotes in the name are replaced with %22 so they cannot end the quoted filename
        // early: my"flow becomes my%22flow.knwf.
        responseBuilder.type("application/vnd.knime.workflow+zip")
            .header("Content-Disposition", "attachment; filename=\""
                + workflowDir.getFileName().toString().replace("\"", "%22") + ".knwf\"")
            .lastModified(lastModified);
        DiskBasedByteQueue queue = new DiskBasedByteQueue(m_serverConfig.getTempRoot(),
                workflowDir.getFileName() + " (" + m_userRightsManager.getUsername() + ")", 4 * 1024 * 1024, 10 * 1024 * 1024);
        // Zipping starts on another thread before the response is returned, and the queue buffers
        // its output until the streaming side reads it.
        Util.ZIP_SERVICE.execute(() -> export(workflowDir, queue, wi));

        StreamingOutput streamingOut = createStreamingOutput(wi, queue);
        return responseBuilder.entity(streamingOut).build();
    }

    /**
     * Builds the body that drains the queue into the response. try (queue) closes the queue after
     * the transfer, and cleanup runs in finally on every path. An interrupt or a client abort is
     * only logged, so the response just ends, while other IOExceptions propagate to the container.
     */
    private StreamingOutput createStreamingOutput(final WorkflowInstance wi, DiskBasedByteQueue queue) {
        StreamingOutput streamingOut = new StreamingOutput() {

            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try (queue) {
                    queue.transferTo(output);
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.INFO, "Thread was interrupted while sending swapped job  '" + wi + "' to executor", ex);
                } catch (ClientAbortException ex) {
                    LOGGER.log(Level.FINE, "Client aborted download of swapped job '" + wi + "'", ex);
                } finally {
                    queue.cleanup();
                }
            }
        };
        return streamingOut;
    }

    private void export(final Path workflowDir, final OutputStream out, final WorkflowInstance wi) {
        // The worker thread is named after this job and reset to an idle name in finally, so the
        // name shows the job only while the export runs.
        Thread.currentThread().setName("KNIME swapped job export service (" + wi + ")");
        // Closing the queue marks the end of the archive for the reader. A QueueClosedException
        // means the reading side has already closed, so the export is dropped silently. Other I/O
        // errors are logged and the queue is closed, so the reading side stops waiting.
        try {
            PathUtils.zip(workflowDir, out, 3);
            out.close();
        } catch (DiskBasedByteQueue.QueueClosedException ex) {
            // ignored
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Error while sending swapped job '" + wi + "' to executor: " + ex.getMessage(), ex);
            try {
                out.close();
            } catch (IOException closeEx) {
                // ignored
            }
        } finally {
            Thread.currentThread().setName("KNIME export service (idle)");
        }
    }

}
