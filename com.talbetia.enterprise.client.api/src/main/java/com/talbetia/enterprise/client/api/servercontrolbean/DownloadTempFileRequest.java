package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Used to request a file transfer from the server.
 */
public final class DownloadTempFileRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    private File m_file;

    /**
     * Dflt Ctor for externalization.
     */
    public DownloadTempFileRequest() {
        super();
    }

    /**
     * public Ctor.
     *
     * @param file
     *            on the server
     * @param serverContext
     *            context object
     */
    public DownloadTempFileRequest(final File file, final IServerContext serverContext) {
        super(serverContext);
        if (file == null) {
            throw new IllegalArgumentException("Arg must not be null");
        }
        m_file = file;
    }

    /**
     * @return the file ref
     */
    public File getFile() {
        return m_file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_file = new File(in.readUTF());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_file.getAbsolutePath());
    }
}
