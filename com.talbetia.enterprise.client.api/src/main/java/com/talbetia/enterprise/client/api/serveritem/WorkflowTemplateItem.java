package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Interface to a workflow template item on a KNIME server.
 *
 */
public class WorkflowTemplateItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    /** Static type info. */
    public static final ServerItemType TYPE = ServerItemType.WorkflowTemplate;

    /** The last piece of path of this item. */
    private String m_name;

    /** The default constructor.
     * @param workflowPath The items path, e.g. &quot;Personal/KNIME/template1&quot;
     * @param owner Object owner, not null.
     * @param perm Associated permission.
     */
    public WorkflowTemplateItem(final String workflowPath, final String owner,
            final Permission perm) {
        super(workflowPath, owner, perm);
        // The name is the last segment, so "Personal/KNIME/template1" gives "template1".
        m_name = getLastSegment(workflowPath);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_name;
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
        if (item2 instanceof WorkflowTemplateItem) {
            boolean identical = super.isIdentical(item2);
            identical &= getName().equalsIgnoreCase(item2.getName());
            return identical;
        }
        return false;
    }

    /** No-args constructor required by {@link java.io.Externalizable}. */
    public WorkflowTemplateItem() {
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
