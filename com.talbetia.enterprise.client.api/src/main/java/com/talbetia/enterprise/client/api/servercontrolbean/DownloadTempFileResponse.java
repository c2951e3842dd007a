package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains the file copy or an exception.
 */
public final class DownloadTempFileResponse extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    private IOException m_exception;
    private String m_fileName;
    private byte[] m_byteContent;

    /**
     * Dflt Ctor for externalization.
     */
    public DownloadTempFileResponse() {
        super();
    }

    /**
     * public Ctor
     *
     * @param clientRequestVersion
     *            the client version
     * @param fileName
     *            the filename
     * @param byteContent
     *            the byte content of the file
     * @param copyException
     *            the copyException occured if the copy was not successful
     */
    public DownloadTempFileResponse(final int clientRequestVersion, final String fileName, final byte[] byteContent,
        final IOException copyException) {
        super(clientRequestVersion);
        m_fileName = fileName;
        m_byteContent = byteContent;
        m_exception = copyException;
    }

    /**
     * @return if file copying was unsuccessful IOException, null otherwise.
     */
    public IOException getException() {
        return m_exception;
    }

    /**
     * @return the name of the transferred file or null if the copy was unsuccessful
     */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * @return Returns the byteContent.
     */
    public byte[] getByteContent() {
        return m_byteContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        if (m_fileName == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(m_fileName);
            out.writeInt(m_byteContent.length);
            out.write(m_byteContent);
        }
        out.writeObject(m_exception);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        if (in.readBoolean()) {
            m_fileName = in.readUTF();
            int length = in.readInt();
            m_byteContent = readByteContent(in, length);
        }
        m_exception = (IOException)in.readObject();
    }

    private static byte[] readByteContent(final ObjectInput in, final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid content length: " + length);
        }
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (read < 0) {
                throw new EOFException();
            }
            bytes.write(buffer, 0, read);
            remaining -= read;
        }
        return bytes.toByteArray();
    }

}
