package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Items referring to system folders.
 * 
 */
public class SystemFolderItem extends ServerItem {

    private static final long serialVersionUID = 5L;

    /** Static type info. */
    public static final ServerItemType TYPE = ServerItemType.SystemFolder;

    /** The last piece of path of this item. */
    private String m_name;

    /** The only constructor.
     * @param path The items path, e.g. &quot;EXAMPLES&quot;
     * @param owner Owner, not null.
     * @param perms Associated permissions.
     */
    public SystemFolderItem(final String path, final String owner,
            final Permission perms) {
        super(path, owner, perms);
        // The name is the last segment of the path as given, before normalization.
        m_name = getLastSegment(path);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_name;
    }

    /** Return the "original" name, i.e. the name without the part starting at
     * the last '*'.
     * @return The original name of this item.
     */
    public String getOriginalName() {
        // The name must contain a '*'. Otherwise substring throws StringIndexOutOfBoundsException.
        // "EXAMPLES*2" gives "EXAMPLES".
        return m_name.substring(0, m_name.lastIndexOf('*'));
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentical(final ServerItem item2) {
        // Any other type gives false. The name comparison ignores case, like the path.
        if (item2 instanceof SystemFolderItem) {
            boolean identical = super.isIdentical(item2);
            identical &= getName().equalsIgnoreCase(item2.getName());
            return identical;
        }
        return false;
    }

    /** No-args constructor required by {@link java.io.Externalizable}. */
    public SystemFolderItem() {
    }

    /** {@inheritDoc} */
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version)
        throws IOException, ClassNotFoundException {
        // Only the name is stored here; it follows the common fields.
        m_name = in.readUTF();
    }

    /** {@inheritDoc} */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out)
        throws IOException {
        out.writeUTF(m_name);
    }

}
