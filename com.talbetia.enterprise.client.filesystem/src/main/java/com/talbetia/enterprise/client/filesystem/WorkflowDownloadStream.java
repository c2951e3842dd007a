/*
 * Exposes a remote workflow download as an input stream by forwarding each read, skip, mark and
 * length call to a download bean that the file system supplies and the constructor opens on the
 * workflow path. Closing captures the bean's excluded-item list, closes the bean and drops the
 * reference, so a null bean marks the stream as closed for every later call. Reads, skips and
 * available on a closed stream throw, while the mark, readiness and length queries fall back to
 * neutral answers.
 */
package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Input stream for a workflow based on the proxy.
 *
 */
public class WorkflowDownloadStream extends AKnimeDownloadStream {

    /**
     * Null once close has run; every method checks it before touching the bean.
     */
    private WorkflowDownloadBeanRemote m_downloadBean;
    /**
     * Excluded-item list kept here so getMessages can still answer after close has dropped the
     * bean.
     */
    private List<String> m_messages = null;

    /**
     * Constructor.
     *
     * @param fSystem the filesystem from which the stream is fetched
     * @param workflow the URI path of the workflow
     * @throws IOException if the download connection couldn't be opened
     */
    public WorkflowDownloadStream(final KnimeRemoteFileSystem fSystem,
            final String workflow) throws IOException {
        m_downloadBean = fSystem.getWorkflowDownloadBean();
        m_downloadBean.open(workflow);
    }

    @Override
    public boolean readyForDownload() {
        if (m_downloadBean == null) {
            return true;
        } else {
            return m_downloadBean.readyForDownload();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        } else {
            return m_downloadBean.read();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        } else {
            return m_downloadBean.available();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        if (m_downloadBean != null) {
            // The list is fetched before the bean is closed, because afterwards the reference is
            // gone and getMessages could no longer ask for it.
            m_messages = m_downloadBean.getExcludedItems();
            m_downloadBean.close();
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
        } else {
            return m_downloadBean.markSupported();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mark(final int readlimit) {
        if (m_downloadBean == null) {
            return;
        } else {
            m_downloadBean.mark(readlimit);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b) throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        } else {
            // Null from the bean means end of stream; otherwise bytes are copied to the start of b
            // and the count is the returned array's length, so for an 8-byte b and a 5-byte
            // answer, 5 is returned and b[5] to b[7] stay untouched.
            byte[] buf = m_downloadBean.read(b.length);
            if (buf == null) {
                return -1;
            } else {
                System.arraycopy(buf, 0, b, 0, buf.length);
                return buf.length;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b, final int off, final int len)
            throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        } else {
            byte[] buf = m_downloadBean.read(len);
            if (buf == null) {
                return -1;
            } else {
                // Copies into b from index off; as in read(byte[]), the result is the length of
                // the bean's array, not len.
                System.arraycopy(buf, 0, b, off, buf.length);
                return buf.length;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        if (m_downloadBean == null) {
            return;
        } else {
            m_downloadBean.reset();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(final long n) throws IOException {
        if (m_downloadBean == null) {
            throw new IOException("Can't read from stream. It has been closed before.");
        } else {
            return m_downloadBean.skip(n);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() {
        if (m_downloadBean == null) {
            // -1 tells callers that no length is known once the stream is closed.
            return -1;
        } else {
            return m_downloadBean.length();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getMessages() {
        // While the stream is open the list is fetched lazily from the bean once; after close the
        // value captured in close is used instead.
        if (m_messages == null && m_downloadBean != null) {
            m_messages = m_downloadBean.getExcludedItems();
        }

        if (m_messages == null) {
            // Never returns null: an absent list becomes an immutable empty list.
            return Collections.emptyList();
        } else {
            return m_messages;
        }
    }
}
