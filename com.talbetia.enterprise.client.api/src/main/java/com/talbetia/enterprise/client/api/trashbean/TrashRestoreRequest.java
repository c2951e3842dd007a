package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Restores a trash item into a group, possibly under another name; only the name is checked on
 * construction.
 */
public class TrashRestoreRequest extends AbstractRequest {
    private static final long serialVersionUID = 47L;

    private RecycleBinItem m_item;

    private WorkflowGroupItem m_destination;

    private String m_name;

    /**
     * Creates new instance for given parameters
     *
     * @param restoreItem the item from server trash to restore.
     * @param destination the group to restore the item into
     * @param targetName new workflow name (can be different from the original server trash item name).
     * @param serverContext
     *            The context of the server that needs to run the server command.
     * @throws IllegalArgumentException if the target name is <code>null</code> or empty
     */
    public TrashRestoreRequest(final RecycleBinItem restoreItem, final WorkflowGroupItem destination,
        final String targetName, final IServerContext serverContext) {
        super(serverContext);
        this.m_item = restoreItem;
        this.m_destination = destination;
        this.m_name = targetName;
        // The name is later written with writeUTF, which rejects null, so it is checked here
        // instead of failing when the request is sent. The exception keeps the partly built object
        // from reaching the caller.
        if ((this.m_name == null) || this.m_name.isEmpty()) {
            throw (new IllegalArgumentException("Restore target name can't be null nor empty"));
        }
    }

    /**
     * Return the destination group the workflow is to be restored to.
     *
     * @return group for restore
     */
    public WorkflowGroupItem getDestinationGroup() {
        return this.m_destination;
    }

    /**
     * Returns the name of the workflow being restored.
     *
     * @return name
     */
    public String getName() {
        return this.m_name;
    }

    /**
     * Return the item to be restored
     *
     * @return item
     */
    public RecycleBinItem getItem() {
        return this.m_item;
    }

    /**
     * Constructor for reflection.
     */
    public TrashRestoreRequest() {
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        this.m_item = (RecycleBinItem)in.readObject();
        this.m_destination = (WorkflowGroupItem)in.readObject();
        // Paired with writeUTF in writeExternal; changing one side to writeObject without the
        // other corrupts the stream.
        this.m_name = in.readUTF();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(this.m_item);
        out.writeObject(this.m_destination);
        out.writeUTF(this.m_name);
    }

    @Override
    public String toString() {
        return "RestoreTrashItem";
    }

}
