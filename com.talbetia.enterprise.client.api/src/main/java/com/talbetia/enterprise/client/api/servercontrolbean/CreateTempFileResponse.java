package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains a reference to the newly created file and possible an exception if creating the file failed on the server.
 */
public final class CreateTempFileResponse extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    private IOException m_exception;
    private File m_fileOnServer;

    /**
     * Dflt Ctor for externalization.
     */
    public CreateTempFileResponse() {
        super();
    }

    /**
     * public Ctor
     *
     * @param clientRequestVersion
     *            the client version
     * @param fileOnServer
     *            the file on server
     * @param copyException
     *            the exception if copying failed
     */
    public CreateTempFileResponse(final int clientRequestVersion, final File fileOnServer,
        final IOException copyException) {
        super(clientRequestVersion);
        m_fileOnServer = fileOnServer;
        m_exception = copyException;
    }

    /**
     * @return if file copying was unsuccessful IOException, null otherwise.
     */
    public IOException getException() {
        return m_exception;
    }

    /**
     * @return the file created on the server or null
     */
    public File getFileOnServer() {
        return m_fileOnServer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_fileOnServer);
        out.writeObject(m_exception);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_fileOnServer = (File)in.readObject();
        m_exception = (IOException)in.readObject();
    }

}
