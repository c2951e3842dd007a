package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.EnumMap;
import java.util.Map;

/**
 * A workflow of the repository: a folder with a <code>workflow.knime</code> file.
 */
public class RepositoryCacheWorkflowItem extends RepositoryCacheItem {

    private final com.talbetia.enterprise.repository.WorkflowRepositoryManager m_storage;

    RepositoryCacheWorkflowItem(final String name, final RepositoryCacheItem parent, final Path fixedLocation,
        final ItemInfo info, final com.talbetia.enterprise.repository.WorkflowRepositoryManager storage) {
        super(name, parent, fixedLocation, info);
        m_storage = storage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return RepositoryItem.Type.Workflow;
    }

    /**
     * @return <code>true</code> if the workflow has a report
     */
    public boolean isReport() {
        return com.talbetia.enterprise.repository.WorkflowRepositoryManager.isReportingFlowDir(getLocation().toFile());
    }

    /**
     * @return the workflow's properties
     */
    public Map<RepositoryItemProperty, String> getProperties() {
        final Map<RepositoryItemProperty, String> result = new EnumMap<>(RepositoryItemProperty.class);
        m_info.m_properties.forEach(
            (k, v) -> RepositoryItemProperty.getPropertyForName(k).ifPresent(p -> result.put(p, v)));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerItemMetaData getMetaInfo() {
        final ServerItemMetaData meta = readMetaInfo(this, m_storage, super.getMetaInfo());
        final Path wf = getLocation().resolve(KnimeServerConstants.KNIME_WORKFLOW_FILE);
        try {
            meta.setLastEdited(Files.getLastModifiedTime(wf).toInstant().atZone(ZoneId.systemDefault()));
        } catch (IOException ex) { // NOSONAR the edit time stays unknown
        }
        return meta;
    }

    /**
     * Reads the meta info file of a workflow or group that lies in the workflow area and adds the upload time.
     */
    static ServerItemMetaData readMetaInfo(final RepositoryCacheItem item,
        final com.talbetia.enterprise.repository.WorkflowRepositoryManager storage, final ServerItemMetaData basic) {
        RepositoryCacheItem top = item;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        if ((storage != null) && top.getName().isEmpty()) {
            try {
                final ServerItemMetaData meta = storage.getMetaData(item.getFullPath());
                if (meta != null) {
                    meta.setLastUploaded(basic.getLastUploaded());
                    return meta;
                }
            } catch (IOException ex) { // NOSONAR an unreadable meta info file gives the basic info
            }
        }
        return basic;
    }
}
