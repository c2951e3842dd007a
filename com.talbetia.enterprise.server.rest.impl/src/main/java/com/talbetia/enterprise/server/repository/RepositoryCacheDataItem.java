/*
 * Represents a plain file in the repository tree. Its type is always Data, and its size is read
 * from disk each time it is asked for.
 */
package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.io.File;
import java.nio.file.Path;

/**
 * A data file of the repository.
 */
public class RepositoryCacheDataItem extends RepositoryCacheItem {

    RepositoryCacheDataItem(final String name, final RepositoryCacheItem parent, final Path fixedLocation,
        final ItemInfo info) {
        super(name, parent, fixedLocation, info);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return RepositoryItem.Type.Data;
    }

    /**
     * @return the file's size in bytes
     */
    public long getLength() {
        // getLocation is the fixed path if one was given; otherwise it is built by resolving the
        // name against each parent's location. File.length returns 0 when nothing exists there.
        final File f = getLocation().toFile();
        return f.length();
    }
}
