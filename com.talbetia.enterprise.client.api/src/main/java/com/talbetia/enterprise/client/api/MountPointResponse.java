package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response to a request for the default mount point ID. Includes a
 * {@link Server2Message} (may be null) that can be shown to the client.
 */

public class MountPointResponse extends AbstractResponse implements
        IMountPointResponse {


    private String m_mountID;

    private boolean m_success;

    private Server2Message m_message;

    /**
     * Public no argument constructor for deserialization.
     */
    public MountPointResponse() {
        // Until the setters or readExternal run, the response reads as unsuccessful with no
        // message.
        m_success = false;
        m_message = null;
    }

    /**
     * @param requestVer server version or version sent with the request by the
     *            client.
     */
    public MountPointResponse(final int requestVer) {
        super(requestVer);
    }

    /**
     * @see IResponse#success()
     */
    @Override
    public boolean success() {
        return m_success;
    }

    public void setSuccess(final boolean success) {
        m_success = success;
    }

    /**
     * @see IResponse#getServerMessage()
     */
    @Override
    public Server2Message getServerMessage() {
        return m_message;
    }

    public void setServerMessage(final Server2Message msg) {
        this.m_message = msg;
    }

    /**
     * @see IMountPointResponse#getDefaultMountPointID()
     */
    @Override
    public String getDefaultMountPointID() {
        return m_mountID;
    }

    public void setDefaultMountPointID(final String mountID) {
        this.m_mountID = mountID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException,
            ClassNotFoundException {
        // The superclass state comes first in the stream, so it must be read before this class's
        // fields.
        super.readExternal(in);

        // Read order must match writeExternal exactly: success flag, message, then mount ID.
        m_success = in.readBoolean();
        // The message may be null; readObject returns null when null was written.
        m_message = (Server2Message)in.readObject();
        m_mountID = in.readUTF();
        // writeExternal sends a null mount ID as an empty string.
        if (m_mountID.isEmpty()) {
            m_mountID = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // This order is mirrored in readExternal, so changing one side means changing the other.
        out.writeBoolean(this.m_success);
        out.writeObject(this.m_message);
        out.writeUTF(m_mountID == null ? "" : m_mountID);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb =
                new StringBuilder("Get default mount ID");

        // On success the mount ID is appended only when a message is also present.
        if (this.m_success) {
            sb.append(" SUCCESS ");
            if (m_message != null) {
                sb.append(m_message.toString());
                if (m_mountID != null) {
                    sb.append(" Default Mount ID: ");
                    sb.append(m_mountID);
                }
            }
        } else {
            sb.append(" FAILED ");
            if (m_message != null) {
                sb.append(m_message.toString());
            } else {
                sb.append("<null>-message");
            }
        }

        return sb.toString();
    }
}
