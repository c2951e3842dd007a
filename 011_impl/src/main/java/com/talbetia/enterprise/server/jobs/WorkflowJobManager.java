package com.talbetia.enterprise.server.jobs;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/**
 * Keeps the server's jobs, without checking permissions.
 */
public interface WorkflowJobManager {

    /** @return all jobs */
    Collection<WorkflowInstance> getAllWorkflowInstances();

    /**
     * @param id a job id
     * @return the job, if it exists
     */
    Optional<WorkflowInstance> getWorkflowInstance(UUID id);

    /** @return the counter of changes to the job list */
    UpdateCounter getLastJobUpdate();

    /**
     * @param token a token without expiry
     * @return <code>true</code> if the token was issued to a job
     */
    boolean authTokenBelongsToJob(String token);

    /**
     * Marks the jobs of a workflow as outdated (the workflow changed after they were loaded).
     *
     * @param workflowPath the workflow's path
     * @return how many jobs were marked
     */
    int markJobsOutDated(String workflowPath);
}
