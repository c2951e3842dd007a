/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.base.BaseFileSystem): only the members this project calls, with the cache
 * of file attributes that the framework's file systems keep.
 */
package org.knime.filehandling.core.connections.base;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.FSPath;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.FSTypeRegistry;

/**
 * A file system with a working directory, named by a location spec, which keeps the attributes of its files for a
 * while.
 *
 * @param <T> the type of its paths
 */
public abstract class BaseFileSystem<T extends FSPath> extends FileSystem {

    private final FileSystemProvider m_provider;

    private final long m_cacheTTL;

    private final String m_workingDirectory;

    private final FSLocationSpec m_fsLocationSpec;

    private final Map<String, CachedAttributes> m_cache = new ConcurrentHashMap<>();

    private volatile boolean m_open = true;

    /**
     * @param provider the provider of the file system
     * @param cacheTTL how long cached attributes are kept, in milliseconds
     * @param workingDirectory the path that relative paths are resolved against
     * @param fsLocationSpec names the file system
     */
    protected BaseFileSystem(final FileSystemProvider provider, final long cacheTTL, final String workingDirectory,
        final FSLocationSpec fsLocationSpec) {
        m_provider = provider;
        m_cacheTTL = cacheTTL;
        m_workingDirectory = workingDirectory;
        m_fsLocationSpec = fsLocationSpec;
    }

    /** @return the working directory */
    public T getWorkingDirectory() {
        return getPath(m_workingDirectory);
    }

    /** @return the type that the location spec names (the specifier up to a ':'), or <code>null</code> */
    public FSType getFSType() {
        final String specifier = m_fsLocationSpec.getFileSystemSpecifier().orElse("");
        return FSTypeRegistry.getFSType(specifier.split(":", 2)[0]).orElse(null);
    }

    /**
     * @param path a path
     * @return the attributes cached for it, unless older than the time to live
     */
    public Optional<BasicFileAttributes> getCachedAttributes(final Path path) {
        final CachedAttributes cached = m_cache.get(key(path));
        return Optional.ofNullable(cached).filter(c -> System.currentTimeMillis() - c.m_time < m_cacheTTL)
            .map(c -> c.m_attributes);
    }

    /**
     * @param path a path
     * @param attributes its attributes, cached from now
     */
    public void addToAttributeCache(final Path path, final BasicFileAttributes attributes) {
        m_cache.put(key(path), new CachedAttributes(attributes));
    }

    /** @param path a path whose attributes, and those of all paths below it, are no longer cached */
    public void removeFromAttributeCache(final Path path) {
        final String key = key(path);
        final String prefix = key.endsWith(getSeparator()) ? key : (key + getSeparator());
        m_cache.keySet().removeIf(k -> k.equals(key) || k.startsWith(prefix));
    }

    private static String key(final Path path) {
        return path.toAbsolutePath().normalize().toString();
    }

    /** Releases what the file system holds; called once, when it is closed. */
    protected abstract void prepareClose();

    @Override
    public abstract T getPath(String first, String... more);

    @Override
    public FileSystemProvider provider() {
        return m_provider;
    }

    @Override
    public synchronized void close() {
        if (m_open) {
            m_open = false;
            m_cache.clear();
            prepareClose();
        }
    }

    @Override
    public boolean isOpen() {
        return m_open;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Iterable<FileStore> getFileStores() {
        return Collections.emptyList();
    }

    @Override
    public Set<String> supportedFileAttributeViews() {
        return Collections.singleton("basic");
    }

    @Override
    public PathMatcher getPathMatcher(final String syntaxAndPattern) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UserPrincipalLookupService getUserPrincipalLookupService() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WatchService newWatchService() {
        throw new UnsupportedOperationException();
    }

    private static final class CachedAttributes {

        private final BasicFileAttributes m_attributes;

        private final long m_time = System.currentTimeMillis();

        CachedAttributes(final BasicFileAttributes attributes) {
            m_attributes = attributes;
        }
    }
}
