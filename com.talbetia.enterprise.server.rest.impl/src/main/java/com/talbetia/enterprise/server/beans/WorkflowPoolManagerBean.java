/*
 * Lists the jobs of one workflow for the calling user. The workflow path is first given a leading
 * slash. The jobs then come from a PermissionAwareWorkflowJobManagerImpl built for this call over
 * the repository, the job manager service and the caller's rights. Each job is turned into a
 * JobInfo while its read lock is held.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.poolbean.IJobInfoResponse;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.poolbean.JobInfoRequest;
import com.talbetia.enterprise.client.api.poolbean.JobInfoResponse;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManagerImpl;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;

import java.util.stream.Collectors;

/**
 * Information on the jobs of a workflow that the user may see, pooled ones included.
 */
public class WorkflowPoolManagerBean extends AbstractBean implements WorkflowPoolManagerBeanRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public IJobInfoResponse getJobInfoFor(final JobInfoRequest req) {
        // For example, "flows/a" becomes "/flows/a", while "/flows/a" stays unchanged.
        final String path = req.getFlowName().startsWith("/") ? req.getFlowName() : "/" + req.getFlowName();
        final JobInfoResponse response = new JobInfoResponse(req.getClientProtocolVersion(), path);
        // A job is named by its custom name when one is set, otherwise by its ID string. Its last
        // activity is reported as the counter value.
        response.setJobInfos(new PermissionAwareWorkflowJobManagerImpl(m_repository,
            ApplicationContext.getDefault().getService(WorkflowJobManager.class), rights()).getWorkflowInstances(path)
            .stream().map(j -> j.readLocked(v -> new JobInfo(v.getCustomName() == null ? v.getID().toString()
                : v.getCustomName(), v.isOutDated(), v.getUser(), v.getLastActivityTime().getCounter(), v.getState())))
            .collect(Collectors.toList()));
        // Success is set without conditions, so an empty job list is also a successful answer.
        response.setSuccess(true);
        return response;
    }
}
