package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The bean to receive responses from the trash.
 * <p>
 * This bean is returned from the trash bean as response item.
 */
public class TrashBinContentResponse extends AbstractResponse implements ITrashBinContentResponse {
    /**
     * Same value across the trash request and response classes; changing it breaks reading of data
     * from peers using the old class.
     */
    private static final long serialVersionUID = 47L;

    private boolean m_success;

    private Server2Message m_msg;

    private List<RecycleBinItem> m_content;

    /**
     * Creates a new instance of <code>TrashBinContentResponse</code>, with version number specified by given parameter.
     *
     * @param requestVer the request version.
     */
    public TrashBinContentResponse(final int requestVer) {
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

    /** {@inheritDoc} */

    @Override
    public List<RecycleBinItem> getTrashContent() {
        // Callers get a read-only view. setTrashContent or readExternal must have run first,
        // because a null list is rejected here.
        return Collections.unmodifiableList(m_content);
    }

    /**
     * Sets the trash content.
     *
     * @param content trash content
     */

    public void setTrashContent(final List<RecycleBinItem> content) {
        // Copies the list so later changes to the caller's list do not show up in the response; a
        // null argument throws.
        this.m_content = new LinkedList<RecycleBinItem>(content);
    }


    /**
     * For auto serialization only.
     */
    public TrashBinContentResponse() {

    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.m_success = in.readBoolean();
        this.m_msg = (Server2Message)in.readObject();
        // Unchecked cast: the list is kept as read, without copying, and its element types are not
        // checked here.
        this.m_content = (List<RecycleBinItem>)in.readObject();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeBoolean(this.m_success);
        out.writeObject(this.m_msg);
        out.writeObject(this.m_content);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "GetRecycleBinContent";
    }
}
