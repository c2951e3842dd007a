package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Items referring to system flows.
 *
 */
public class SystemFlowItem extends ServerItem {

    private static final long serialVersionUID = 7L;

    /** Static type info. */
    public static final ServerItemType TYPE = ServerItemType.SystemFlow;

    /** The last piece of path of this item. */
    private String m_name;

    /** The only constructor.
     * @param path The items path, e.g. &quot;Server/Jobs/TestFolder&quot;
     * @param owner Owner, not null.
     * @param perm Associated permissions.
     */
    public SystemFlowItem(final String path, final String owner,
            final Permission perm) {
        super(path, owner, perm);
        // The name is the last segment, so "Server/Jobs/MyJob*3" gives "MyJob*3".
        m_name = getLastSegment(path);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_name;
    }

    /** Return the "original" name, i.e. the name without the part starting at
     * the last '*'.
     * @return The original name of this item, e.g. &quot;MyJob&quot;
     */
    public String getOriginalName() {
        // The name must contain a '*'. Otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. "MyJob*3" gives "MyJob".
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
        // Any other type gives false. The name check is added to the common comparison.
        if (item2 instanceof SystemFlowItem) {
            boolean identical = super.isIdentical(item2);
            identical &= getName().equalsIgnoreCase(item2.getName());
            return identical;
        }
        return false;
    }

    /** No-args constructor required by {@link java.io.Externalizable}. */
    public SystemFlowItem() {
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
