package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.nio.file.Path;

/**
 * A workflow template (a folder with a <code>template.knime</code> file) of the repository.
 */
public class RepositoryCacheMetaTemplateItem extends RepositoryCacheItem {

    RepositoryCacheMetaTemplateItem(final String name, final RepositoryCacheItem parent, final Path fixedLocation,
        final ItemInfo info) {
        super(name, parent, fixedLocation, info);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return RepositoryItem.Type.WorkflowTemplate;
    }
}
