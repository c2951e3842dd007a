package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowTemplateItem;

import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.runtime.CoreException;

/**
 * {@link IFileInfo} implementation for a {@link WorkflowTemplateItem}.
 * 
 */
public class KnimeRemoteTemplateInfo extends AKnimeRemoteFileInfo {

    /**
     * Constructor to create a info instance for a <code>WorkflowTemplateItem</code>.
     * 
     * @param fSystem KNIME file system
     * @param fileURI URI identifying the file of the workflow template
     * @throws CoreException
     */
    public KnimeRemoteTemplateInfo(final KnimeRemoteFileSystem fSystem, final URI fileURI) throws CoreException {
        super(fSystem, fileURI);

        // The name is the whole URI path, not only its last segment.
        setName(fileURI.getPath());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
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
        if (si == null) {
            // no server item: no attributes set
            return false;
        }
        switch (attribute) {
        // Read-only exactly when the user lacks the WRITE right. Unlike groups, templates have no
        // system-item case.
        case EFS.ATTRIBUTE_READ_ONLY:
            return !si.can(Permission.Right.WRITE);
        case EFS.ATTRIBUTE_EXECUTABLE:
            return false;
        default:
            return false;
        }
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
        // As in the other infos: groups first, then workflows, then templates, then files, system folders last
        if (other instanceof KnimeRemoteGroupInfo) {
            // Results: -1 against a system-folder group or a KnimeRemoteFileInfo, 1 against any
            // other group, 0 against another template.
            if (((KnimeRemoteGroupInfo)other).isSystemFolder()) {
                return -1;
            } else {
                return 1;
            }
        } else if (other instanceof KnimeRemoteFileInfo) {
            return -1;
        } else if (other instanceof KnimeRemoteTemplateInfo) {
            return 0;
        }
        // Any other info type, null included, falls through to here and ranks this template after
        // it.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KnimeRemoteTemplateInfo clone() {
        return (KnimeRemoteTemplateInfo)super.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected WorkflowTemplateItem getServerItem() {
        // Throws ClassCastException if the item found for this URI is not a workflow template. A
        // null item passes through, so exists() and getAttribute still see null.
        return (WorkflowTemplateItem)super.getServerItem();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReservedSystemItem() {
        return false;
    }
}
