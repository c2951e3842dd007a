package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.serveritem.ServerItems;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Return value when calling {@link RepositoryBeanRemote#getRepositoryContent(RepositoryContentRequest)}. The
 * {@link #getStatus()} may indicate that no content has changed since the last query, or new content is
 * available. If available, {@link #getServerItems()} may be called to acquire the content.
 */
public final class RepositoryContent extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    /** The status enum values. */
    public enum RepositoryContentStatus {
        /** The {@link ServerItems} contain new data. */
        NewContent,
        /** No changes in repository content since last call. */
        NotChanged;
    };

    private ServerItems m_serverItems;
    private RepositoryContentStatus m_status;
    private long m_timestamp;

    /** Creates the content with the given status; server items are required for new content. */
    public RepositoryContent(final ServerItems serverItems, final RepositoryContentStatus status,
        final long timestamp, final int requestVer) {
        super(requestVer);
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (status == null) {
            throw new IllegalArgumentException("Status argument must not be null.");
        }
        switch (status) {
            case NewContent:
                // NewContent requires items. For NotChanged any given items are dropped, so
                // getServerItems returns null.
                if (serverItems == null) {
                    throw new IllegalArgumentException("Server items must not be null");
                }
                m_serverItems = serverItems;
                break;
            case NotChanged:
                m_serverItems = null;
                break;
            default:
                // Reached only if a constant is added to RepositoryContentStatus without a case
                // here.
                throw new IllegalStateException("Unknown enum value, not implemented: " + status);
        }
        m_status = status;
        m_timestamp = timestamp;
    }

    /** De-serialization constructor (empty). */
    public RepositoryContent() {
    }

    /** @return the content */
    public ServerItems getServerItems() {
        return m_serverItems;
    }

    /** @return the status */
    public RepositoryContentStatus getStatus() {
        return m_status;
    }

    /** @return Get time stamp when this repository contents was fetched. */
    public long getTimestamp() {
        return m_timestamp;
    }

    /**
     * {@inheritDoc}
     * @throws IOException if unable to serialize this.
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The order is status, timestamp, items, and readExternal reads in the same order.
        out.writeObject(m_status);
        out.writeLong(m_timestamp);
        out.writeObject(m_serverItems);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The version comes from state read by super.readExternal, so the superclass must be read
        // before this check.
        int version = super.getServerProtocolVersion();
        if (version < 20120301) {
            throw new IOException("Unable to deserialize " + RepositoryContent.class.getSimpleName()
                + ", unsupported version " + version);
        }
        m_status = (RepositoryContentStatus)in.readObject();
        m_timestamp = in.readLong();
        m_serverItems = (ServerItems)in.readObject();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("Content with time stamp ");
        b.append(m_timestamp).append(" - ").append(m_status);
        // Server items are printed only for NewContent. For NotChanged they are null.
        switch (m_status) {
            case NewContent:
                b.append(":\n").append(m_serverItems);
                break;
            default:
        }
        return b.toString();
    }
}
