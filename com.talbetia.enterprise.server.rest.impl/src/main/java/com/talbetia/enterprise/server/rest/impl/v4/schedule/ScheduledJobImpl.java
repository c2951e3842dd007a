/*
 * Implements the single-job endpoint, which reads, deletes and modifies one scheduled job by UUID
 * through the helpers it inherits. Reading requires READ on the job's parent workflow. Deleting
 * goes through the inherited delete, which requires WRITE on the job. Modifying first checks that
 * no read-only field differs from the stored job. It then deletes the job and schedules it again
 * under the same UUID. If that fails, the old ExecutionInfo is scheduled again and the original
 * exception is rethrown.
 */
package com.talbetia.enterprise.server.rest.impl.v4.schedule;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ScheduledJob;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.time.chrono.ChronoZonedDateTime;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.core.Response;

/**
 * {@link ScheduledJob} endpoint implementation.
 */
public class ScheduledJobImpl extends AbstractScheduledJobService implements ScheduledJob {

    /** {@inheritDoc} */
    @Override
    public Response getScheduledJobAsMason(final UUID uuid)
        throws NoSuchElementException, PermissionException, IllegalArgumentException {
        // A null id is rejected as a bad argument before any lookup takes place.
        if (uuid == null) {
            throw new IllegalArgumentException("A valid ID for a scheduled job must be provided.");
        }
        final RepositoryCacheScheduleItem scheduleItem = m_scheduleManager
            .findScheduledJob(uuid.toString())
            .orElseThrow(() -> new NoSuchElementException("No schedule found with ID: " + uuid.toString()));
        // Only the parent workflow's READ right is checked here, and a denial surfaces as a
        // PermissionException.
        if (!m_userRightsManager.getUserPermission(scheduleItem.getParent(), true).can(Permission.Right.READ)) {
            throw new PermissionException("No read access for user '" + m_userRightsManager.getUsername()
                + "' on workflow '" + scheduleItem.getParent().getName() + "' (or any of it's ancestors).");
        }
        
        final ScheduledJobTranslator translator = new ScheduledJobTranslator(m_uriInfo, m_userRightsManager);
        // The namespace is added to this single entity. The list endpoint adds it once, to the
        // list.
        final ScheduledJobInfo scheduledJobInfo =
            translator.translateItemToMason(scheduleItem).addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();
        return addProfileLink(Response.ok().entity(scheduledJobInfo)).build();
    }

	/** {@inheritDoc} */
    @Override
    public Response deleteScheduledJob(final UUID uuid)
        throws NoSuchElementException, PermissionException, IOException {
    	// delete performs the lookup, the WRITE check and the cancel, so its exceptions pass
    	// straight through. Success returns 204 with no body.
    	delete(uuid);
    	return addProfileLink(Response.noContent()).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response modifyScheduledJob(final UUID uuid, final ScheduledJobInfo info)
        throws IllegalArgumentException, PermissionException, NoSuchElementException, IOException {
        if (info == null || info.getSchedule() == null) {
            throw new IllegalArgumentException("Scheduled job info not provided or malformed.");
        }

        // The id may be left out of the body. If it is given, it must match the UUID in the path.
        if (info.getId() != null && !uuid.equals(info.getId())) {
            throw new IllegalArgumentException(
                "Attempt to change read-only property 'id'. ");
        }

        final RepositoryCacheScheduleItem existingItem = m_scheduleManager
            .findScheduledJob(uuid.toString())
            .orElseThrow(() -> new NoSuchElementException("No schedule found with ID: " + uuid.toString()));

        // As with the fields below, null means not sent and passes. A value that is sent must
        // equal the stored one.
        if (info.getUser() != null
            && !info.getUser().equals(existingItem.getExecutionInfo().getScheduler())) {
            throw new IllegalArgumentException(
                "Attempt to change read-only property 'user'. "
                    + existingItem.getExecutionInfo().getScheduler() + " and " +
                    info.getUser());
        }

        if (info.getWorkflowPath() != null
            && !info.getWorkflowPath().equals(existingItem.getParent().getFullPath())) {
            throw new IllegalArgumentException(
                "Attempt to change read-only property 'workflowPath'. "
                    + existingItem.getParent().getFullPath() + " and " +
                    info.getWorkflowPath());
        }

        if (info.getNumFailures() != null
            && !info.getNumFailures().equals(existingItem.getExecutionInfo().getNumFailures())) {
            throw new IllegalArgumentException(
                "Attempt to change read-only property 'numFailures'. "
                    + existingItem.getExecutionInfo().getNumFailures() + " and " +
                    info.getNumFailures());
        }

        // isEqual compares instants, so the same moment given in another zone passes. If the
        // stored schedule has no next time, any supplied value is rejected.
        if (info.getSchedule().getNextScheduledExecution() != null
            &&
            (! (existingItem.getExecutionInfo().getSchedule().getNext().isPresent() &&
                info.getSchedule().getNextScheduledExecution()
                    .isEqual((ChronoZonedDateTime<?>)existingItem.getExecutionInfo().getSchedule().getNext().get())))) {
            throw new IllegalArgumentException(
                "Attempt to change read-only property 'nextScheduledExecution'. ");
        }

        // Captured before the delete so the job can be rescheduled from it if re-creation fails.
        final ExecutionInfo execInfo = existingItem.getExecutionInfo();
        String fullPath = existingItem.getParent().getFullPath();

        // Remove the schedule; the old ExecutionInfo is kept to restore it upon failure of modification.
        delete(uuid);

        // Create a new schedule item, if this fails, restore the deleted one. Make sure to keep
        // the UUID the way it was
        try {
            // The existing ExecutionInfo is handed to the translator as the base. The path is
            // taken from the stored parent, not from the body, and passing the old UUID keeps the
            // job's id.
            RepositoryCacheScheduleItem createdItem = schedule(fullPath, info, execInfo, uuid.toString());
            // The Location URI is built from the created item's id, which was set from the UUID
            // passed above.
            URI location = m_uriInfo.getBaseUriBuilder()
                .path(ScheduledJob.class).build(createdItem.getExecutionInfo().getId());
            return addProfileLink(Response.ok().location(location)).build();
        } catch (Exception e) {
            // Restore existing job
            schedule(fullPath, execInfo, uuid.toString());
            // Rethrowing the caught Exception compiles under Java's precise rethrow, because the
            // try block only throws the checked types this method declares.
            throw e;
        }
    }
}
