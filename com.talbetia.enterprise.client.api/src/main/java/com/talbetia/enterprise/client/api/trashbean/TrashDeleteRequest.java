package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Asks the server to remove one trash item permanently; the item is sent whole, not by path.
 */
public class TrashDeleteRequest extends AbstractRequest {
    private static final long serialVersionUID = 47L;


    private RecycleBinItem m_item;

    /**
     * Creates new instance for give parameters
     *
     * @param trashItem the item from server trash to delete
     * @param serverContext
     *            The context of the server that needs to run the server command.
     */
    public TrashDeleteRequest(final RecycleBinItem trashItem, final IServerContext serverContext) {
        super(serverContext);
        this.m_item = trashItem;
    }

    /**
     * Server trash item to delete
     * @return item
     */
    public RecycleBinItem getItem() {
        return this.m_item;
    }

    /**
     * Constructor for reflection.
     */
    public TrashDeleteRequest() {
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal writes: superclass state, then the item.
        super.readExternal(in);
        this.m_item = (RecycleBinItem)in.readObject();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(this.m_item);
    }

    @Override
    public String toString() {
        // Same label as TrashDeleteResponse.toString.
        return "DeleteTrashItem";
    }

}
