/*
 * Carries a reference to an existing server-side file together with the bytes to put into it. The
 * constructor rejects a null file or null content. writeExternal sends the superclass state, the
 * File object, the content length and then the raw bytes. readExternal reads them in the same
 * order and uses readByteContent to pull exactly that many bytes in bounded chunks.
 */
package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request to fill an already existing temp file with the given byte[].
 */
public final class FillTempFileRequest extends AbstractRequest {

    private static final long serialVersionUID = 1L;

    private File m_file;
    private byte[] m_byteContent;

    /**
     * Dflt Ctor for externalization.
     */
    public FillTempFileRequest() {
        super();
    }

    /**
     * public Ctor
     *
     * @param file
     *            a reference to an already existing temp file
     * @param byteContent
     *            the content of the file
     * @param serverContext
     *            context object
     */
    public FillTempFileRequest(final File file, final byte[] byteContent, final IServerContext serverContext) {
        super(serverContext);
        // Checking both lets writeExternal use m_byteContent.length without a null test.
        if (file == null || byteContent == null) {
            throw new IllegalArgumentException("Arg must not be null");
        }
        m_file = file;
        // The array is stored without copying, so later changes the caller makes to it are sent as
        // well.
        m_byteContent = byteContent;

    }

    /**
     * @return file
     */
    public File getFile() {
        return m_file;
    }

    /**
     * @return the byteContent
     */
    public byte[] getByteContent() {
        return m_byteContent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_file = (File)in.readObject();
        // The length is read before the bytes, matching writeInt followed by write in
        // writeExternal.
        m_byteContent = readByteContent(in, in.readInt());
    }

    private static byte[] readByteContent(final ObjectInput in, final int length) throws IOException {
        // A negative length can only come from a corrupt stream, so it is rejected before anything
        // is allocated.
        if (length < 0) {
            throw new IOException("Invalid content length: " + length);
        }
        byte[] buffer = new byte[8192];
        // Initial capacity is capped at the buffer size, so a large declared length does not
        // allocate up front: length 100 gives capacity 100, while length 1,000,000 gives 8192 and
        // the stream grows as data arrives.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the loop repeats until remaining hits
            // zero; for length 20000 it asks for 8192, 8192 and then 3616 bytes.
            int read = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (read < 0) {
                // A negative return means the stream ended before the declared length was reached.
                throw new EOFException();
            }
            bytes.write(buffer, 0, read);
            remaining -= read;
        }
        return bytes.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(m_file);
        out.writeInt(m_byteContent.length);
        // Raw bytes carry no framing of their own, so the reader depends on the preceding int to
        // know how many to consume.
        out.write(m_byteContent);
    }

}
