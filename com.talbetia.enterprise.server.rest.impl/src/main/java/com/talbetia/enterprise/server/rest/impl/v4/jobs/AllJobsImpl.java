/*
 * Lists the server's jobs as a Mason job list and advertises the supported features and HTTP
 * methods. The listing is guarded by an ETag built from the job manager's last update counter, so
 * an unchanged job set can be answered from the client's conditional headers without rebuilding
 * the list. Jobs can be narrowed by owning user and a state filter, and pooled jobs are left out.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.AllJobs;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.JobList;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

public class AllJobsImpl extends AbstractRESTService implements AllJobs {

    @Override
    public Response getAllJobsAsMason(final String user, final String filter) {
        // The tag changes whenever the job manager's update counter changes, and its hex form
        // makes counter 4096 give "1000".
        final EntityTag eTag = new EntityTag(Long.toHexString(m_jobManager.getLastJobUpdate().getCounter()));

        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
        if (responseBuilder != null) {
            return responseBuilder.build();
        }
        Collection<WorkflowInstance> jobs = m_jobManager.getAllWorkflowInstances();
        if (user != null) {
            // The user match is exact and case-sensitive via equals, and a null user parameter
            // keeps every job.
            jobs = jobs.stream().filter(wi -> user.equals(wi.getUser())).collect(Collectors.toList());
        }
        jobs = filterByState(jobs, filter);
        responseBuilder = addProfileLink(Response.ok().tag(eTag));

        final JobTranslator translator = new JobTranslator(m_uriInfo, m_userRightsManager);
        final Collection<WorkflowJob> translatedJobs = jobs.stream()//
            .filter(wi -> !wi.readLocked(v -> v.isInPool()))//
            .map(wi -> translator.translateJob(wi).build())//
            .collect(Collectors.toList());
        final JobList jobList = JobList.builder()//
            .addJobs(translatedJobs)//
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)//
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())//
            .build();//
        return responseBuilder.entity(jobList).build();
    }

    @Override
    public Response getFeatures() {
        // Calling header repeatedly with the same name adds another value rather than replacing
        // the earlier one, so both feature names and all six methods are sent.
        return Response.ok()//
                .header("KNIME-Server-Features", "SendMailAction")//
                .header("KNIME-Server-Features", "SaveReportAction")//
                .header(HttpHeaders.ALLOW, HttpMethod.DELETE)//
                .header(HttpHeaders.ALLOW, HttpMethod.POST)//
                .header(HttpHeaders.ALLOW, HttpMethod.GET)//
                .header(HttpHeaders.ALLOW, HttpMethod.OPTIONS)//
                .header(HttpHeaders.ALLOW, HttpMethod.PUT)//
                .header(HttpHeaders.ALLOW, HttpMethod.HEAD)//
                .build();
    }

}
