package com.talbetia.enterprise.client.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Abstract client-server response.
 *
 */
public abstract class AbstractResponse implements Externalizable
{
    private static final long serialVersionUID = 1L;

    /** The current version. */
    protected static final int CURRENT_VERSION = 20170920;

    /** The protocol version of the client request this response answers; 0 if not given. */
    private int m_clientRequestVersion;

    /** The server's protocol version: it is initialised to 0 and set via externalization. */
    private int m_serverProtocolVersion;

    /** Empty constructor required for externalization. */
    protected AbstractResponse()
    {
    }

    /** Creates a new instance.
     * @param clientRequestVersion The client protocol version used for the request that returned this response.
     */
    protected AbstractResponse(final int clientRequestVersion)
    {
        m_clientRequestVersion = clientRequestVersion;
    }

    /**
     * Returns the client request protocol version.
     * @return The client request protocol version.
     */
    public final int getClientRequestVersion()
    {
        return m_clientRequestVersion;
    }

    /**
     * Returns the server protocol version read via externalization, 0 if not read.
     * @return The server protocol version.
     */
    public final int getServerProtocolVersion()
    {
        return m_serverProtocolVersion;
    }

    /**{@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // Only this class's version is written. The reader stores it as the server protocol
        // version, so m_clientRequestVersion is never sent and stays 0 on a received instance.
        out.writeInt(CURRENT_VERSION);
    }

    /**{@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
    {
        // This int is the sender's CURRENT_VERSION, which is why it counts as the server's
        // protocol version here.
        m_serverProtocolVersion = in.readInt();
    }
}
