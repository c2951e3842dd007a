package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;

import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.provider.FileInfo;

/** Implements a general file representation for server item files that work the same on workflows and files.
 */
public abstract class AKnimeRemoteFileInfo extends FileInfo {
    
    private final KnimeRemoteFileSystem m_fSystem;
    
    private final URI m_uri;

    public AKnimeRemoteFileInfo(final KnimeRemoteFileSystem fSystem, final URI uri) {
        m_fSystem = fSystem;
        m_uri = uri;
    }
    
    protected URI getURI() {
        return m_uri;
    }
    
    protected KnimeRemoteFileSystem getFileSystem() {
        return m_fSystem;
    }
    
    /**
     * Asks the file system anew on every call and stores nothing here. Null means the item is not
     * present, and each accessor below has to handle that.
     */
    protected ServerItem getServerItem() {
        return m_fSystem.getServerItem(m_uri);
    }
    
    /**
     * Returns null when the item is missing, so callers must check before using the type.
     */
    public ServerItemType getServerItemType() {
        ServerItem si = getServerItem();
        if (si == null) {
            return null;
        }
        return si.getType();
    }
    
    /**
     * Returns <code>true</code> if this general item can be accessed with the queried right. 
     * @param access the access-type to be checked
     * @return <code>true</code> if the querried access is allowed for this general item 
     * 
     * @see Permission.Right
     */
    public boolean can(final Permission.Right access) {
        ServerItem si = getServerItem();
        // A missing item grants no right at all.
        if (si == null) {
            return false;
        }
        if (si.can(access)) {
            return true;
        }
        return false;
    }
    
    public String getOwner() {
        ServerItem si = getServerItem();
        // A missing item yields this placeholder text instead of null.
        if (si == null) {
            return "<unknown>";
        }
        return si.getOwner();
    }
    
    public abstract boolean isReservedSystemItem();

    /** @return whether the item is read-only ({@link EFS#ATTRIBUTE_READ_ONLY}) */
    public boolean isReadOnly() {
        return getAttribute(EFS.ATTRIBUTE_READ_ONLY);
    }

    /** @return whether the item is executable ({@link EFS#ATTRIBUTE_EXECUTABLE}) */
    public boolean isExecutable() {
        return getAttribute(EFS.ATTRIBUTE_EXECUTABLE);
    }
    
}
