package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Abstract client-server request.
 *
 */
public abstract class AbstractRequest implements Externalizable
{
    private static final long serialVersionUID = 1L;

    /** The current version. */
    protected static final int CURRENT_VERSION = 20150710;

    /** The client's protocol version: it is initialised to the current version and replaced via
     * externalization.
     */
    private int m_clientProtocolVersion = CURRENT_VERSION;
    /** The client IP address: this value is set locally to wherever the instance is constructed, and replaced via
     * externalization.
     */
    private String m_clientIP;

    /**
     * Transient and only set by the context constructor, so a request rebuilt from a stream has no
     * server context and getServerContext returns null.
     */
    private final transient IServerContext m_serverContext;

    /** Empty constructor required for externalization. */
    protected AbstractRequest()
    {
        m_serverContext = null;
    }

    /** Creates a new instance.
     * @param context The context used to determine the client IP address and the server version.
     */
    protected AbstractRequest(final IServerContext context)
    {
        m_serverContext = context;
        // The context must not be null here, or this line throws a NullPointerException.
        m_clientIP = m_serverContext.getLocalIPAddress();
    }

    /**{@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // The version goes first so that readExternal can decide from it whether an IP address
        // follows.
        out.writeInt(CURRENT_VERSION);
        // Without a context, as on an instance read from a stream, the IP is always written. With
        // a context, it is written only for servers at VERSION_39 or newer.
        if (m_serverContext == null
            || m_serverContext.getServerFeatures().serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_39))
        {
            ServerUtils.writeStringCheckNull(out, m_clientIP);
        }
    }

    /**{@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
    {
        m_clientProtocolVersion = in.readInt();
        // Streams older than 20140108 carry no IP address, so m_clientIP stays null on such
        // instances.
        if (getClientProtocolVersion() >= 20140108)
        {
            m_clientIP = ServerUtils.readStringCheckNull(in);
        }
    }

    /**
     * Returns the request protocol version.
     * @return The request protocol version.
     */
    public final int getClientProtocolVersion()
    {
        return m_clientProtocolVersion;
    }

    /**
     * Returns the client IP address that was used to create this request.
     * @return The client IP address that was used to create this request.
     */
    public final String getClientIPAddress()
    {
        return m_clientIP;
    }

    /**
     * Returns the server context this request was created with.
     * @return The server context.
     */
    protected final IServerContext getServerContext()
    {
        return m_serverContext;
    }

    /**
     * Returns a message with the request command, user and IP address.
     * @param userName The user performing the request.
     * @param operationMsg The requested command.
     * @param request The issued request, can be <code>null</code>.
     * @return A log message with the request command, user and IP address.
     */
    public static String getRequestLogMessage(final String userName, final String operationMsg,
        final AbstractRequest request)
    {
        // Null or empty inputs get placeholders, so (null, null, null) yields "An unspecified
        // operation requested by user '<unknown user>' from client <ip address not provided>".
        final String fCmd = operationMsg == null || operationMsg.isEmpty() ? "An unspecified operation" : operationMsg;
        final String fUser = userName == null || userName.isEmpty() ? "<unknown user>" : userName;
        String ip = "<ip address not provided>";
        if (request != null)
        {
            final String reqIP = request.getClientIPAddress();
            ip = reqIP != null && !reqIP.isEmpty() ? reqIP : ip;
        }
        return fCmd + " requested by user '" + fUser + "' from client " + ip;
    }
}
