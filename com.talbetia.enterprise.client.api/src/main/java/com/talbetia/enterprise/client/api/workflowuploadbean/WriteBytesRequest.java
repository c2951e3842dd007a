package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * Request to write the given bytes to the given workflow upload.
 *
 */
public class WriteBytesRequest extends AbstractRequest {

    private static final long serialVersionUID = 19L;
    private byte[] m_bytes;
    private int m_offset;
    private int m_length;

    public WriteBytesRequest(){}

    /**Constructor. Uses offset 0 and length -1.
     * @param b The given bytes.
     * @param serverContext see {@link IServerContext} for details */
    public WriteBytesRequest(final byte[] b, final IServerContext serverContext) {
        // The -1 length is stored as given. Nothing in this class turns it into b.length.
        this(b, 0, -1, serverContext);
    }


    /**Constructor.
     * @param b The given bytes.
     * @param off 0-based offset into the byte arrays
     * @param len the length of the byte array to upload, starting at offset.
     * @param serverContext see {@link IServerContext} for details */
    public WriteBytesRequest(final byte[] b, final int off, final int len, final IServerContext serverContext) {
        super(serverContext);
        // Only null is rejected. Offset and length are not checked against the array, so
        // out-of-range values reach the receiver unchanged.
        if(b == null) {
            throw new IllegalArgumentException("The byte array to upload can't be null");
        }
        // The array is kept by reference, so changes the caller makes before the request is
        // serialized are what gets sent.
        m_bytes = b;
        m_offset = off;
        m_length = len;
    }

    /**
     * @return The given bytes to upload.
     */
    public byte[] getBytes() {
        return m_bytes;
    }

    /**
     * @return 0-based offset into the byte arrays
     */
    public int getOffset() {
        return m_offset;
    }

    /**
     * @return length of the byte array to upload, starting at offset.
     */
    public int getLength() {
        return m_length;
    }

    /**
     * @see AbstractRequest#readExternal(ObjectInput)
     * @param in see {@link ObjectInput} for details
     * @throws IOException see {@link IOException} for details
     * @throws ClassNotFoundException see {@link ClassNotFoundException} for details
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The whole array comes back, and offset and length select the part to use.
        m_bytes = (byte[])in.readObject();
        m_offset = in.readInt();
        m_length = in.readInt();
    }

    /**
     * @see AbstractRequest#writeExternal(ObjectOutput)
     * @param out see {@link ObjectOutput} for details
     * @throws IOException see {@link IOException} for details
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The entire array is serialized whatever offset and length say. For example, off 0 and
        // len 10 on a 65536-byte buffer still send all 65536 bytes.
        out.writeObject(m_bytes);
        out.writeInt(m_offset);
        out.writeInt(m_length);
    }

    /**
     * @return see {@link Object#toString()}
     */
    @Override
    public String toString() {
        return new StringBuilder("Write Bytes (ArraySize=").append(m_bytes.length).append(",")
                .append("Off:").append(m_offset)
                .append("Len: ").append(m_length)
                .append(")").toString();
    }
}
