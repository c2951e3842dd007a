package com.talbetia.enterprise.server.jobs;

import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's job registry. Jobs are created by loading workflows into an executor, which the job service does;
 * until then the registry is empty.
 */
public class WorkflowJobManagerImpl implements WorkflowJobManager {

    private final Map<UUID, WorkflowInstance> m_jobs = new ConcurrentHashMap<>();

    private final Set<String> m_jobTokens = ConcurrentHashMap.newKeySet();

    private final Set<UUID> m_outdated = ConcurrentHashMap.newKeySet();

    private final UpdateCounter m_lastUpdate = new UpdateCounter();

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<WorkflowInstance> getAllWorkflowInstances() {
        return new ArrayList<>(m_jobs.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<WorkflowInstance> getWorkflowInstance(final UUID id) {
        return Optional.ofNullable(m_jobs.get(id));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateCounter getLastJobUpdate() {
        return m_lastUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authTokenBelongsToJob(final String token) {
        return m_jobTokens.contains(token);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int markJobsOutDated(final String workflowPath) {
        int count = 0;
        for (WorkflowInstance wi : m_jobs.values()) {
            try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
                if (workflowPath.equals(view.getWorkflowName()) && m_outdated.add(wi.getID())) {
                    count++;
                }
            }
        }
        if (count > 0) {
            m_lastUpdate.increment();
        }
        return count;
    }
}
