package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.nio.file.Path;
import java.util.Date;
import java.util.UUID;

/**
 * An entry of the recycle bin: a deleted item with where it was and who deleted it when.
 */
public class RepositoryCacheTrashItem extends RepositoryCacheItem {

    private final UUID m_id;

    private final RepositoryCacheItem m_deletedItem;

    private final String m_repositoryPath;

    private final String m_user;

    private final Date m_deletionDate;

    RepositoryCacheTrashItem(final UUID id, final Path folder, final RepositoryCacheItem deletedItem,
        final String repositoryPath, final String user, final Date deletionDate, final ItemInfo info) {
        super(deletedItem.getName(), null, folder, info);
        m_id = id;
        m_deletedItem = deletedItem;
        m_repositoryPath = repositoryPath;
        m_user = user;
        m_deletionDate = deletionDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return m_deletedItem.getType();
    }

    /**
     * @return the entry's id
     */
    public UUID getId() {
        return m_id;
    }

    /**
     * @return the deleted item
     */
    public RepositoryCacheItem getDeletedItem() {
        return m_deletedItem;
    }

    /**
     * @return the path the item had in the repository
     */
    public String getRepositoryPath() {
        return m_repositoryPath;
    }

    /**
     * @return the path the item had in the repository
     */
    public String getPath() {
        return m_repositoryPath;
    }

    /**
     * @return the owner of the deleted item
     */
    public String getOwner() {
        return m_deletedItem.getPermissions().getOwnerName();
    }

    /**
     * @return the user who deleted the item
     */
    public String getUser() {
        return m_user;
    }

    /**
     * @return when the item was deleted
     */
    public Date getDeletionDate() {
        return m_deletionDate;
    }

    /**
     * @return the permissions that were in effect for the deleted item when it was deleted
     */
    @Override
    public WorkflowPermission getPermissions() {
        return m_info.m_permissions;
    }
}
