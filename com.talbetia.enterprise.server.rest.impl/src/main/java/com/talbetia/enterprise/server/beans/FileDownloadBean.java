package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheDataItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Remove;
import javax.ejb.Stateful;

/**
 * Streams a data file of the repository to the client: a copy of it, taken when the download is opened.
 */
@Stateful
public class FileDownloadBean extends AbstractBean implements FileDownloadBeanRemote {

    private Path m_file;

    private InputStream m_in;

    /**
     * {@inheritDoc}
     */
    @Override
    public void open(final String id) throws IOException {
        open(id, true);
    }

    /**
     * Exports an item the user may read into a temporary file, without its descendants that the user may not read.
     *
     * @param path the item's path
     * @param dataFile whether the item must be a data file (else it must be a workflow, template or group)
     * @return the paths of the descendants left out
     * @throws IOException if the item is of the other kind or cannot be exported
     */
    protected Set<String> open(final String path, final boolean dataFile) throws IOException {
        m_file = Files.createTempFile(m_config.getTempRoot(), "download", ".tmp");
        final Set<RepositoryCacheItem> unreadable;
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem item = check(view.find(path), path, Right.READ);
            if (dataFile != (item instanceof RepositoryCacheDataItem) || (item instanceof RepositoryCacheSnapshotItem)) {
                throw new IOException("'" + path + "' is a " + item.getType().getDescription() + ", which cannot be"
                    + " downloaded here");
            }
            unreadable = rights().findUnreableItems(item);
            view.exportItem(item, unreadable, Files.newOutputStream(m_file), 9);
        } catch (PermissionException ex) {
            Files.deleteIfExists(m_file);
            throw new IOException(ex.getMessage(), ex);
        } catch (IOException | RuntimeException ex) {
            // the client gets no stream to close, so the temporary file goes here
            Files.deleteIfExists(m_file);
            throw ex;
        }
        m_in = new BufferedInputStream(Files.newInputStream(m_file));
        return unreadable.stream().map(RepositoryCacheItem::getFullPath).collect(Collectors.toSet());
    }

    /**
     * @return whether the download is open
     */
    public boolean readyForDownload() {
        return m_in != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] read(final int bytes) throws IOException {
        final byte[] buf = new byte[bytes];
        final int n = m_in.read(buf);
        return n < 0 ? null : Arrays.copyOf(buf, n);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        return m_in.read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(final long bytes) throws IOException {
        return m_in.skip(bytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported() {
        return m_in.markSupported();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        return m_in.available();
    }

    /**
     * {@inheritDoc}
     */
    @Remove
    @Override
    public void close() throws IOException {
        if (m_in != null) {
            m_in.close();
        }
        Files.deleteIfExists(m_file);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark(final int readAheadLimit) {
        m_in.mark(readAheadLimit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        m_in.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() {
        try {
            return Files.size(m_file);
        } catch (IOException ex) { // NOSONAR the length is unknown
            return -1;
        }
    }
}
