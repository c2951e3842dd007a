package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The bean to receive restore item notification from the trash.
 */
public class TrashRestoreResponse extends AbstractResponse implements ITrashRestoreResponse {
    /**
     * Shared with the other trash beans; a change here breaks exchange with peers still on the old
     * class.
     */
    private static final long serialVersionUID = 47L;

    private boolean m_success;

    private Server2Message m_msg;

    /**
     * Creates a new instance of <code>TrashRestoreResponse</code>, with version number specified by given parameter.
     *
     * @param requestVer the request version.
     */
    public TrashRestoreResponse(final int requestVer) {
        super(requestVer);
    }

    /** {@inheritDoc} */
    @Override
    public Server2Message getServerMessage() {
        return m_msg;
    }

    /**
     * Sets server message.
     *
     * @param msg the server message.
     */
    public void setServerMessage(final Server2Message msg) {
        this.m_msg = msg;
    }

    /** {@inheritDoc} */
    @Override
    public boolean success() {
        // Defaults to false when neither setSuccess nor readExternal has set it.
        return m_success;
    }

    /**
     * Sets success.
     *
     * @param success success flag.
     */
    public void setSuccess(final boolean success) {
        this.m_success = success;
    }

    /**
     * For auto serialization only.
     */
    public TrashRestoreResponse() {

    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Field order must stay identical to writeExternal, with the boolean before the message.
        super.readExternal(in);
        this.m_success = in.readBoolean();
        this.m_msg = (Server2Message)in.readObject();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(this.m_success);
        out.writeObject(this.m_msg);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Same label as TrashRestoreRequest.toString.
        return "RestoreTrashItem";
    }
}
