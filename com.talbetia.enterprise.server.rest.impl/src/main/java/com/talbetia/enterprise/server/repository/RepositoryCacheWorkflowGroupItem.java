/*
 * Represents a workflow group, a folder, in the in-memory repository tree. For meta info it asks
 * the repository storage through RepositoryCacheWorkflowItem.readMetaInfo and passes the basic
 * info from the base class as the fallback. That way groups and workflows read author, date and
 * comment the same way.
 */
package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.nio.file.Path;

/**
 * A workflow group (folder) of the repository.
 */
public class RepositoryCacheWorkflowGroupItem extends RepositoryCacheItem {

    /**
     * The on-disk repository that readMetaInfo queries. When it is null, the group only reports
     * its upload time.
     */
    private final com.talbetia.enterprise.repository.WorkflowRepositoryManager m_storage;

    RepositoryCacheWorkflowGroupItem(final String name, final RepositoryCacheItem parent, final Path fixedLocation,
        final ItemInfo info, final com.talbetia.enterprise.repository.WorkflowRepositoryManager storage) {
        super(name, parent, fixedLocation, info);
        m_storage = storage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return RepositoryItem.Type.WorkflowGroup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerItemMetaData getMetaInfo() {
        // The storage's meta info is used only when the top of the parent chain is the unnamed
        // root, the read succeeds and the result is not null. Its upload time is then overwritten
        // with the one from this item's info. In every other case, such as a group inside the
        // recycle bin, the basic info is returned unchanged.
        return RepositoryCacheWorkflowItem.readMetaInfo(this, m_storage, super.getMetaInfo());
    }
}
