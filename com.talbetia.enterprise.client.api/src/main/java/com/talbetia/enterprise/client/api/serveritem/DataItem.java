package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Represents a data file in the repository. */
public final class DataItem extends ServerItem {

    private static final long serialVersionUID = 1L;

    /** The type of all data items. */
    public static final ServerItemType TYPE = ServerItemType.Data;

    /**
     * Last path segment, e.g. "/dir/to/data/myFile.txt" gives "myFile.txt".
     */
    private String m_name;

    private long m_length;

    /**
     * @param filePath the (full) path of the file, e.g., /dir/to/data/myFile.txt
     * @param owner the unique user name of the file owner. This is generally the user that has uploaded the file
     * @param perm the permission of the current user associated with this file
     * @param length the length of the file, in bytes
     */
    public DataItem(final String filePath, final String owner, final Permission perm, final long length) {
        super(filePath, owner, perm);
        // throws iae or npe if file path invalid
        // considered here as normal runtime exceptions.
        m_name = getLastSegment(filePath);
        m_length = length;
    }

    /**
     * @return The name of the file, e.g., myFile.txt
     */
    @Override
    public String getName() {
        return m_name;
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return TYPE;
    }

    /**
     * @return the length of the file, in bytes
     */
    public long getLength() {
        return m_length;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isIdentical(final ServerItem item) {
        if (item instanceof DataItem) {
            DataItem di = (DataItem)item;
            boolean identical = super.isIdentical(item);
            // Names match ignoring case, so "Data.CSV" and "data.csv" count as identical when all
            // else agrees. The length must match exactly.
            identical &= getName().equalsIgnoreCase(item.getName());
            identical &= m_length == di.m_length;
            return identical;
        } else {
            return false;
        }
    }

    /** required for the {@link Externalizable} interface. */
    public DataItem() {
        // empty, for externalizable
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version) throws IOException,
        ClassNotFoundException {
        // Must mirror writeExternalOverwrite: name first, then length. The version argument is
        // ignored because this class uses the same layout for every version.
        m_name = in.readUTF();
        m_length = in.readLong();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out) throws IOException {
        // writeUTF rejects null, so m_name must be set before this item is serialized.
        out.writeUTF(m_name);
        out.writeLong(m_length);
    }

}
