/*
 * Implements java.nio file access over a repository reached through REST. Each incoming path is
 * made absolute and normalized by toRestPath, and its attributes come from getAttributes, which
 * asks the file system's attribute cache before the REST client. Every REST call runs through
 * call, which turns not-found and forbidden answers into NoSuchFileException and
 * AccessDeniedException. Each operation that makes, writes, deletes, copies, moves or deploys an
 * item then drops the affected paths from the cache, so the next read goes to the server. Byte
 * channels wrap the download and upload streams and cannot seek; making a group is a package-level
 * hook that a subclass overrides.
 */
package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.client.rest.RestUploadStream.UploadType;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.DirectoryStream.Filter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.util.FileUtil;
import org.knime.filehandling.core.connections.FSPath;
import org.knime.filehandling.core.connections.WorkflowAware;

/**
 * The provider of the {@link RestFileSystem}s: their items are those of the repository, read and written through
 * the file system's {@link RestClientWrapper}; groups are directories, data files regular files, workflows and other
 * items neither. The attributes read are kept in the file system's cache.
 */
public class RestFileSystemProvider extends FileSystemProvider implements WorkflowAware {

    @Override
    public String getScheme() {
        return RestFSConnectionConfig.FS_TYPE.getTypeId();
    }

    @Override
    public FileSystem newFileSystem(final URI uri, final Map<String, ?> env) {
        throw new UnsupportedOperationException("A REST file system is opened through its connection");
    }

    @Override
    public FileSystem getFileSystem(final URI uri) {
        throw new UnsupportedOperationException("A REST file system is opened through its connection");
    }

    @Override
    public Path getPath(final URI uri) {
        throw new UnsupportedOperationException("A REST file system is opened through its connection");
    }

    /**
     * @param path a path of a REST file system
     * @return it, absolute and normalized
     */
    static RestPath toRestPath(final Path path) {
        // Paths of any other provider are rejected, as the FileSystemProvider contract expects.
        if (!(path instanceof RestPath)) {
            throw new ProviderMismatchException();
        }
        // Normalizing makes paths such as /a/./b and /a/b equal, both as cache keys and in
        // isSameFile.
        return ((RestPath)path).toAbsolutePath().normalize();
    }

    static RestClientWrapper client(final RestPath path) {
        // The path's own file system holds the client, and with it the path prefix and space
        // version.
        return path.getFileSystem().getRestClient();
    }

