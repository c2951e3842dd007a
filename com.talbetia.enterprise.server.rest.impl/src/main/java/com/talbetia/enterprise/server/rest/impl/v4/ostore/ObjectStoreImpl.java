/*
 * Stores and retrieves named binary objects over REST, either globally (job id equal to GLOBAL_ID)
 * or scoped to a job's workflow instance. add reads the request body into the object store, or
 * passes it straight through to the workflow, and answers 201 with a last-modified time. get
 * resolves the same scope and answers conditional requests by last-modified date. Otherwise it
 * streams the stored bytes as octet-stream.
 */
package com.talbetia.enterprise.server.rest.impl.v4.ostore;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.ostore.ObjectStore;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Implementation of the {@link ObjectStore}.
 *
 */
public class ObjectStoreImpl extends AbstractRESTService implements ObjectStore {
    private final com.talbetia.enterprise.server.util.ObjectStore m_store =
        ApplicationContext.getDefault().getService(com.talbetia.enterprise.server.util.ObjectStore.class);

    @Override
    public Response add(final UUID jobId, final String name, final boolean passThrough)
        throws NoSuchElementException, PermissionException, IOException {
        Date lastModified;
        // Global objects have no workflow, so pass-through is rejected and their last-modified
        // time is simply now.
        if (GLOBAL_ID.equals(jobId)) {
            if (passThrough) {
                throw new IllegalArgumentException("Pass through is not possible for global objects");
            }
            m_store.add(name, m_servletRequest.getInputStream());
            lastModified = new Date();
        } else {
            // For job-scoped objects, write permission is checked before the workflow instance is
            // resolved.
            m_jobManager.checkWritePermissions(jobId);
            WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(jobId);
            if (passThrough) {
                try {
                    // Blocks the request thread for at most two hours until the pass-through
                    // completes; executor failure, timeout and interruption all surface as
                    // IOException.
                    m_store.passThrough(wi, name, m_servletRequest.getInputStream()).waitForCompletion(Duration.ofHours(2));
                } catch (ExecutorException | TimeoutException | InterruptedException ex) {
                    throw new IOException(ex);
                }
                lastModified = new Date();
            } else {
                m_store.add(wi, name, m_servletRequest.getInputStream());
                // For stored objects the store's own timestamp is reported, so a later get with
                // If-Modified-Since compares against the same value.
                lastModified = Date.from(m_store.getLastModified(wi, name).toInstant());
            }
        }
        // Location is the request's own absolute path, since the object is addressed by the same
        // URL.
        final URI location = m_uriInfo.getAbsolutePath();
        return Response.created(location).lastModified(lastModified).build();
    }

    @Override
    public Response get(final UUID jobId, final String name) throws NoSuchElementException, PermissionException, IOException {
        // A null instance selects the global scope in the store calls below.
        final WorkflowInstance wi = GLOBAL_ID.equals(jobId) ? null : m_jobManager.getWorkflowInstanceFromId(jobId);
        final Date lastModified = Date.from(m_store.getLastModified(wi, name).toInstant());
        // A non-null builder means the client's date precondition already settles the request, and
        // its response is returned without reading the object.
        final Response.ResponseBuilder builder = m_restRequest.evaluatePreconditions(lastModified);
        if (builder != null) {
            return builder.build();
        }
        // Bytes are written only when the container writes the response body; interruption then
        // becomes a WebApplicationException, since write cannot throw it.
        final StreamingOutput out = new StreamingOutput() {
            @Override
            public void write(final OutputStream output) throws IOException, WebApplicationException {
                try {
                    m_store.writeToStream(wi, name, output);
                } catch (final InterruptedException ex) {
                    throw new WebApplicationException(ex);
                }
            }
        };
        return Response.ok(out).lastModified(lastModified).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
    }
}
