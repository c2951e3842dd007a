/*
 * Reads and changes the permissions of repository items. Only administrators and the item's owner
 * may change them, and owner names are compared without regard to case. Each method opens its own
 * read or write view for the call and resolves the path through find, which turns a missing item
 * into a RepositoryException. IOExceptions from the write side are wrapped the same way. The
 * recursive variants share one walk that filters by item class and descends only into items the
 * user may read.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.RepositoryException;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;

import java.io.IOException;
import java.net.URI;

/**
 * The permissions of repository items: only their owners and administrators change them.
 */
public class ServerPermissionsBean extends AbstractBean implements ServerPermissionsRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public void changePermissions(final URI workflow, final WorkflowPermission permissions)
        throws RepositoryException {
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            // Only the URI's path is used to find the item; its scheme and host play no part.
            final RepositoryCacheItem item = find(view, workflow.getPath());
            // Only the owner or an administrator may go on; the message names the current owner.
            if (!mayChange(item, rights())) {
                throw new RepositoryException("Only the owner of '" + item.getFullPath() + "' ("
                    + item.getPermissions().getOwnerName() + ") can change its permissions");
            }
            // The administrator flag of the user is passed to the view along with the new
            // permissions.
            view.changePermissions(item, permissions, rights().isAdmin());
        } catch (IOException ex) {
            throw new RepositoryException(ex.getMessage(), ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canChangePermissions(final URI path) throws RepositoryException {
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            // A missing path raises RepositoryException instead of returning false.
            return mayChange(find(view, path.getPath()), rights());
        }
    }

    /**
     * Changes the workflows that the user owns (all for administrators), below the items the user may read.
     *
     * {@inheritDoc}
     */
    @Override
    public void changeWorkflowPermissionsRecursively(final URI workflow, final WorkflowPermission permissions)
        throws RepositoryException {
        changeRecursively(workflow.getPath(), permissions, RepositoryCacheWorkflowItem.class);
    }

    /**
     * Changes the groups that the user owns (all for administrators), below the items the user may read.
     *
     * {@inheritDoc}
     */
    @Override
    public void changeWorkflowGroupPermissionsRecursively(final URI workflow, final WorkflowPermission permission)
        throws RepositoryException {
        changeRecursively(workflow.getPath(), permission, RepositoryCacheWorkflowGroupItem.class);
    }

    /**
     * Changes the items that the user owns (all for administrators), below the items the user may read.
     *
     * {@inheritDoc}
     */
    @Override
    public void changePermissionsRecursively(final String workflowOrGroup, final WorkflowPermission permission)
        throws RepositoryException {
        changeRecursively(workflowOrGroup, permission, RepositoryCacheItem.class);
    }

    private void changeRecursively(final String path, final WorkflowPermission permission,
        final Class<? extends RepositoryCacheItem> kind) throws RepositoryException {
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            // The walk starts at the resolved item with the current user's rights, all inside one
            // write view.
            changeRecursively(view, find(view, path), permission, rights(), kind);
        } catch (IOException ex) {
            throw new RepositoryException(ex.getMessage(), ex);
        }
    }

    private static void changeRecursively(final ReadWriteRepositoryView view, final RepositoryCacheItem item,
        final WorkflowPermission permission, final UserRightsManager rights,
        final Class<? extends RepositoryCacheItem> kind) throws IOException {
        // An item is changed when it is of the requested class and the user may change it.
        // RepositoryCacheItem.class matches every item in the walk.
        if (kind.isInstance(item) && mayChange(item, rights)) {
            view.changePermissions(item, permission, rights.isAdmin());
        }
        // Children are visited only below items the user can read. An unreadable group the user
        // owns is still changed itself, but nothing inside it is touched.
        if (rights.getUserPermission(item, false).can(Right.READ)) {
            for (RepositoryCacheItem c : item.getChildren()) {
                changeRecursively(view, c, permission, rights, kind);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowPermission getWorkflowPermissions(final URI workflow) throws RepositoryException {
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem item = find(view, workflow.getPath());
            // Reading permissions requires read right on the parent; the root has no parent and
            // passes.
            if ((item.getParent() != null) && !rights().getUserPermission(item.getParent(), true).can(Right.READ)) {
                throw new RepositoryException("No access for user '" + rights().getUsername() + "' to item '"
                    + item.getFullPath() + "'");
            }
            // The resolved permissions get the inherit flag from the item's own stored
            // permissions, so the caller sees whether the item inherits.
            final WorkflowPermission permissions = item.getResolvedPermissions();
            permissions.setInheritPermissions(item.getPermissions().isInheritPermissions());
            return permissions;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdmin() {
        return rights().isAdmin();
    }

    private static RepositoryCacheItem find(final ReadOnlyRepositoryView view, final String path)
        throws RepositoryException {
        final RepositoryCacheItem item = view.find(path);
        if (item == null) {
            throw new RepositoryException("'" + path + "' does not exist");
        }
        return item;
    }

    private static boolean mayChange(final RepositoryCacheItem item, final UserRightsManager rights) {
        // The owner comparison ignores case, so an owner stored in upper case matches the same
        // name given in lower case.
        return rights.isAdmin() || item.getPermissions().getOwnerName().equalsIgnoreCase(rights.getUsername());
    }
}
