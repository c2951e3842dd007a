/*
 * Serves one named output resource of a job as a file download. A read view of the workflow
 * instance is opened to log the job outputs, to answer conditional requests through an ETag built
 * from the last activity counter, and to resolve the resource and its file name. The view is
 * closed in the finally block when the method returns. The bytes are written later by a
 * StreamingOutput that asks the job manager to stream the resource by job id, so the view is
 * already closed when streaming starts.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.WorkflowJobManagerImpl;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.OutputResources;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.activation.FileTypeMap;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.knime.core.node.dialog.ExternalNodeData;

public class OutputResourcesImpl extends AbstractRESTService implements OutputResources {

    /**
     * The logger is registered under the job manager implementation's class name, so these
     * messages appear under that logger rather than under this class.
     */
    private static final Logger LOGGER = Logger.getLogger(WorkflowJobManagerImpl.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getResource(final UUID uuid, final String resourceId, final long timeout) throws PermissionException,
    NoSuchElementException, ExecutorException, IllegalRequestException {
        WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);
        final ReadOnlyWorkflowInstanceView view = wi.openReadView();
        try {
            Map<String, ExternalNodeData> outputmap = view.getJobOutput();
            LOGGER.info("outputmap size : " + outputmap.size());
            for (Entry<String, ExternalNodeData> nodeDataEntry : outputmap.entrySet()){
                LOGGER.info("key : " + nodeDataEntry.getKey() + " value : " + nodeDataEntry.getValue());
            }
            // The ETag is the hex form of the activity counter, so counter 255 gives "ff". When
            // preconditions match, the prebuilt response (such as 304) is returned and the rest is
            // skipped.
            EntityTag eTag = new EntityTag(Long.toHexString(view.getLastActivityTime().getCounter()));
            ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }
            ExternalNodeData externalOutput = view.getJobOutput().get(resourceId);

            // An entry that exists but has no resource is treated the same as an absent key.
            if (externalOutput == null || externalOutput.getResource() == null) {
                throw new NoSuchElementException("Job '" + uuid + "' does not have a resource '" + resourceId + "'");
            }
            String filename = externalOutput.getResource().getPath();
            int index = filename.lastIndexOf('/');
            // Trailing slashes are stripped first so a path ending in a slash still yields its
            // last name: "/out/data/" becomes "/out/data" and then "data". A path with no slash is
            // used whole.
            while ((index >= 0) && (index == (filename.length() - 1))) {
                filename = filename.substring(0, index);
                index = filename.lastIndexOf('/');
            }
            if (index >= 0) {
                filename = filename.substring(index + 1);
            }
            String contentType =
                    FileTypeMap.getDefaultFileTypeMap().getContentType(filename);
            responseBuilder =
                    addProfileLink(Response.ok().type(contentType)
                            .header("Content-Disposition", "attachment; filename=\"" + filename + "\"").tag(eTag));
            StreamingOutput streamingOut = new StreamingOutput() {

                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    try {
                        // This runs when the framework writes the body, after getResource has
                        // returned, and the timeout counts from that moment rather than from the
                        // request.
                        m_jobManager.streamOutput(uuid, resourceId, output, Duration.ofMillis(timeout));
                    } catch (PermissionException | TimeoutException | ExecutorException ex) {
                        // An IOException wrapped by the job manager is unwrapped so it reaches the
                        // container as an I/O failure; anything else becomes a
                        // WebApplicationException.
                        if (ex.getCause() instanceof IOException) {
                            throw (IOException)ex.getCause();
                        } else {
                            throw new WebApplicationException(ex);
                        }
                    }
                }

            };
            return responseBuilder.entity(streamingOut).build();
        } finally {
            if (view != null) {
                view.close();
            }
        }
    }
}
