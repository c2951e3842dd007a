package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Creates a request to save the current state of the workflow(?) to a given path.
 *
 */
public class SaveRequest extends AbstractRequest {

    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #SaveRequest(String, WorkflowPermission, IServerContext)} instead.
     */
    public SaveRequest() {

    }

    /**
     * Creates a request to save the current state of the workflow(?) to a given path.
     *
     * @param destinationPath  the path to save the executor to
     * @param permissions the permissions to set for that instance
     * @param serverContext the SDK's server context -- must not be null
     *
     * @throws IllegalArgumentException if serverContext is null or destinationPath is null or empty
     */
    public SaveRequest(final String destinationPath, final WorkflowPermission permissions,
            final IServerContext serverContext) {
        // Java requires the superclass call first, so the destination is validated only
        // afterwards.
        super(serverContext);

        // Empty and null destinations are rejected. No other check is made on the path's form.
        if((destinationPath == null) || destinationPath.isEmpty()) {
            throw new IllegalArgumentException("Destination to save flow to must not be null nor empty");
        }

        m_destinationPath = destinationPath;
        // Permissions are not validated. Null is allowed and means no permissions are to be set.
        m_permissions = permissions;
    }

    /**
     * Get the repository path to save the executing workflow to (or repurpose that executor for). Well, in the
     * current design.
     *
     * @return the repository path with an instance name
     */
    public String getDestination() {
        return m_destinationPath;
    }

    /**
     * Retrieve the <code>WorkflowPermission</code>s, that are to be applied to the workflow once it is persisted.
     *
     * @return the <code>WorkflowPermission</code>s or <code>null</code> if no permissions are to be set
     */
    public WorkflowPermission getPermissions() {
        return m_permissions;
    }

    private String m_destinationPath;
    /**
     * Null by default, so getPermissions returns null when none are given.
     */
    private WorkflowPermission m_permissions = null;

    /**
     * Generic <code>serialVersionUID</code>: {@value}
     */
    private static final long serialVersionUID = 17L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        super.readExternal(pIn);

        // Read order must mirror writeExternal: superclass fields, then the path as UTF, then the
        // permissions object.
        m_destinationPath = pIn.readUTF();
        // A written null permission is restored as null, matching what getPermissions documents.
        m_permissions = (WorkflowPermission) pIn.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        super.writeExternal(pOut);

        // writeUTF throws NullPointerException for a null path. It throws UTFDataFormatException
        // if the path's modified UTF-8 form exceeds 65535 bytes.
        pOut.writeUTF(m_destinationPath);
        pOut.writeObject(m_permissions);
    }

    /* ########################################################
     * Basic object methods
     ##########################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints "null" for a default-constructed instance that has not been deserialized.
        return new StringBuilder("Save flow to: ").append(m_destinationPath).toString();
    }
}
