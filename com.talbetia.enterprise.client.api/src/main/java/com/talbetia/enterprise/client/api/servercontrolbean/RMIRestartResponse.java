package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * May contain an error.
 */
public final class RMIRestartResponse extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    private String m_error;

    /**
     * public Ctor
     *
     * @param clientRequestVersion
     *            clients request version
     * @param error
     *            an optional error message. If this is null everything went ok.
     */
    public RMIRestartResponse(final int clientRequestVersion, final String error) {
        super(clientRequestVersion);
        m_error = error;
    }

    /**
     * Dflt Ctor for externalization.
     */
    public RMIRestartResponse() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        if (m_error == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(m_error);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        if (in.readBoolean()) {
            m_error = in.readUTF();
        }
    }

    /**
     * @return the error message or null.
     */
    public String getError() {
        return m_error;
    }

}
