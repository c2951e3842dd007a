package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.CoreException;

public class KnimeRemoteGroupInfo extends AKnimeRemoteFileInfo {

    /**
     * Creates remote group.
     * 
     * @param fileURI the URI to this file
     */
    public KnimeRemoteGroupInfo(final KnimeRemoteFileSystem fSystem, final URI fileURI) throws CoreException {
        super(fSystem, fileURI);

        // The name is the whole URI path, not only its last segment.
        setName(fileURI.getPath());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        // Existence depends only on whether a server item is found for this URI.
        if (getServerItem() != null) {
            return true;
        }
        return false;
    }

    @Override
    public long getLastModified() {
        // we don't store that information
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAttribute(final int attribute, final boolean value) {
        throw new UnsupportedOperationException("Changing file attributes is not supported");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getAttribute(final int attribute) {
        ServerItem si = getServerItem();
        // With no server item every attribute reads false, read-only included.
        if (si == null) {
            return false;
        }
        switch (attribute) {
        // Other groups are read-only exactly when the user lacks the WRITE right.
        case EFS.ATTRIBUTE_READ_ONLY:
            // system folders are always read-only
            return isSystemFolder() ? true : !si.can(Permission.Right.WRITE);
        case EFS.ATTRIBUTE_EXECUTABLE:
            return false;
        default:
            return false;
        }
    }

    public boolean isDirectory() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly() {
        return getAttribute(EFS.ATTRIBUTE_READ_ONLY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isExecutable() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final IFileInfo other) {
        // A system folder compares greater than anything except another system folder, which it equals.
        // Any other group equals every other such group, and is less than every system folder and every
        // info that is not a group.
        boolean otherIsSystemFolder =
            (other instanceof KnimeRemoteGroupInfo) && ((KnimeRemoteGroupInfo)other).isSystemFolder();
        if (isSystemFolder())
            return otherIsSystemFolder ? 0 : 1;
        if (other instanceof KnimeRemoteGroupInfo)
            return otherIsSystemFolder ? -1 : 0;
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KnimeRemoteGroupInfo clone() {
        return (KnimeRemoteGroupInfo)super.clone();
    }

    /**
     * @return true if that group is the one for system folders
     */
    public boolean isSystemFolder() {
        ServerItem si = getServerItem();
        if (si == null) {
            return false;
        }
        return si.getType().equals(ServerItemType.SystemFolder);
    }

    @Override
    public boolean isReservedSystemItem() {
        // Only the system-folder group is reserved; ordinary groups are not.
        return isSystemFolder();
    }
}
