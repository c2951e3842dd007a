/*
 * Supplies a JFace tree viewer with the children of remote repository stores, using the store
 * objects themselves as tree nodes. For a KnimeRemoteFileStore it first returns a single BUSY
 * placeholder while the server connection is still initializing. For an existing group without
 * read permission it returns a NO_READ placeholder; otherwise it lists the store's child stores.
 * getElements and hasChildren both go through getChildren, so every call does a full listing.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.filesystem.AKnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.knime.core.node.NodeLogger;

/**
 * Provides the tree structure.
 */
public class RemoteRepositoryContentProvider implements IStructuredContentProvider, ITreeContentProvider {

    /**
     * Constant displayed while the server connection is not yet established.
     */
    public static final String BUSY = "Waiting...";

    /**
     * Placeholder returned as the only child of an existing group whose info lacks read
     * permission.
     */
    public static final String NO_READ = "no read access";

    private static final NodeLogger LOGGER = NodeLogger.getLogger(RemoteRepositoryContentProvider.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void inputChanged(final Viewer v, final Object oldInput, final Object newInput) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getElements(final Object parent) {
        // The input is handled like any other node, so it must be one of the store types for the
        // tree to show anything.
        return getChildren(parent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getParent(final Object child) {
        // Only the two store types know their parent; anything else, including the placeholder
        // strings, gets null.
        if (child instanceof KnimeRemoteFileStore) {
            return ((KnimeRemoteFileStore)child).getParent();
        } else if (child instanceof KnimeRemoteWorkflowInMem) {
            return ((KnimeRemoteWorkflowInMem)child).getParent();
        }
        return null;
    }

    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getChildren(final Object parent) {
        // Placeholder strings and any other objects are leaves.
        if (!(parent instanceof KnimeRemoteFileStore) && !(parent instanceof KnimeRemoteWorkflowInMem)) {
            return EMPTY_ARRAY;
        } else {
            //check if the server connection is already established
            if (parent instanceof KnimeRemoteFileStore) {
                KnimeRemoteFileStore store = (KnimeRemoteFileStore)parent;
                if (store.getFileSystem().waitingForServerInit()) {
                    // A one-element array makes the viewer show the waiting text as a leaf under
                    // the store.
                    return new String[]{BUSY};
                } else {
                    AKnimeRemoteFileInfo i = ((KnimeRemoteFileStore)parent).fetchInfo();
                    // The read check applies only to groups that exist; a missing group or a
                    // non-group entry falls through to the listing.
                    if (i instanceof KnimeRemoteGroupInfo && i.exists() && !i.can(Permission.Right.READ)) {
                        return new String[]{NO_READ};
                    }
                }
            }
                // KnimeRemoteWorkflowInMem reaches this listing without the busy or permission
                // checks.
                try {
                    return ((IFileStore)parent).childStores(EFS.NONE, null);
                } catch (CoreException ce) {
                    // Listing failures are logged and shown as no children instead of being thrown
                    // to the viewer.
                    LOGGER.error(ce.getStatus().getMessage());
                    return new Object[0];
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren(final Object parent) {
        // Builds the whole child list just to test its length; a BUSY or NO_READ placeholder
        // counts as a child, so such nodes stay expandable.
        if (getChildren(parent).length > 0) {
            return true;
        } else {
            return false;
        }
    }
}
