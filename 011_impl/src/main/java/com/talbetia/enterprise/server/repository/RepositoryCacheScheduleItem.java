package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;

/**
 * A scheduled job of a workflow; a child of the workflow in the repository tree. Schedules are created by the
 * schedule service, which needs the executor.
 */
public class RepositoryCacheScheduleItem extends RepositoryCacheItem {

    private final ServerExecutionInfo m_executionInfo;

    private final boolean m_discarded;

    RepositoryCacheScheduleItem(final String name, final RepositoryCacheItem parent, final ItemInfo info,
        final ServerExecutionInfo executionInfo, final boolean discarded) {
        super(name, parent, null, info);
        m_executionInfo = executionInfo;
        m_discarded = discarded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return RepositoryItem.Type.Unknown;
    }

    /**
     * @return what the scheduled job executes and when
     */
    public ServerExecutionInfo getExecutionInfo() {
        return m_executionInfo;
    }

    /**
     * @return <code>true</code> if the schedule has been discarded
     */
    public boolean isDiscarded() {
        return m_discarded;
    }
}
