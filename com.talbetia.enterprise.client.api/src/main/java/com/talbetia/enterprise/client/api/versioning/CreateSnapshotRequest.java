package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CreateSnapshotRequest extends AbstractRequest {

    private static final long serialVersionUID = 838803828694257274L;

    /**
     * Sent with writeUTF, so it must be non-null and encode to at most 65535 bytes.
     */
    private String m_itemPath;

    /**
     * Optional: the null-aware helper on both sides lets it travel as null.
     */
    private String m_comment;


    /** Constructor for reflection. */
    public CreateSnapshotRequest() {
        // empty constructor for reflection.
    }

    /**
     * @param itemPath the path to the item for which a snapshot shall be created.
     * @param comment the optional comment to this snapshot
     * @param serverContext The context of the server that needs to run the server command.
     */
    public CreateSnapshotRequest(final String itemPath, final String comment, final IServerContext serverContext) {
        super(serverContext);
        this.m_itemPath = itemPath;
        this.m_comment = comment;
    }

    /** @return the itemPath */
    public String getItemPath() {
        return m_itemPath;
    }

    /** @return the comment */
    public String getComment() {
        return m_comment;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.m_itemPath = in.readUTF();
        // Must use the counterpart of the helper used in writeExternal, at the same position in
        // the stream.
        this.m_comment = ServerUtils.readStringCheckNull(in);
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(this.m_itemPath);
        ServerUtils.writeStringCheckNull(out, this.m_comment);
    }
}
