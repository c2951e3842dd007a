package com.talbetia.enterprise.client.api.workflowuploadbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * Request to write the given byte to the given workflow upload.
 *
 */
public class WriteIntRequest extends AbstractRequest {

    private static final long serialVersionUID = 19L;
    /**
     * Stored and sent as a full 4-byte int. Nothing here masks it to a byte, so 511 arrives as
     * 511.
     */
    private int m_data;

    /**
     * No-argument constructor for deserialization; readExternal restores the value.
     */
    public WriteIntRequest(){}

    /**Constructor.
     * @param b The given int.
     * @param serverContext see {@link IServerContext} for details */
    public WriteIntRequest(final int b, final IServerContext serverContext) {
        super(serverContext);
        m_data = b;
    }

    /**
     * @return The given int to upload.
     */
    public int getInt() {
        return m_data;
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
        // Must follow super.readExternal, mirroring the order in writeExternal.
        m_data = in.readInt();
    }

    /**
     * @see AbstractRequest#writeExternal(ObjectOutput)
     * @param out see {@link ObjectOutput} for details
     * @throws IOException see {@link IOException} for details
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(m_data);
    }

    /**
     * @return see {@link Object#toString()}
     */
    @Override
    public String toString() {
        return new StringBuilder("Write Int (").append(m_data).append(")").toString();
    }
}