    /**
     * Runs a call of the REST client, throwing its failures as the file system's exceptions.
     */
    static <T> T call(final RestPath path, final Supplier<T> call) throws IOException {
        try {
            return call.get();
        } catch (NotFoundException ex) {
            throw (IOException)new NoSuchFileException(path.toString()).initCause(ex);
        } catch (ForbiddenException ex) {
            throw (IOException)new AccessDeniedException(path.toString(), null, ex.getMessage()).initCause(ex);
        } catch (RuntimeException ex) {
            // Any other runtime failure becomes a plain IOException with the same message.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private static RestFileAttributes cache(final RestPath path, final RepositoryItem item) {
        final RestFileAttributes attributes = RestFileAttributes.fromRepositoryItem(path, item);
        // After this, getAttributes answers for the path from the cache until an operation removes
        // the entry.
        path.getFileSystem().addToAttributeCache(path, attributes);
        return attributes;
    }

    /**
     * @param path an absolute, normalized path
     * @return its attributes, cached or read
     * @throws NoSuchFileException if there is no item
     */
    RestFileAttributes getAttributes(final RestPath path) throws IOException {
        final Optional<BasicFileAttributes> cached = path.getFileSystem().getCachedAttributes(path);
        if (cached.isPresent()) {
            return (RestFileAttributes)cached.get();
        }
        // On a miss, one GET for the item; a missing item surfaces as NoSuchFileException through
        // call.
        return cache(path, call(path, () -> client(path).getRepositoryItem(path.toString())));
    }

    private boolean exists(final RestPath path) throws IOException {
        // Only a missing item means absent; other failures such as AccessDeniedException
        // propagate.
        try {
            getAttributes(path);
            return true;
        } catch (NoSuchFileException ex) {
            return false;
        }
    }

    /**
     * Makes way for a new item: the parent must be a directory; an item at the path is deleted if it may be replaced.
     *
     * @return the parent's attributes
     */
    private RestFileAttributes prepareTarget(final RestPath path, final boolean replace) throws IOException {
        if (exists(path)) {
            if (!replace) {
                throw new FileAlreadyExistsException(path.toString());
            }
            // Deleting an existing directory that has entries fails with
            // DirectoryNotEmptyException, so replace never removes a filled group.
            delete(path);
        }
        // The parent's attributes are returned so createWorkflowGroup can use them, e.g. for the
        // owner.
        final RestFileAttributes parent = getAttributes(path.getParent());
        if (!parent.isDirectory()) {
            throw new NotDirectoryException(path.getParent().toString());
        }
        return parent;
    }

    @Override
    public <A extends BasicFileAttributes> A readAttributes(final Path path, final Class<A> type,
        final LinkOption... options) throws IOException {
        // The requested type must be a supertype of RestFileAttributes, such as
        // BasicFileAttributes; PosixFileAttributes, for example, is refused.
        if (!type.isAssignableFrom(RestFileAttributes.class)) {
            throw new UnsupportedOperationException("Attributes of type " + type.getName() + " are not offered");
        }
        return type.cast(getAttributes(toRestPath(path)));
    }

    @Override
    public Map<String, Object> readAttributes(final Path path, final String attributes, final LinkOption... options) {
        throw new UnsupportedOperationException("Attributes are read as BasicFileAttributes");
    }

    @Override
    public <V extends FileAttributeView> V getFileAttributeView(final Path path, final Class<V> type,
        final LinkOption... options) {
        // Returning null is how the provider contract says that the view type is not available.
        return null;
    }

    @Override
    public void setAttribute(final Path path, final String attribute, final Object value,
        final LinkOption... options) {
        throw new UnsupportedOperationException("Attributes cannot be set");
    }

    /** {@inheritDoc} The item must exist; the server decides on the rights when it is read or written. */
    @Override
    public void checkAccess(final Path path, final AccessMode... modes) throws IOException {
        getAttributes(toRestPath(path));
    }

    @Override
    public boolean isSameFile(final Path path, final Path path2) {
        // Decided from the normalized paths alone, without asking the server.
        return toRestPath(path).equals(toRestPath(path2));
    }

    @Override
    public boolean isHidden(final Path path) {
        return false;
    }

    @Override
    public FileStore getFileStore(final Path path) {
        throw new UnsupportedOperationException("A REST file system has no file stores");
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(final Path dir, final Filter<? super Path> filter)
        throws IOException {
        final RestPath path = toRestPath(dir);
        // Always read fresh rather than from the cache, because the group's children are needed;
        // the group's own attributes are cached afterwards.
        final RepositoryItem item = call(path, () -> client(path).getRepositoryItem(path.toString()));
        cache(path, item);
        if (!(item instanceof WorkflowGroup)) {
            throw new NotDirectoryException(dir.toString());
        }
        final List<Path> entries = new ArrayList<>();
        // A group whose children are null is listed as empty.
        for (RepositoryItem child : Optional.ofNullable(((WorkflowGroup)item).getChildren())
            .orElse(Collections.emptyList())) {
            // not cached: the children of a group come without their dates
            final String name = StringUtils.substringAfterLast(child.getPath(), "/");
            // Entries are resolved against dir as the caller gave it, not the normalized path, so
            // a relative dir yields relative entries.
            if (filter.accept(dir.resolve(name))) {
                entries.add(dir.resolve(name));
            }
        }
        return new DirectoryStream<Path>() {
            @Override
            public Iterator<Path> iterator() {
                return entries.iterator();
            }

            @Override
            public void close() {
                // the entries were read at once
            }
        };
    }

    /** {@inheritDoc} Only data files can be read. */
    @Override
    public InputStream newInputStream(final Path path, final OpenOption... options) throws IOException {
        final RestPath p = toRestPath(path);
        // Groups, workflows and other items are rejected; only data files can be downloaded.
        if (!getAttributes(p).isRegularFile()) {
            throw new FileSystemException(path.toString(), null, "Not a data file");
        }
        return call(p, () -> client(p).newInputStream(p.toString()));
    }

    /** {@inheritDoc} A data file is written whole, when the stream is closed; it cannot be appended to. */
    @Override
    public OutputStream newOutputStream(final Path path, final OpenOption... options) throws IOException {
        final Set<OpenOption> opts = new HashSet<>(Arrays.asList(options));
        // With no options, CREATE is assumed, so a missing file is made and an existing data file
        // is replaced whole.
        if (opts.isEmpty()) {
            opts.add(StandardOpenOption.CREATE);
        }
        // Appending and reading are refused because the upload always sends the full content.
        if (opts.contains(StandardOpenOption.APPEND) || opts.contains(StandardOpenOption.READ)) {
            throw new UnsupportedOperationException("Data files are written whole");
        }
        final RestPath p = toRestPath(path);
        // An existing data file is overwritten unless CREATE_NEW is given; a missing one needs
        // CREATE or CREATE_NEW, and then prepareTarget checks that its parent is a directory.
        if (exists(p)) {
            if (opts.contains(StandardOpenOption.CREATE_NEW)) {
                throw new FileAlreadyExistsException(path.toString());
            } else if (!getAttributes(p).isRegularFile()) {
                throw new FileSystemException(path.toString(), null, "Not a data file");
            }
        } else if (!opts.contains(StandardOpenOption.CREATE) && !opts.contains(StandardOpenOption.CREATE_NEW)) {
            throw new NoSuchFileException(path.toString());
        } else {
            prepareTarget(p, false);
        }
        return new FilterOutputStream(client(p).newOutputStream(p.toString(), UploadType.DATA)) {
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                // FilterOutputStream would otherwise write the array byte by byte; this hands the
                // whole slice to the upload stream in one call.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                try {
                    // Closing sends the upload; the path's cache entry is dropped even if that
                    // fails, so later reads go to the server.
                    super.close();
                } finally {
                    p.getFileSystem().removeFromAttributeCache(p);
                }
            }
        };
    }

