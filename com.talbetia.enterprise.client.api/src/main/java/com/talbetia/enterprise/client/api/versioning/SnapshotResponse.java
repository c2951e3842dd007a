package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.repositorybean.SimpleCommandResponse;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response from the server after creating a snapshot, carrying the name of the created snapshot.
 */
public class SnapshotResponse extends SimpleCommandResponse implements ICreateSnapshotResponse {

    private static final long serialVersionUID = -4322164075482801232L;

    /**
     * Null until set or read; written with the null-aware helper, so an unset name still
     * serializes.
     */
    private String m_snapshotName;

    /** Constructor for reflection. */
    public SnapshotResponse() {
        // for reflection
    }

    /**
     * Creates a new instance for the given request version.
     *
     * @param requestVer the request version.
     */
    public SnapshotResponse(final int requestVer) {
        super(requestVer, "create snapshot");
    }

    /** @param snapshotName sets the snapshot name */
    public void setSnapshotName(final String snapshotName) {
        this.m_snapshotName = snapshotName;
    }

    /** {@inheritDoc} */
    @Override
    public String getSnapshotName() {
        return this.m_snapshotName;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Appended after the superclass state; readExternal must read it back at the same position
        // with the matching helper.
        ServerUtils.writeStringCheckNull(out, this.m_snapshotName);
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.m_snapshotName = ServerUtils.readStringCheckNull(in);
    }


}
