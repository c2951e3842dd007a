package com.talbetia.enterprise.server.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.Lock;

/**
 * A view for reading the repository. It holds the repository's read lock until it is closed.
 */
public class ReadOnlyRepositoryView implements AutoCloseable {

    final WorkflowRepositoryManager m_manager;

    private final Lock m_lockHeld;

    ReadOnlyRepositoryView(final WorkflowRepositoryManager manager, final Lock lockHeld) {
        m_manager = manager;
        m_lockHeld = lockHeld;
    }

    /**
     * @param path a repository path (with or without leading slash; empty or "/" for the root)
     * @return the item at the path, or <code>null</code> if there is none
     */
    public RepositoryCacheItem find(final String path) {
        RepositoryCacheItem item = m_manager.getRoot();
        if (path == null) {
            return item;
        }
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                item = item.find(segment);
                if (item == null) {
                    return null;
                }
            }
        }
        return item;
    }

    /**
     * @param root an item
     * @param type an item type
     * @return the item and all its descendants of the given type
     */
    public List<RepositoryCacheItem> find(final RepositoryCacheItem root,
        final Class<? extends RepositoryCacheItem> type) {
        final List<RepositoryCacheItem> result = new ArrayList<>();
        if (type.isInstance(root)) {
            result.add(root);
        }
        for (RepositoryCacheItem c : root.getChildren()) {
            result.addAll(find(c, type));
        }
        return result;
    }

    /**
     * @param item a workflow or snapshot
     * @param relativePath a file's path inside the item
     * @return the file's content
     * @throws IOException if the file cannot be read
     * @throws NoSuchElementException if the item has no such file
     */
    public InputStream getContainedFile(final RepositoryCacheItem item, final String relativePath)
        throws IOException {
        final Path base = item.getLocation().normalize();
        final Path file = base.resolve(relativePath).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            throw new NoSuchElementException("'" + item.getFullPath() + "' contains no file '" + relativePath + "'");
        }
        return Files.newInputStream(file);
    }

    /**
     * Writes an item to a stream: a data file as it is, any other item as a zip archive whose top folder is the
     * item's folder.
     *
     * @param item the item
     * @param excludedItems descendants to leave out
     * @param out the stream, closed at the end
     * @param compressionLevel the zip compression level (0-9)
     * @throws IOException if writing fails
     */
    public void exportItem(final RepositoryCacheItem item, final Set<RepositoryCacheItem> excludedItems,
        final OutputStream out, final int compressionLevel) throws IOException {
        final Path location = item.getLocation();
        if (Files.isRegularFile(location)) {
            try (OutputStream o = out) {
                Files.copy(location, o);
            }
            return;
        }
        final List<String> exclude = new ArrayList<>();
        collectExcludes(item, location, excludedItems, exclude);
        com.talbetia.enterprise.repository.WorkflowRepositoryManager.zipDir(out, location.toFile(), compressionLevel,
            exclude);
    }

    private static void collectExcludes(final RepositoryCacheItem group, final Path root,
        final Set<RepositoryCacheItem> excludedItems, final List<String> exclude) {
        if (!(group instanceof RepositoryCacheWorkflowGroupItem)) {
            return;
        }
        for (RepositoryCacheItem c : group.getChildren()) {
            exclude.add(root.relativize(c.getInfoFile()).toString());
            exclude.add(root.relativize(c.getSnapshotsDir()).toString());
            exclude.add(root.relativize(c.getSchedulesDir()).toString());
            if (excludedItems.contains(c)) {
                exclude.add(root.relativize(c.getLocation()).toString());
            } else {
                collectExcludes(c, root, excludedItems, exclude);
            }
        }
    }

    /**
     * Releases the view's lock.
     */
    @Override
    public void close() {
        m_lockHeld.unlock();
    }
}
