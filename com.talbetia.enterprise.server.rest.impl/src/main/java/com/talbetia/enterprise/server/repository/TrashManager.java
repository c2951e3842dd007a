package com.talbetia.enterprise.server.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The recycle bin: deleted items, each in its own folder (named by the entry's id) below the repository's
 * <code>trash</code> folder.
 */
public class TrashManager {

    /** Name of the deleted item's content inside an entry's folder. */
    static final String CONTENT = "item";

    /** Name of the entry's description inside its folder. */
    static final String DESCRIPTION = "trash.properties";

    /** Name of the permissions in effect for the item when it was deleted, inside the entry's folder. */
    static final String INFO = "trash.info";

    private final WorkflowRepositoryManager m_manager;

    private final Path m_root;

    TrashManager(final WorkflowRepositoryManager manager, final Path root) {
        m_manager = manager;
        m_root = root;
    }

    Path getRoot() {
        return m_root;
    }

    /**
     * @return a view for reading the recycle bin; close it when done
     */
    public ReadOnlyTrashBinView openReadView() {
        m_manager.getLock().readLock().lock();
        return new ReadOnlyTrashBinView(this, m_manager.getLock().readLock());
    }

    /**
     * @return a view for reading and changing the recycle bin; close it when done
     */
    public ReadWriteTrashBinView openWriteView() {
        m_manager.getLock().writeLock().lock();
        return new ReadWriteTrashBinView(this, m_manager.getLock().writeLock());
    }

    List<RepositoryCacheTrashItem> getContent() throws IOException {
        final List<RepositoryCacheTrashItem> result = new ArrayList<>();
        if (!Files.isDirectory(m_root)) {
            return result;
        }
        final List<Path> dirs = new ArrayList<>();
        try (Stream<Path> s = Files.list(m_root)) {
            s.filter(Files::isDirectory).sorted().forEach(dirs::add);
        }
        for (Path d : dirs) {
            read(d).ifPresent(result::add);
        }
        return result;
    }

    Optional<RepositoryCacheTrashItem> getItem(final UUID id) {
        final Path dir = m_root.resolve(id.toString());
        return Files.isDirectory(dir) ? read(dir) : Optional.empty();
    }

    private Optional<RepositoryCacheTrashItem> read(final Path dir) {
        final Properties props = new Properties();
        final ItemInfo info;
        try (InputStream in = Files.newInputStream(dir.resolve(DESCRIPTION))) {
            props.load(in);
            info = ItemInfo.read(dir.resolve(INFO));
        } catch (IOException ex) { // NOSONAR an incomplete folder is no entry
            return Optional.empty();
        }
        final RepositoryCacheItem deleted = m_manager.buildItem(null, props.getProperty("name"), dir.resolve(CONTENT));
        if (deleted == null) {
            return Optional.empty();
        }
        // with no group above it, the deleted item has the permissions that were in effect when it was deleted
        deleted.m_info.m_permissions = info.m_permissions;
        return Optional.of(new RepositoryCacheTrashItem(UUID.fromString(dir.getFileName().toString()), dir, deleted,
            props.getProperty("path"), props.getProperty("user"), new Date(Long.parseLong(props.getProperty("date"))),
            info));
    }
}
