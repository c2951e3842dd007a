package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response indicating if the job was swapped successfully or not.
 *
 *
 */
public final class SwapJobResponse extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Null means there was no error on the server; any other value is the server's error message.
     */
    private String m_error;

    /**
     * @param clientRequestVersion The client request version
     * @param error The error message
     */
    public SwapJobResponse(final int clientRequestVersion, final String error) {
        super(clientRequestVersion);
        m_error = error;
    }

    /** required for the {@link Externalizable} interface. */
    public SwapJobResponse() {
        // empty, for externalizable
    }

    /**
     * @return the error, or null, if there was no error on the server.
     */
    public String getError() {
        return m_error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // The null-aware helpers pair with writeExternal so a null error survives the round trip.
        // Plain writeUTF would reject null.
        m_error = ServerUtils.readStringCheckNull(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);

        ServerUtils.writeStringCheckNull(out, m_error);
    }

}
