/*
 * Serves the REST operations on one existing job, addressed by its UUID: read, execute with or
 * without input, modify, delete and cancel execution. Most methods hand the ID to the inherited
 * m_jobManager. They answer either with the job rendered through getSingleJobAsMason or with an
 * empty 204 response. modifyJob is the only method with real logic. It opens a write view and
 * checks the request's preconditions against an entity tag taken from the last activity counter.
 * It then rejects changes to read-only properties and writes the editable fields. After the view
 * is closed it sets the inputs and resets the job if asked.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.ReadWriteWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Job;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.json.JsonValue;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;

/**
 * The implementation backend for:
 * {@link com.talbetia.enterprise.server.rest.api.v4.jobs.Job}.
 */
public class JobImpl extends AbstractJobService implements Job {

    @Override
    public Response getJobAsMason(final UUID jobId) throws PermissionException, ExecutorException {
        // The instance is looked up by ID and rendered as it currently stands; nothing is changed.
        final WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(jobId);
        return getSingleJobAsMason(wi);
    }

    @Override
    public Response executeJob(final UUID jobId, final boolean resetBeforeExecution, final boolean async,
        final long timeout) throws PermissionException, ExecutorException, IOException, TimeoutException {
        // The timeout arrives in milliseconds. The instance returned by execute is rendered, so
        // the response shows the job as it stands after execute returns.
        return getSingleJobAsMason(execute(jobId, resetBeforeExecution, async, Duration.ofMillis(timeout)));
    }

    @Override
    public Response executeJob(final UUID jobId, final boolean resetBeforeExecution, final boolean async,
        final Map<String, JsonValue> input, final long timeout)
            throws PermissionException, ExecutorException, TimeoutException {
        // The request's JSON input map is converted before execution. The job is then rendered
        // just as in the overload without input.
        return getSingleJobAsMason(
            execute(jobId, resetBeforeExecution, async, convertInputMap(input), Duration.ofMillis(timeout)));
    }

    @Override
    public Response deleteJob(final UUID jobId) throws PermissionException, ExecutorException {
        // A successful discard is answered with 204 No Content and no body.
        m_jobManager.discard(jobId);
        return Response.noContent().build();
    }

