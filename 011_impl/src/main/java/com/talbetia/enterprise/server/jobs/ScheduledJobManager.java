package com.talbetia.enterprise.server.jobs;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;

import java.io.IOException;
import java.util.Optional;

/**
 * Keeps the scheduled jobs (children of their workflows in the repository tree) and starts them when they are due.
 * Starting jobs needs the executor; until the schedule service has one, no job can be scheduled.
 */
public class ScheduledJobManager {

    private final WorkflowRepositoryManager m_repository;

    /**
     * @param repository the repository
     */
    public ScheduledJobManager(final WorkflowRepositoryManager repository) {
        m_repository = repository;
    }

    /**
     * @param id a scheduled job's id
     * @return the scheduled job, if it exists
     */
    public Optional<RepositoryCacheScheduleItem> findScheduledJob(final String id) {
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            for (RepositoryCacheItem item : view.find(view.find(""), RepositoryCacheScheduleItem.class)) {
                final RepositoryCacheScheduleItem s = (RepositoryCacheScheduleItem)item;
                if (id.equals(s.getExecutionInfo().getId())) {
                    return Optional.of(s);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Schedules a workflow.
     *
     * @param workflow the workflow
     * @param info what is executed and when
     * @param user who schedules it
     * @param authToken the token the job signs in with
     * @param id the scheduled job's id, <code>null</code> for a new one
     * @return the scheduled job
     * @throws InvalidNameException if the job's target name is invalid
     * @throws IOException if the schedule cannot be stored
     */
    public RepositoryCacheScheduleItem schedule(final RepositoryCacheWorkflowItem workflow, final ExecutionInfo info,
        final String user, final String authToken, final String id) throws InvalidNameException, IOException {
        throw new UnsupportedOperationException("Scheduled jobs need an executor, which this server does not run yet");
    }

    /**
     * Cancels a scheduled job.
     *
     * @param item the scheduled job
     * @throws IOException if the schedule cannot be removed
     */
    public void cancel(final RepositoryCacheScheduleItem item) throws IOException {
        throw new UnsupportedOperationException("Scheduled jobs need an executor, which this server does not run yet");
    }
}
