/*
 * Reads a remote file by forwarding each stream call to a download bean that the file system
 * supplies and that the constructor opens on the given path. A null bean marks the stream as
 * closed: reads and skip then throw, mark, reset and markSupported do nothing or return false, and
 * length returns -1. The stream reports itself ready at once and never carries messages.
 */
package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FileDownloadStream extends AKnimeDownloadStream {
    
    /**
     * Set to null by close; every method checks it to tell whether the stream is still open.
     */
    private FileDownloadBeanRemote m_downloadBean;

    public FileDownloadStream(final KnimeRemoteFileSystem fSystem, final String filePath) throws IOException {
        m_downloadBean = fSystem.getFileDownloadBean();
        // The bean is opened here, so reads need no separate open step.
        m_downloadBean.open(filePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        }
        return m_downloadBean.read();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        if (m_downloadBean != null) {
            m_downloadBean.close();
            // Clearing the field makes a second close do nothing and turns later reads into
            // IOExceptions.
            m_downloadBean = null; 
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean markSupported() {
        if (m_downloadBean == null) {
            return false;
        }
        return m_downloadBean.markSupported();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void mark(final int readlimit) {
        if (m_downloadBean == null) {
            return;
        }
        m_downloadBean.mark(readlimit);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b) throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        }
        // The bean is asked for up to b.length bytes and returns them as a new array; null means
        // end of stream, and the count returned is that array's length, e.g. asking for 8192 bytes
        // near the end may give 300.
        byte[] down = m_downloadBean.read(b.length);
        if (down == null) {
            return -1;
        }
        System.arraycopy(down, 0, b, 0, down.length);
        return down.length;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        }
        // Works like the one-argument form, but asks for len bytes and copies them into b starting
        // at off.
        byte[] down = m_downloadBean.read(len);
        if (down == null) {
            return -1;
        }
        System.arraycopy(down, 0, b, off, down.length);
        return down.length;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        if (m_downloadBean == null) {
            return;
        }
        m_downloadBean.reset();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(final long n) throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        }
        return m_downloadBean.skip(n);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getMessages() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() {
        if (m_downloadBean == null) {
            return -1;
        }
        return m_downloadBean.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readyForDownload() {
        return true;
    }

}
