package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Asks the server to make the named snapshot the item's new head.
 */
public class ReplaceHeadRequest extends AbstractRequest {

    private static final long serialVersionUID = 4075925997090667906L;

    /**
     * Both strings are written with writeUTF, so callers must pass non-null values for path and
     * snapshot name.
     */
    private String m_itemPath;

    private String m_snapshotName;

    /** Constructor for reflection. */
    public ReplaceHeadRequest() {
        // for reflection
    }

    /**
     * Creates a new <code>ReplaceHeadRequest</code> for the given item path and snapshot.
     *
     * @param itemPath the path to the item for which the head is to be replaced
     * @param snapshotName the name of the snapshot to become the new head
     * @param serverContext The context of the server that needs to run the server command.
     */
    public ReplaceHeadRequest(final String itemPath, final String snapshotName, final IServerContext serverContext) {
        super(serverContext);
        this.m_itemPath = itemPath;
        this.m_snapshotName = snapshotName;
    }

    /**
     * @return the path to the item for which the head is to be replaced
     */
    public String getItemPath() {
        return this.m_itemPath;
    }

    /** @return the name of the snapshot to become the new head */
    public String getSnapshotName() {
        return this.m_snapshotName;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Write order is path then snapshot name; readExternal must read them in the same order.
        super.writeExternal(out);
        out.writeUTF(this.m_itemPath);
        out.writeUTF(this.m_snapshotName);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.m_itemPath = in.readUTF();
        this.m_snapshotName = in.readUTF();
    }

}
