package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains the result of a fill operation.
 */
public final class FillTempFileResponse extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    private IOException m_exception;

    /**
     * Dflt Ctor for externalization.
     */
    public FillTempFileResponse() {
        super();
    }

    /**
     * public Ctor
     *
     * @param clientRequestVersion
     *            the client version
     * @param copyException
     *            the IOException which occured during fill operation, null otherwise
     */
    public FillTempFileResponse(final int clientRequestVersion, final IOException copyException) {
        super(clientRequestVersion);
        m_exception = copyException;
    }

    /**
     * @return if fill was unsuccessfull IOException, null otherwise.
     */
    public IOException getException() {
        return m_exception;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_exception);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_exception = (IOException)in.readObject();
    }

}
