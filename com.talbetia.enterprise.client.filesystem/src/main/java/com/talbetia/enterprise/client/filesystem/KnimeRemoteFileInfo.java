package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.DataItem;

import java.net.URI;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.CoreException;

/**
 * File info for a data item. Each accessor looks the item up again, so a missing item reads as
 * non-existent, with length 0 and no attributes set.
 */
public class KnimeRemoteFileInfo extends AKnimeRemoteFileInfo {

    /**
     * @param fSystem
     * @param fileURI
     * @throws CoreException 
     */
    public KnimeRemoteFileInfo(final KnimeRemoteFileSystem fSystem, final URI fileURI) throws CoreException {
        super(fSystem, fileURI);
        // The name is the whole URI path, not just its last segment.
        setName(fileURI.getPath());
    }
    
    /**
     * @return <code>true</code> if the corresponding file exists
     */
    @Override
    public boolean exists() {
        if (getServerItem() != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public long getLength() {
        DataItem si = getServerItem();
        if (si == null) {
            return 0;
        }
        return si.getLength();
    }
    
    /**
     * Files do not have this information, so the method will always return <code>0</code>.
     */
    @Override
    public long getLastModified() {
        return 0L;
    }
    
    /**
     * Files do not support setting attributes, so this call always throws an
     * {@link UnsupportedOperationException}.
     */
    @Override
    public void setAttribute(final int attribute, final boolean value) {
        throw new UnsupportedOperationException("Changing file attributes is not supported");
    }
    
    /**
     * According to the adapted access rights for the DataItem
     * 'ReadOnly' equals the absence of 'WritePermissions' (write=false)
     * 'Executable' equals possessing of 'ExecutePermissions' (execute=true)
     * 
     * @param attribute the id of the file attribute to be returned
     * 
     * @return <code>true</code> if the atttribute is set for this corresponding file 
     */
    @Override
    public boolean getAttribute(final int attribute) {
        DataItem si = getServerItem();
        if (si == null) {
            return false;
        }
        switch (attribute) {
        case 2: // read-only attribute
            return !si.can(Permission.Right.WRITE);
        case 4: // executable attribute
            return si.can(Permission.Right.EXECUTE);
        }
        // Any attribute id other than read-only and executable is reported as unset.
        return false;
    }
    
    @Override
    public boolean isReservedSystemItem() {
        return false;
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean isReadOnly() {
       // 2 is the read-only id handled in getAttribute.
       return getAttribute(2);
    }
    

    /**
     * Compares an info object with the receiver. Files come after everything else
     * but system folders, which come last; files are equal among each other.
     * 
     * @param o  an object to compare to the receiver
     *  
     * @return an integer indicating whether one object is equal to, less than, or
     *   greater than the other object
     *   
     * @see IFileInfo#compareTo(IFileInfo) 
     */
    @Override
    public int compareTo(final IFileInfo o) {
        // The ordering returns -1 against a system folder group, 0 against any other file info and
        // 1 against everything else.
        if (o instanceof KnimeRemoteGroupInfo && ((KnimeRemoteGroupInfo)o).isSystemFolder()) {
            return -1;
        }
        if (o instanceof KnimeRemoteFileInfo) {
            return 0;
        }
        return 1;
    }
    
    @Override
    public KnimeRemoteFileInfo clone() {
        // Narrows the inherited clone to this type. It is a shallow copy, so it refers to the same
        // file system and URI.
        return (KnimeRemoteFileInfo)super.clone();
    }
    
    /**
     * @return the informations underlying server-item (currently a data-item)
     */
    @Override
    protected DataItem getServerItem() {
        // The cast throws ClassCastException if the URI resolves to an item that is not a
        // DataItem.
        return (DataItem)super.getServerItem();
    }
    
}
