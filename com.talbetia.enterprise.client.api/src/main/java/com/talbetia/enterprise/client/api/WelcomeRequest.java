package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Opening request from the client, carrying its version string and client type.
 */
public class WelcomeRequest extends AbstractRequest {

    private static final long serialVersionUID = 17L;

    private String m_clientVersion;

    private IServerContext.ClientType m_clientType;

    /**
     * Constructor for class com.talbetia.enterprise.client.api.WelcomeRequest.
     *
     * @see java.io.Serializable
     */
    public WelcomeRequest() {
        super();
    }

    /**
     * Constructor for class com.talbetia.enterprise.client.api.WelcomeRequest.
     *
     * @param clientVersion representing the client version
     * @param serverContext Server context, holding information about client settings
     * @see java.io.Serializable
     */
    public WelcomeRequest(final String clientVersion, final IServerContext serverContext) {
        super(serverContext);
        this.m_clientVersion = clientVersion;
        // The context is dereferenced here, so it must not be null.
        this.m_clientType = serverContext.getClientType();
    }

    /**
     * @return String containing version information from the client
     */
    public String getClientVerString() {
        return this.m_clientVersion;
    }

    /**
     * @return type of the client which initiated the request
     */
    public IServerContext.ClientType getClientType() {
        return this.m_clientType;
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        this.m_clientVersion = in.readUTF();
        // The client type is read only from protocol 20140514 on; older requests leave it null.
        if (getClientProtocolVersion() >= 20140514) {
            try {
                // An unknown type name gives null instead of failing the whole read.
                m_clientType = IServerContext.ClientType.valueOf(in.readUTF());
            } catch (IllegalArgumentException ex) {
                // no or invalid type
                m_clientType = null;
            }
        }
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeUTF(this.m_clientVersion);
        // The reader expects this string from client protocol 20140514 on; both conditions must
        // select the same streams, or the layout goes out of step.
        if (getServerContext().getServerFeatures().serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_39)) {
            // name() needs a client type, so this request must carry one.
            out.writeUTF(m_clientType.name());
        }
    }

    @Override
    public String toString() {
        return "Welcome: " + this.m_clientVersion + " from " + this.getClientIPAddress();
    }
}
