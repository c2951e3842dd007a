package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.WorkflowPermission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Request for creating a dir. May contain server content repository permissions on the new dir.
 *
 */
public class MkDirRequest extends AbstractRequest {
    /** serial. */
    private static final long serialVersionUID = 17L;
    /** The dir path and name to create. */
    private String m_name;
    /** The initial ACLs that define the permissions on the new dir. */
    private WorkflowPermission m_permissions;

    /** For externalizable. */
    public MkDirRequest() {
    }

    /** Constructor with target item name and server context (multi-arg constructor).
     * @param dirPath The name of the group to create.
     * @param permissions The permissions, may be null.
     * @param serverContext Details about the server context.
     */
    public MkDirRequest(final String dirPath, final WorkflowPermission permissions,
            final IServerContext serverContext) {
        super(serverContext);
        if (dirPath == null || dirPath.isEmpty()) {
            throw new IllegalArgumentException("Path of the new dir can't be null nor empty");
        }
        m_name = dirPath;
        m_permissions = permissions;
    }

    /**
     * @return Initial permissions or null.
     */
    public WorkflowPermission getPermissions() {
        return m_permissions;
    }

    /**
     * @return path of the unique dir to create
     */
    public String getName() {
        return m_name;
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_name = in.readUTF();
        m_permissions = (WorkflowPermission)in.readObject();
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_name);
        out.writeObject(m_permissions);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return new StringBuilder("MkDir: ").append(m_name).append(m_permissions == null ? " (<null perms>)"
                : new StringBuilder("(Perms: ").append(m_permissions.toString()).append(")").toString()).toString();
    }

}