    @Override
    public Response modifyJob(final UUID jobId, final WorkflowJob updatedJob, final boolean reset)
        throws PermissionException, ExecutorException, NoSuchElementException, IllegalArgumentException {
        final WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(jobId);

        // The write view is closed at the end of this block, before setInput and reset run through
        // the manager by job ID.
        try (ReadWriteWorkflowInstanceView view = wi.openWriteView()) {
            // Create an entity tag based on the last activity time
            final EntityTag eTag = new EntityTag(Long.toHexString(view.getLastActivityTime().getCounter()));

            // Check the request against the last activity time and the etag
            final Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
            // evaluatePreconditions returns null when the client's conditional headers match the
            // tag; otherwise it returns a builder carrying the failure status. Example: a counter
            // of 255 gives tag "ff", so a client sending If-Match "fe" gets that builder back with
            // this message as its body.
            if (responseBuilder != null) {
                return responseBuilder.entity("Job '" + jobId + "' has been modified by someone else\n").build();
            }

            // Ensure that properties that cannot be modified are identical
            // to the current property values
            if (updatedJob.getId() != null && !updatedJob.getId().equals(jobId)) {
                throw new IllegalArgumentException("Attempt to change read-only property 'id'");
            }
            // Each read-only check treats null in the request as "not supplied", so clients may
            // omit these fields. Only a non-null value that differs is rejected, for example a
            // workflow name other than the job's own.
            if (updatedJob.getWorkflow() != null && !updatedJob.getWorkflow().equals(view.getWorkflowName())) {
                throw new IllegalArgumentException("Attempt to change read-only property 'workflow'");
            }
            if (updatedJob.getOwner() != null && !updatedJob.getOwner().equals(view.getUser())) {
                throw new IllegalArgumentException("Attempt to change read-only property 'owner'");
            }
            if (updatedJob.getState() != null && !updatedJob.getState().equals(view.getState())) {
                throw new IllegalArgumentException("Attempt to change read-only property 'state'");
            }
            // hasReport() and the two flags below are boxed Booleans. After the null check, !=
            // unboxes them, so the comparison is by value.
            if (updatedJob.hasReport() != null && updatedJob.hasReport() != view.isReportFlowJob()) {
                throw new IllegalArgumentException("Attempt to change read-only property 'hasReport'");
            }
            if (updatedJob.isOutDated() != null && updatedJob.isOutDated() != view.isOutDated()) {
                throw new IllegalArgumentException("Attempt to change read-only property 'isOutdated'");
            }
            if (updatedJob.isSwapped() != null && updatedJob.isSwapped() != view.isSwappedOut()) {
                throw new IllegalArgumentException("Attempt to change read-only property 'isSwapped'");
            }
            // An empty message list counts as not supplied. CollectionUtils.isEqualCollection
            // compares the lists as multisets, so a different order passes but a different count
            // of the same message fails.
            if (!updatedJob.getNodeMessages().isEmpty() &&
                !CollectionUtils.isEqualCollection(updatedJob.getNodeMessages(), view.getNodeMessages())) {
                throw new IllegalArgumentException("Attempt to change read-only property 'nodeMessages'");
            }
            if (!updatedJob.getOutputResources().isEmpty() || !updatedJob.getOutputValues().isEmpty()
                || !updatedJob.getProperties().isEmpty()) {
                // These properties are calculated only during translateJob(), so we check if they are unmodified
                // by a translateJob() round trip.
                final JobTranslator t = new JobTranslator(m_uriInfo, m_userRightsManager);
                // The submitted maps are compared with equals against this freshly translated job,
                // so they must match it entry for entry.
                final WorkflowJob localJob = t.translateJob(wi).build();
                if (!updatedJob.getOutputResources().isEmpty() &&
                        !updatedJob.getOutputResources().equals(localJob.getOutputResources())) {
                    throw new IllegalArgumentException("Attempt to change read-only property 'outputResources'");
                }
                if (!updatedJob.getOutputValues().isEmpty()
                        && !updatedJob.getOutputValues().equals(localJob.getOutputValues())) {
                    throw new IllegalArgumentException("Attempt to change read-only property 'outputValues'");
                }
                if (!updatedJob.getProperties().isEmpty()
                        && !updatedJob.getProperties().equals(localJob.getProperties())) {
                    throw new IllegalArgumentException("Attempt to change read-only property 'properties'");
                }

            }

            // Apply modifications to the job
            // the following fields are writable
            // violations have been checked above
            // - inputParameters
            // - discard
            // - name
            // - notifications
            // - actions (also discard after execution)
            view.setCustomName(updatedJob.getName());
            // Null notifications keep the current settings. The name and the discard flag are set
            // from the request unconditionally.
            if (updatedJob.getNotifications() != null) {
                view.setNotificationSettings(JobTranslator.translateNotifications(updatedJob.getNotifications()));
            }
            // getActions() is an Optional: when it is absent the stored actions stay, and when it
            // is present its collection replaces them.
            if (updatedJob.getActions().isPresent()) {
                view.setActions(JobTranslator.translateActionsInternal(updatedJob.getActions().get()));
            }
            view.setDiscardAfterExec(updatedJob.isDiscard());
        }
        // Inputs are set after the view is closed. The reset runs after setInput, so it sees the
        // new inputs.
        m_jobManager.setInput(jobId, convertInputMap(updatedJob.getInputParameters()));
        if (reset) {
            m_jobManager.reset(jobId);
        }

        // Job now has changed - so return location header with location of same job
        final URI location = m_uriInfo.getAbsolutePathBuilder().build();
        // The Location header is the absolute path of this request, which is the job's own URI. It
        // is sent with a 204.
        return Response.noContent().location(location).build();
    }

    @Override
    public Response cancelExecution(final UUID jobId)
            throws PermissionException, ExecutorException, NoSuchElementException {
        // The manager cancels the execution; success is answered with 204 and no body.
        m_jobManager.cancelExecution(jobId);
        return Response.noContent().build();
    }

}