    @Override
    public SeekableByteChannel newByteChannel(final Path path, final Set<? extends OpenOption> options,
        final FileAttribute<?>... attrs) throws IOException {
        // Any WRITE or APPEND option opens for writing. APPEND is then refused by newOutputStream,
        // and adding WRITE keeps the set non-empty, so CREATE is not assumed: {WRITE} on a missing
        // path throws NoSuchFileException, while {WRITE, CREATE} makes the file.
        if (options.contains(StandardOpenOption.WRITE) || options.contains(StandardOpenOption.APPEND)) {
            final Set<OpenOption> opts = new HashSet<>(options);
            opts.add(StandardOpenOption.WRITE);
            return new StreamChannel(null, Channels.newChannel(newOutputStream(path, opts.toArray(new OpenOption[0]))),
                0);
        }
        // The size is taken from the attributes before opening and is what size() reports while
        // reading.
        final long size = getAttributes(toRestPath(path)).size();
        return new StreamChannel(Channels.newChannel(newInputStream(path)), null, size);
    }

    @Override
    public void createDirectory(final Path dir, final FileAttribute<?>... attrs) throws IOException {
        final RestPath path = toRestPath(dir);
        // prepareTarget fails if the path exists or its parent is not a directory, and otherwise
        // hands the parent's attributes to the hook.
        createWorkflowGroup(path, prepareTarget(path, false));
        // Any cached entry is dropped, so the next read fetches the new group.
        path.getFileSystem().removeFromAttributeCache(path);
    }

    /**
     * Makes a workflow group.
     *
     * @param dir an absolute, normalized path whose parent is a directory
     * @param parent the parent's attributes
     * @throws IOException if it cannot be made
     */
    void createWorkflowGroup(final RestPath dir, final RestFileAttributes parent) throws IOException {
        call(dir, () -> {
            // No second argument is given here; the overriding provider passes a space description
            // instead when no space lies above the path.
            client(dir).getRestServerContent().createWorkflowGroup(client(dir).toRepositoryPath(dir.toString()),
                null);
            return null;
        });
    }

    /** {@inheritDoc} A directory must be empty; the item is deleted permanently. */
    @Override
    public void delete(final Path path) throws IOException {
        final RestPath p = toRestPath(path);
        if (getAttributes(p).isDirectory()) {
            // The emptiness check lists the group afresh; that listing also caches the path's
            // attributes, which are removed once the delete succeeds.
            try (DirectoryStream<Path> entries = newDirectoryStream(p, e -> true)) {
                if (entries.iterator().hasNext()) {
                    throw new DirectoryNotEmptyException(path.toString());
                }
            }
        }
        call(p, () -> {
            client(p).getRestServerContent().deleteRepositoryItem(client(p).toRepositoryPath(p.toString()),
                RestFileSystem.DELETE_PERMANENTLY);
            return null;
        });
        // Reached only after a successful delete; if the call throws, the cache entry stays.
        p.getFileSystem().removeFromAttributeCache(p);
    }

    /** {@inheritDoc} A directory is copied without its entries, as a new empty one. */
    @Override
    public void copy(final Path source, final Path target, final CopyOption... options) throws IOException {
        transfer(toRestPath(source), toRestPath(target), false, options);
    }

