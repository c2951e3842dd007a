package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request to create a new empty temp file on the server.
 */
public final class CreateTempFileRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    private String m_fileName;

    /**
     * Dflt Ctor for externalization.
     */
    public CreateTempFileRequest() {
        super();
    }

    /**
     * public Ctor
     *
     * @param fileName
     *            the file name of the file that will be created
     * @param serverContext
     *            context object
     */
    public CreateTempFileRequest(final String fileName, final IServerContext serverContext) {
        super(serverContext);
        if (fileName == null) {
            throw new IllegalArgumentException("Arg must not be null");
        }
        m_fileName = fileName;

    }

    /**
     * Gets the filename
     *
     * @return fileName
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_fileName = in.readUTF();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_fileName);
    }

}
