package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Interface to a snapshot item on a KNIME server.
 *
 */
public class SnapshotItem extends ServerItem {

    /** Name of this snapshot, the last segment of its path. */
    private String m_name;

    /** Creator, it's what the name says. */
    private String m_creator;

    /** Snapshot description by the creator. */
    private String m_comment;

    /** When was the snapshot created? */
    private Date m_date;

    /** What version of KNIME was this snapshot taken with (possibly null)? */
    private String m_knimeVersion;

    /** For externalizable..
     */
    public SnapshotItem() {

    }


    /**
     * @param sourcePath The path of the source of the snapshot.
     * @param date When be the snapshot was created.
     * @param creator Who has taken it?
     * @param comment A description of the snapshot
     * @param knimeVersion The KNIME version at creation time (maybe <code>null</code>)
     * @param perm (Inherited) permission
     */
    public SnapshotItem(final String sourcePath, final Date date, final String creator, final String comment,
        final String knimeVersion, final Permission perm) {
        // The creator is passed on as the owner.
        super(sourcePath, creator, perm);
        // The name is the last segment of the source path, so "Server/flow" gives "flow".
        m_name = getLastSegment(sourcePath);
        // The date must be non-null. It is cloned so the caller's Date cannot change this item;
        // getDate returns a clone too.
        m_date = (Date) date.clone();
        m_creator = creator;
        m_comment = comment;
        m_knimeVersion = knimeVersion;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return m_name;
    }

    /** When the snapshot was taken.
     * @return A new copy of the date. */
    public Date getDate() {
        return (Date) m_date.clone();
    }

    /** Who took the snapshot. */
    public String getCreator() {
        return m_creator;
    }


    /** Text that the user put in. */
    public String getComment() {
        return m_comment;
    }


    /** The KNIME version at creation time, might be <code>null</code>. */
    public String getKnimeVersion() {
        return m_knimeVersion;
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return ServerItemType.Snapshot;
    }

    /** {@inheritDoc} */
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version)
        throws IOException, ClassNotFoundException {
        // The read order must match writeExternalOverwrite.
        m_name = in.readUTF();
        m_date = (Date)in.readObject();
        m_creator = in.readUTF();
        m_comment = in.readUTF();
        // The KNIME version may be null, hence the null-aware helper.
        m_knimeVersion = ServerUtils.readStringCheckNull(in);
    }

    /** {@inheritDoc} */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out) throws IOException {
        out.writeUTF(m_name);
        out.writeObject(m_date);
        out.writeUTF(m_creator);
        // writeUTF cannot take null, so creator and comment must be non-null when written.
        out.writeUTF(m_comment);
        ServerUtils.writeStringCheckNull(out, m_knimeVersion);
    }

}