    /** {@inheritDoc} A directory is moved with its entries. */
    @Override
    public void move(final Path source, final Path target, final CopyOption... options) throws IOException {
        transfer(toRestPath(source), toRestPath(target), true, options);
    }

    private void transfer(final RestPath source, final RestPath target, final boolean move,
        final CopyOption... options) throws IOException {
        // Read first, so a missing source fails with NoSuchFileException even when source and
        // target are the same path.
        final RestFileAttributes attributes = getAttributes(source);
        if (source.equals(target)) {
            return;
        }
        // With REPLACE_EXISTING an existing target is deleted first; without it, an existing
        // target throws FileAlreadyExistsException.
        final RestFileAttributes parent =
            prepareTarget(target, Arrays.asList(options).contains(StandardCopyOption.REPLACE_EXISTING));
        // Copying a directory only makes an empty group at the target; moves, and copies of
        // anything else, are a single server-side copy with the move flag.
        if (!move && attributes.isDirectory()) {
            createWorkflowGroup(target, parent);
        } else {
            final RestClientWrapper client = client(source);
            call(source, () -> {
                client.getRestServerContent().copy(client.toRepositoryPath(source.toString()),
                    client.toRepositoryPath(target.toString()), move, RestFileSystem.KEEP_HISTORY);
                return null;
            });
        }
        // Both paths are dropped, since the source may be gone and the target is new.
        source.getFileSystem().removeFromAttributeCache(source);
        target.getFileSystem().removeFromAttributeCache(target);
    }

    /** {@inheritDoc} The client has no workflow editor: the workflow is not opened. */
    @Override
    public void deployWorkflow(final File source, final FSPath dest, final boolean overwrite,
        final boolean attemptOpen) throws IOException {
        final RestPath path = toRestPath(dest);
        // With overwrite an existing item is deleted first; attemptOpen is not used.
        prepareTarget(path, overwrite);
        try (ZipOutputStream zip =
            new ZipOutputStream(client(path).newOutputStream(path.toString(), UploadType.WORKFLOW))) {
            FileUtil.zipDir(zip, Collections.singleton(source), FileUtil.ZIP_INCLUDEALL_FILTER, null);
        } catch (CanceledExecutionException ex) {
            // A cancelled zip run is reported as an IOException.
            throw new IOException(ex.getMessage(), ex);
        } finally {
            // Dropped whether the upload succeeded or not.
            path.getFileSystem().removeFromAttributeCache(path);
        }
    }

    /**
     * A channel over a stream that reads or writes from the start to the end.
     */
    private static final class StreamChannel implements SeekableByteChannel {

        /**
         * Exactly one of m_in and m_out is set by newByteChannel, and that one decides the
         * channel's direction.
         */
        private final ReadableByteChannel m_in;

        private final WritableByteChannel m_out;

        /**
         * Used only when reading; a writing channel is made with 0.
         */
        private final long m_size;

        private long m_position;

        StreamChannel(final ReadableByteChannel in, final WritableByteChannel out, final long size) {
            m_in = in;
            m_out = out;
            m_size = size;
        }

        @Override
        public int read(final ByteBuffer dst) throws IOException {
            if (m_in == null) {
                throw new NonReadableChannelException();
            }
            final int n = m_in.read(dst);
            // The -1 returned at the end of the stream is not added to the position.
            m_position += Math.max(n, 0);
            return n;
        }

        @Override
        public int write(final ByteBuffer src) throws IOException {
            if (m_out == null) {
                throw new NonWritableChannelException();
            }
            final int n = m_out.write(src);
            m_position += n;
            return n;
        }

        @Override
        public long position() {
            return m_position;
        }

        @Override
        public SeekableByteChannel position(final long newPosition) {
            throw new UnsupportedOperationException("The channel reads or writes from the start to the end");
        }

        @Override
        public long size() {
            // When reading, the size known from the attributes; when writing, the bytes written so
            // far.
            return m_in != null ? m_size : m_position;
        }

        @Override
        public SeekableByteChannel truncate(final long size) {
            throw new UnsupportedOperationException("The channel reads or writes from the start to the end");
        }

        @Override
        public boolean isOpen() {
            // Whichever of the two channels is set decides both isOpen and close.
            return (m_in != null ? m_in : m_out).isOpen();
        }

        @Override
        public void close() throws IOException {
            (m_in != null ? m_in : m_out).close();
        }
    }
}
