/*
 * Serves the jobs of a repository workflow: it lists them and creates new ones. Listing first
 * derives an ETag from the job manager's last-update counter, so an unchanged list is answered
 * from the preconditions without opening the repository. Otherwise it resolves the path in a read
 * view, requires a workflow item, filters the jobs by state, drops pooled instances, and
 * translates the rest into a list with self, new-job and parent links. Creating a job loads the
 * workflow with a fresh auth token and a load timeout, then reads the new instance in a write view
 * to build a 201 response.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.talbetia.enterprise.server.jobs.instances.ReadWriteWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Job;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.JobList;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.Jobs;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.rest.impl.v4.jobs.JobTranslator;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.knime.core.node.workflow.WorkflowExecutionMode;

/**
 * Sub-resource of {@link Repository} implementation.
 *
 */
public class JobsImpl extends AbstractRESTService implements Jobs
{
    /** {@inheritDoc} */
    @Override
    public Response getJobsAsMason(final String workflowPath, final String filter) throws PermissionException
    {
        // a job list should be computed by the identical lastJobUpdate counter value
        EntityTag eTag = new EntityTag(Long.toHexString(m_jobManager.getLastJobUpdate().getCounter()));
        // With a counter of 255 the tag is "ff"; a client sending If-None-Match "ff" gets a 304
        // builder back and no list is computed.
        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag); // If-Match, If-None-Match
        if (responseBuilder != null)
        {
            return responseBuilder.build();
        }

        // look up the workflow in the repository
        Collection<WorkflowInstance> jobs;
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView())
        {
            RepositoryCacheItem item = view.find(workflowPath);
            checkRepositoryItem(item, workflowPath);

            // Only workflow items have jobs; any other item type is rejected with
            // IllegalArgumentException.
            if (item instanceof RepositoryCacheWorkflowItem)
            {
                // get job list
                jobs = filterByState(m_jobManager.getWorkflowInstances(item.getFullPath()), filter);
            }
            else
            {
                throw new IllegalArgumentException("'" + item.getFullPath() + "' is not a workflow");
            }
        }

        // The tag computed before the lookup is attached, so a later conditional request that
        // sends it back can skip the work.
        responseBuilder = addProfileLink(Response.ok().tag(eTag)); // 200: OK
        JobTranslator translator = new JobTranslator(m_uriInfo, m_userRightsManager);
        // Instances that report isInPool under their read lock are left out; each remaining
        // instance is translated with the caller's URI info and user rights.
        Collection<WorkflowJob> translatedJobs = jobs.stream()
                .filter(wi -> !wi.readLocked(v -> v.isInPool()))
                .map(wi -> translator.translateJob(wi).build())
                .collect(Collectors.toList());
        // The new-job control advertises POST on this same path with an optional timeout
        // parameter, which matches createNewJobAsMason. The up link points to the workflow in the
        // repository resource.
        JobList jobList = JobList.builder().addJobs(translatedJobs) // list of jobs
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE) // add namespace
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build()) // add self-link
            .addControl( // add new job link
                Control.builder(KnimeRelations.NEW_JOB, m_uriInfo.getAbsolutePath() + "{?timeout}").method("POST")
                    .title("Create a new job").build())
            .addControl( // add link to parent
                Control.builder(Relation.UP, m_uriInfo.getBaseUriBuilder().path(Repository.class)
                    .build(new Object[] {workflowPath}, false)).build())
            .build();
        return responseBuilder.entity(jobList).build();
    }

    /**
     * A timeout of -1 uses the configured default load timeout, while 0 is passed on as a zero
     * duration. A null body hands no configuration to loadWorkflow. The path gets a leading "/"
     * for the job manager.
     */
    @Override
    public Response createNewJobAsMason(final String workflowPath, final long timeout, final boolean wizardExecution,
        final boolean asyncLoading, final JsonObject configuration)
        throws ExecutorException, IOException, PermissionException, NoSuchElementException, WrongTypeException,
        TimeoutException, InterruptedException
    {
        // auth token for the new job
        String authToken = getAuthTokenBuilder().compact();

        // a negative timeout means the configured default timeout
        Duration loadTimeout =
            Duration.ofMillis(timeout < 0 ? m_serverConfig.getDefaultJobLoadTimeout() : timeout);

        // load the workflow; the body holds its configuration (the input values by parameter name) as the member
        // "configuration", beside the job's actions
        WorkflowInstance wi = m_jobManager.loadWorkflow("/" + workflowPath, getSystemDefaultCredentials(), authToken,
            wizardExecution ? WorkflowExecutionMode.WIZARD_EXECUTION : WorkflowExecutionMode.REGULAR, false,
            loadTimeout, configuration == null ? null : configuration.getJsonObject("configuration"), asyncLoading);

        // The write view on the new instance supplies its ID for the Location URI and its
        // last-activity counter for the ETag, both read while the view is open.
        try (ReadWriteWorkflowInstanceView view = wi.openWriteView())
        {
            // return response
            URI location = m_uriInfo.getBaseUriBuilder().path(Job.class).build(new Object[] {view.getID()});
            WorkflowJob.JobBuilder jobBuilder = new JobTranslator(m_uriInfo, m_userRightsManager).translateJob(view, false)
                    .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE);
            WorkflowJob job = jobBuilder.build();
            // An activity counter of 4096 gives the tag "1000".
            EntityTag eTag = new EntityTag(Long.toHexString(view.getLastActivityTime().getCounter()));
            return addProfileLink(Response.created(location).entity(job).tag(eTag)).build(); // 201: Created
        }
    }
}
