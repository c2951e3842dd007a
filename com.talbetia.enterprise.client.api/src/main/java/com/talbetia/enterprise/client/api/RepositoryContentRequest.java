package com.talbetia.enterprise.client.api;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.util.Date;

/**
 * Request of repository content. Create instance and hand over to
 * {@link RepositoryBeanRemote#getRepositoryContent(RepositoryContentRequest)}. The server may indicate
 * that no further information is necessary using the {@link RepositoryContent#getStatus()}.
 */
public final class RepositoryContentRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    private long m_lastUpdateTimeStamp;
    private RepositoryFilter m_repositoryFilter;

    /**
     * Default constructor (see {@link AbstractRequest#AbstractRequest(IServerContext)}).
     * @param lastUpdateTimeStamp the stamp which was returned by the last request (as part of the response to
     * {@link RepositoryBeanRemote#getRepositoryContent(RepositoryContentRequest)} or -1 to request fresh content.
     * @param filter the filter definition to use, must not be null.
     */
    public RepositoryContentRequest(final long lastUpdateTimeStamp, final RepositoryFilter filter,
        final IServerContext serverContext) {
        super(serverContext);
        // A value of -1 asks for fresh content, as toString also reflects.
        m_lastUpdateTimeStamp = lastUpdateTimeStamp;
        // A null filter is rejected. The deserialization constructor is the only path that leaves
        // the filter unset.
        if (filter == null) {
            throw new IllegalArgumentException("Argument must not be null.");
        }
        m_repositoryFilter = filter;
    }

    /**
     * Creates a request without a later update time stamp (always get fresh content).
     * @param filter the filter definition to use, must not be null.
     *
     */
    public RepositoryContentRequest(final RepositoryFilter filter, final IServerContext serverContext) {
        this(-1, filter, serverContext);
    }

    /** Empty constructor for de-serialization. */
    public RepositoryContentRequest() {
    }

    /** @return the timestamp given in the constructor. */
    public long getLastUpdateTimeStamp() {
        return m_lastUpdateTimeStamp;
    }

    /** @return  {@link RepositoryFilter} argument given in the constructor. */
    public RepositoryFilter getRepositoryFilter() {
        return m_repositoryFilter;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The order is filter, then timestamp, and readExternal reads in the same order.
        out.writeObject(m_repositoryFilter);
        out.writeLong(m_lastUpdateTimeStamp);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The request checks the client protocol version, while RepositoryContent checks the
        // server protocol version.
        int version = super.getClientProtocolVersion();
        if (version < 20120301) {
            throw new IOException("Unsupported serialization version " + version);
        }
        m_repositoryFilter = (RepositoryFilter)in.readObject();
        m_lastUpdateTimeStamp = in.readLong();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // -1 is the fresh-content marker. Any other value is shown as a date in the default
        // locale's format.
        if (m_lastUpdateTimeStamp == -1) {
            return "Request fresh update";
        }
        return "Request timestamp " + DateFormat.getInstance().format(new Date(m_lastUpdateTimeStamp));
    }

}
