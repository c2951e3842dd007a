package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.ExecutorException;

import javax.ejb.Remote;

/**
 * The scheduler bean remote interface.
 * 
 */
@Remote
public interface ExecutionSchedulerBeanRemote {
    
    /**
     * Schedules the specified workflow for execution.
     * @param info the information needed for scheduling, must not be <code>null</code>
     * @return the ID to identify the workflow execution or to cancel a scheduled job
     * @throws ExecutorException on error (flow not found, lack of permission, etc.)
     */
    public String schedule(final ExecutionInfo info) throws ExecutorException;

    /**
     * Cancels the scheduled job (safe if called for a job that is already executed).
     * @param jobId the ID of the job that was previously returned by
     * {@link #schedule(ExecutionInfo)}
     * @throws ExecutorException on failure (scheduled job does not exist or could not be disabled)
     */
    public void cancelScheduledJob(final String jobId) throws ExecutorException;
}
