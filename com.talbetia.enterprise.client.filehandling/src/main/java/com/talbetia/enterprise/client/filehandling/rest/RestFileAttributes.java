/*
 * Builds standard file attributes for a remote repository item from its metadata and keeps the
 * item itself alongside them. The static factory picks creation and modification times with
 * fallbacks, then sorts the item into a regular file, a directory or "other", which fixes its size
 * and flags.
 */
package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.knime.filehandling.core.connections.base.attributes.BaseFileAttributes;

/**
 * Implementation of {@link BasicFileAttributes} for the {@link RestFileSystemProvider}.
 */
final class RestFileAttributes extends BaseFileAttributes {

    private final RepositoryItem m_item;

    private RestFileAttributes(final RepositoryItem item, final boolean isRegularFile,
            final Path path, final FileTime lastModifiedTime, final FileTime lastAccessTime,
            final FileTime creationTime, final long size, final boolean isSymbolicLink, final boolean isOther) {
        super(isRegularFile, path, lastModifiedTime, lastAccessTime, creationTime, size, isSymbolicLink, isOther, null);
        m_item = item;
    }

    /**
     * @return The repository item, represented by this file attributes.
     */
    public RepositoryItem getItem() {
        return m_item;
    }

    static RestFileAttributes fromRepositoryItem(final RestPath path, final RepositoryItem item) {

        // Used only when an item has neither a creation nor an upload date, so both times become
        // epoch 0.
        final var defaultDate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), ZoneId.of("UTC"));

        // Creation time prefers the creation date and falls back to the upload date, while the
        // modification time below prefers the reverse; an item with only a creation date at 1000
        // ms gets 1000 ms for both.
        final var creationTime = item.getCreatedOn()
                .or(item::getLastUploadedOn)
                .orElse(defaultDate)
                .toInstant()
                .toEpochMilli();
        final var lastModifiedTime = item.getLastUploadedOn()
                .or(item::getCreatedOn)
                .orElse(defaultDate)
                .toInstant()
                .toEpochMilli();

        if (item instanceof Data) {
            // The last access time is always 0 because the item carries no access date; only data
            // items report a real size.
            return new RestFileAttributes(item, true, path, FileTime.fromMillis(lastModifiedTime),
                    FileTime.fromMillis(0), FileTime.fromMillis(creationTime), ((Data)item).getSize(), false, false);
        } else if (item instanceof WorkflowGroup) {
            // Workflow groups act as directories: not a regular file, not "other", size 0.
            return new RestFileAttributes(item, false, path, FileTime.fromMillis(lastModifiedTime),
                    FileTime.fromMillis(0), FileTime.fromMillis(creationTime), 0, false, false);
        } else {
            // Any item that is neither data nor a workflow group instance counts as "other",
            // unless its type tag is WorkflowGroup, in which case it is treated as a directory.
            var isOther = item.getType() != RepositoryItem.Type.WorkflowGroup; // Components, Workflows, Metanodes...
            return new RestFileAttributes(item, false, path, FileTime.fromMillis(lastModifiedTime),
                    FileTime.fromMillis(0), FileTime.fromMillis(creationTime), 0, false, isOther);
        }
    }
}
