package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The bean to receive delete item notification from the trash.
 */
public class TrashDeleteResponse extends AbstractResponse implements ITrashDeleteResponse {
    /**
     * Shared with the other trash beans; changing it makes peers built with the old class unable
     * to read this one.
     */
    private static final long serialVersionUID = 47L;

    private boolean m_success;

    private Server2Message m_msg;

    /**
     * Creates a new instance of <code>TrashDeleteResponse</code>, with version number specified by given parameter.
     *
     * @param requestVer the request version.
     */
    public TrashDeleteResponse(final int requestVer) {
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

    /**
     * {@inheritDoc} Query for success of the trash command.
     */
    @Override
    public boolean success() {
        // False until setSuccess(true) is called or a true flag is read back.
        return m_success;
    }

    /**
     * Sets success.
     *
     * @param success success flag
     */
    public void setSuccess(final boolean success) {
        this.m_success = success;
    }


    /**
     * For auto serialization only.
     */
    public TrashDeleteResponse() {

    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Order must mirror writeExternal: superclass fields, success flag, then the message,
        // which may be null.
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
        return "DeleteTrashItem";
    }
}
