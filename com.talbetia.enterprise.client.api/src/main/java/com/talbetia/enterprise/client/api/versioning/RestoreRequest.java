package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Restores a snapshot, addressed by path, into a destination group, optionally under a new name.
 */
public class RestoreRequest extends AbstractRequest {

    private static final long serialVersionUID = -3449105049581741015L;

    private String m_snapshotPath;

    private String m_destinationGroupPath;

    private String m_newName;

    /** Constructor for reflection. */
    public RestoreRequest() {
        // For reflection
    }

    /**
     * Creates a new <code>RestoreRequest</code> for the given parameters without a new name.
     *
     * @param snapshotPath the path to the snapshot
     * @param destinationGroupPath the path to the target group
     * @param serverContext
     *            The context of the server that needs to run the server command.
     */
    public RestoreRequest(final String snapshotPath, final String destinationGroupPath,
        final IServerContext serverContext) {
        // Delegates with a null name, which is allowed because the name goes through the
        // null-aware helper.
        this(snapshotPath, destinationGroupPath, null, serverContext);
    }

    /**
     * Creates a new <code>RestoreRequest</code> for the given parameters.
     *
     * @param snapshotPath the path to the snapshot
     * @param destinationGroupPath the path to the target group
     * @param newName optional name of the target, may be <code>null</code>
     * @param serverContext
     *            The context of the server that needs to run the server command.
     */
    public RestoreRequest(final String snapshotPath, final String destinationGroupPath, final String newName,
        final IServerContext serverContext) {
        super(serverContext);
        // Only the new name may be null; both paths are sent with writeUTF, which rejects null.
        this.m_snapshotPath = snapshotPath;
        this.m_destinationGroupPath = destinationGroupPath;
        this.m_newName = newName;
    }

    /**
     * @return the path to the snapshot
     */
    public String getSnapshotPath() {
        return this.m_snapshotPath;
    }

    /**
     * @return the path to the target group
     */
    public String getDestinationGroupPath() {
        return this.m_destinationGroupPath;
    }

    /**
     * @return the optional name of the target, may be <code>null</code>
     */
    public String getNewName() {
        return this.m_newName;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(this.m_snapshotPath);
        out.writeUTF(this.m_destinationGroupPath);
        // Unlike the paths, the name is optional, so plain writeUTF cannot be used here.
        ServerUtils.writeStringCheckNull(out, this.m_newName);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Reads in write order: snapshot path, destination path, then the optional name.
        this.m_snapshotPath = in.readUTF();
        this.m_destinationGroupPath = in.readUTF();
        this.m_newName = ServerUtils.readStringCheckNull(in);
    }
}
