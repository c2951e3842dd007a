/*
 * Serves the scheduled jobs of one workflow: it lists them as a hypermedia document and creates
 * new ones. Both methods look up the workflow path through the inherited repository manager. They
 * share the inherited user rights manager and request URI info with ScheduledJobTranslator, which
 * turns each schedule repository item into its REST form. Creation hands the scheduling itself to
 * the inherited schedule method and then translates the item it returns.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.ScheduledJobs;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ScheduledJob;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobList;
import com.talbetia.enterprise.server.rest.impl.v4.schedule.AbstractScheduledJobService;
import com.talbetia.enterprise.server.rest.impl.v4.schedule.ScheduledJobTranslator;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.util.NoSuchElementException;

import javax.ws.rs.core.Response;

/**
 * Work Flow Relative : Implementation of ScheduledJobs.
 *
 */
public class ScheduledJobsImpl extends AbstractScheduledJobService implements ScheduledJobs {

    /**
     * Lists only the scheduled jobs the caller may read, and adds controls for reloading the list
     * and posting a new job. The workflow must pass validateWorkflow with READ rights before its
     * children are read.
     */
    @Override
    public Response getScheduledJobsAsMason(final String workflowPath)
            throws IllegalArgumentException, PermissionException, NoSuchElementException {
        // validate the workflow
        final RepositoryCacheItem workflow;
        try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            workflow = view.find(workflowPath);
        }
        validateWorkflow(workflow, workflowPath, Permission.Right.READ);

        final ScheduledJobList.ScheduledJobListBuilder builder = ScheduledJobList.builder();
        final ScheduledJobTranslator translator = new ScheduledJobTranslator(m_uriInfo, m_userRightsManager);
        // Only children that are schedule items count, and each is checked on its own. A user who
        // can read the workflow but not a given schedule gets a shorter list. With no matching
        // children the list is empty but still carries its controls.
        for (final RepositoryCacheItem child : workflow.getChildren()) {
            if (child instanceof RepositoryCacheScheduleItem) {
                if (m_userRightsManager.getUserPermission(child, true).can(Permission.Right.READ)) {
                    builder.addScheduledJob(translator.translateItemToMason((RepositoryCacheScheduleItem)child).build());
                }
            }
        }
        // Both controls point at the request URI: SELF for reading it again, and NEW_SCHEDULED_JOB
        // as a POST with the job info template, which createScheduledJob handles.
        final ScheduledJobList scheduleList = builder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
                .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()).addControl(
                    Control.builder(KnimeRelations.NEW_SCHEDULED_JOB, m_uriInfo.getRequestUri())
                            .method("POST")
                            .template(SCHEDULED_JOB_INFO_TEMPLATE)
                    .build()).build();
        return addProfileLink(Response.ok()).entity(scheduleList).build();
    }

    @Override
    public Response createScheduledJob(final String workflowPath, final ScheduledJobInfo info)
        throws IllegalArgumentException, PermissionException, NoSuchElementException, IOException {

        // Fields owned by the server are rejected when set. workflowPath and user pass only if
        // they are null or repeat the path parameter or the current user, so an info object
        // fetched earlier can be sent back. For example, user "a" in a request by user "b" fails
        // here.
        if ((info.getWorkflowPath() != null) && !workflowPath.equals(info.getWorkflowPath())) {
            throw new IllegalArgumentException("Attempt to set read-only property 'workflowPath'");
        }
        if ((info.getUser() != null) && !info.getUser().equals(m_userRightsManager.getUsername())) {
            throw new IllegalArgumentException("Attempt to set read-only property 'user'.");
        }
        if (info.getId() != null) {
            throw new IllegalArgumentException("Attempt to set read-only property 'id'.");
        }
        if (info.getNumFailures() != null) {
            throw new IllegalArgumentException("Attempt to set read-only property 'numFailures'.");
        }
        // Only the next execution time inside the schedule is read-only; the rest of the schedule
        // is passed on.
        if ((info.getSchedule() != null) && (info.getSchedule().getNextScheduledExecution() != null)) {
            throw new IllegalArgumentException("Attempt to set read-only property 'nextScheduledExecution'.");
        }

        // schedule the job
        RepositoryCacheScheduleItem createdItem = schedule(workflowPath, info, null, null);

        // return the newly created info object
        ScheduledJobTranslator translator = new ScheduledJobTranslator(m_uriInfo, m_userRightsManager);
        ScheduledJobInfo createdScheduledJobInfo =
                translator.translateItemToMason(createdItem).addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();

        // The Location header is the ScheduledJob resource path filled in with the new job's
        // execution id.
        URI location = m_uriInfo.getBaseUriBuilder().path(ScheduledJob.class)
                .build(createdItem.getExecutionInfo().getId());
        return addProfileLink(Response.created(location).entity(createdScheduledJobInfo)).build();
    }

}
