package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;

import java.nio.file.Path;

/**
 * A scheduled job of a workflow; a child of the workflow in the repository tree. It is stored in the workflow's
 * hidden schedules folder (see {@link RepositoryCacheItem#getSchedulesDir()}), a file named by its id that holds the
 * {@link ServerExecutionInfo}.
 */
public class RepositoryCacheScheduleItem extends RepositoryCacheItem {

    private final ServerExecutionInfo m_executionInfo;

    private boolean m_discarded;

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
    public Path getLocation() {
        return getParent().getSchedulesDir().resolve(getName());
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
     * @return <code>true</code> if the schedule has been discarded (removed from the repository)
     */
    public boolean isDiscarded() {
        return m_discarded;
    }

    void setDiscarded() {
        m_discarded = true;
    }
}
