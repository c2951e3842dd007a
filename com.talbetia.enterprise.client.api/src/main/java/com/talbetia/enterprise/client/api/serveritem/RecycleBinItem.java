package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.UUID;

/**
 * Represents an item in the recycle bin.
 *
 */
public final class RecycleBinItem extends ServerItem {

    private static final long serialVersionUID = 15L;

    /** The type for all items of this class. */
    public static final ServerItemType TYPE = ServerItemType.TrashItem;

    private UUID m_id;

    private String m_path;

    private String m_user;

    private Date m_deletionDate;

    private String m_origPath;

    private ServerItems m_deletedServerItem;

    /**
     * @param id the UUID of this instance.
     * @param trashPath This is the OBFUSCATED trash dir path to find and recover the trashy stuff.
     *
     * @param delItemName the name of the deleted item.
     * @param user The user, who deleted the item to the recycle bin.
     * @param delDate The date of the deletion.
     * @param origRepoPath The original repository path of the serverItem.
     * @param deletedItem The wrapper server item to hold the single deleted item or multiple items (very old deleted
     *            repository root is considered to be a multiple deletion)
     * @param perm Server item permissions
     *
     */
    public RecycleBinItem(final UUID id, final String trashPath, final String delItemName, final String user,
        final Date delDate, final String origRepoPath, final ServerItems deletedItem, final Permission perm) {
        // The base path is "/" plus the deleted item's name, not the trash path or the original
        // path.
        super("/" + delItemName, user, perm);
        m_id = id;
        m_path = trashPath;
        m_user = user;
        // Date is mutable, so it is cloned here and again in getDeletionDate; callers cannot
        // change the stored value. A null delDate throws here.
        m_deletionDate = (Date)delDate.clone();
        m_origPath = origRepoPath;
        m_deletedServerItem = deletedItem;
    }

    /** {@inheritDoc} */
    @Override
    public ServerItemType getType() {
        return TYPE;
    }

    /**
     * @return the UUID of this trash item.
     */
    public UUID getId() {
        return m_id;
    }

    /**
     * Returns the path where this element is stored in the recycle bin.
     *
     * @return the trash-dir path of this item (all trash dir-paths are obfuscated).
     * @deprecated use {@link #getDeletedServerItem()} instead.
     */
    @Deprecated
    public String getInternalRecyclePath() {
        return m_path;
    }

    /**
     *
     * @return the user that deleted this deletion record.
     */
    public String getUser() {
        return m_user;
    }

    /**
     *
     * @return the date, when this deletion took place.
     */
    public Date getDeletionDate() {
        return (Date)m_deletionDate.clone();
    }

    /** @return The path of the associated data item where it resided in the repository before moving it to
     * the trash dir. */
    public String getOriginalPath() {
        return m_origPath;
    }

    /**
     * @return the deleted item, which is the (top) manipulated server item in the repository that resides in the trash
     *         dir now.
     */
    public ServerItems getDeletedServerItem() {
        return m_deletedServerItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isIdentical(final ServerItem item) {
        if (this == item) {
            return true;
        }
        if (!super.equals(item)) {
            return false;
        }
        if (getClass() != item.getClass()) {
            return false;
        }
        RecycleBinItem other = (RecycleBinItem)item;
        if (!m_deletedServerItem.equals(other.m_deletedServerItem)) {
            return false;
        }
        if (!m_deletionDate.equals(other.m_deletionDate)) {
            return false;
        }
        if (!m_id.equals(other.m_id)) {
            return false;
        }
        // Paths and user name are compared ignoring case. The id, date and deleted items above
        // must match exactly.
        if (!m_origPath.equalsIgnoreCase(other.m_origPath)) {
            return false;
        }
        if (!m_path.equalsIgnoreCase(other.m_path)) {
            return false;
        }
        if (!m_user.equalsIgnoreCase(other.m_user)) {
            return false;
        }
        return true;
    }

    /**
     * @return The name is the name of the root item that was deleted.
     */
    @Override
    public String getName() {
        // taking the first root element from the recycle bin item.
        return m_deletedServerItem.getRootElements().get(0).getName();
    }

    /** required for the {@link Externalizable} interface. */
    public RecycleBinItem() {
        // empty, for externalizable
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readExternalOverwrite(final ObjectInput in, final int version) throws IOException,
        ClassNotFoundException {
        // Same order as writeExternalOverwrite. The id travels as its string form and is parsed
        // back with UUID.fromString.
        m_id = UUID.fromString(in.readUTF());
        m_path = in.readUTF();
        m_user = in.readUTF();
        m_deletionDate = (Date)in.readObject();
        m_origPath = in.readUTF();
        m_deletedServerItem = (ServerItems)in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeExternalOverwrite(final ObjectOutput out) throws IOException {
        // writeUTF rejects null, so the id, trash path, user and original path must all be set
        // before serializing. The date and deleted items are written as objects.
        out.writeUTF(m_id.toString());
        out.writeUTF(m_path);
        out.writeUTF(m_user);
        out.writeObject(m_deletionDate);
        out.writeUTF(m_origPath);
        out.writeObject(m_deletedServerItem);
    }

}
