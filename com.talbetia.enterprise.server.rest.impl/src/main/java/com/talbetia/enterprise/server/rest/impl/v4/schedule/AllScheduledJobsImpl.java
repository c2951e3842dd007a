/*
 * Serves the collection endpoint for scheduled jobs. The listing opens one repository read view,
 * lets the precondition check answer the request early if it can, and then walks every schedule
 * item under the root. Each job the caller may read is translated into a Mason entity and
 * collected into one list response. A separate method answers with headers that advertise the
 * supported features and HTTP methods.
 */
package com.talbetia.enterprise.server.rest.impl.v4.schedule;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.schedule.AllScheduledJobs;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobList;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * {@link AllScheduledJobs} endpoint implementation.
 */
public class AllScheduledJobsImpl extends AbstractScheduledJobService implements AllScheduledJobs {

    /** {@inheritDoc} */
    @Override
    public Response getScheduledJobsAsMason() throws IOException {
        final ScheduledJobTranslator translator = new ScheduledJobTranslator(m_uriInfo, m_userRightsManager);
        final ScheduledJobList.ScheduledJobListBuilder builder = ScheduledJobList.builder();
        try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            final RepositoryCacheItem root = view.find("/");
            // A non-null builder means the precondition check already decided the reply, so it is
            // returned as is and nothing is listed.
            Response.ResponseBuilder resp = checkPrecondition(root);
            if (resp != null) {
                return resp.build();
            }
            resp = addConditionalHeaders(root, addProfileLink(Response.ok()));
            // The search is limited to schedule items, which is what makes the cast in the loop
            // below hold.
            final List<RepositoryCacheItem> scheduleList =
                view.find(root, RepositoryCacheScheduleItem.class);
            for (RepositoryCacheItem scheduleItem : scheduleList) {
                // A job is listed only if the caller can read both the job and its parent
                // workflow. A job failing either check is left out without an error, so the list
                // can be empty.
                if (m_userRightsManager.getUserPermission(scheduleItem.getParent(), true).can(Permission.Right.READ)
                    && m_userRightsManager.getUserPermission(scheduleItem, true).can(Permission.Right.READ)) {
                    final ScheduledJobInfo scheduledJobInfo =
                        translator.translateItemToMason((RepositoryCacheScheduleItem)scheduleItem).build();
                    builder.addScheduledJob(scheduledJobInfo);
                }
            }

            // build and return the scheduled job list response
            final ScheduledJobList scheduleList2 = builder //
                .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE) //
                .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()) //
                .build();
            // The builder already holds the profile link and conditional headers added before the
            // loop. Only the built list is attached here.
            return resp.entity(scheduleList2).build();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Response getFeatures() {
        final Response.ResponseBuilder resp = Response.ok();
        // JAX-RS header() adds a value rather than replacing one. Repeating a name therefore sends
        // three feature values and six Allow values.
        resp.header("KNIME-Server-Features", "Time-Filter");
        resp.header("KNIME-Server-Features", "SendMailAction");
        resp.header("KNIME-Server-Features", "SaveReportAction");
        resp.header(HttpHeaders.ALLOW, "DELETE");
        resp.header(HttpHeaders.ALLOW, "POST");
        resp.header(HttpHeaders.ALLOW, "GET");
        resp.header(HttpHeaders.ALLOW, "OPTIONS");
        resp.header(HttpHeaders.ALLOW, "PUT");
        resp.header(HttpHeaders.ALLOW, "HEAD");
        return resp.build();
    }
}
