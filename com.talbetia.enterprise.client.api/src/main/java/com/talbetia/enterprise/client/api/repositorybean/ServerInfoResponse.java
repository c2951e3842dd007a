package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response of {@link ServerInfoRequest}.
 * 
 * @see Server2RepositoryBeanRemote
 */
public class ServerInfoResponse extends SimpleCommandResponse implements IServerInfoResponse {

    private static final long serialVersionUID = 17L;

    private String m_info;

    /** Constructor for deserialization. */
    public ServerInfoResponse() {
    }

    /**
     * Creates a new response copying the request version of the total request.
     * 
     * @param requestVersion version ID of the request this response belongs to
     */
    public ServerInfoResponse(final int requestVersion) {
        // The command name is written to the stream and opens toString, so it should stay in step
        // with the request's toString.
        super(requestVersion, "getServerInfo");
    }

    /** {@inheritDoc} */
    @Override
    public String getServerInfo() {
        return m_info;
    }

    /**
     * Sets the responses info string.
     * 
     * @param info the info to set (may be null)
     */
    public void setInfo(final String info) {
        m_info = info;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // This must mirror writeExternal: base fields first, then the info string. Use the read
        // helper that matches the write helper so a null info survives the round trip.
        this.m_info = ServerUtils.readStringCheckNull(in);
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ServerUtils.writeStringCheckNull(out, m_info);
    }
}
