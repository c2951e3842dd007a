/*
 * Serves the recycle bin: it lists entries, deletes them for good and restores them into a
 * repository group. Each entry carries its own stored permissions, and check uses them to decide
 * whether the user may read or write it. Listing skips entries without read right. Deleted trees
 * are rendered with Server2RepositoryBean.addItems, so their contents follow the same per-item
 * read rules as the live repository. Restoring first checks the entry in a trash read view and
 * closes it; only then does it open a repository write view to place the item.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.RepositoryFilter;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItems;
import com.talbetia.enterprise.client.api.trashbean.ITrashBinContentResponse;
import com.talbetia.enterprise.client.api.trashbean.ITrashDeleteResponse;
import com.talbetia.enterprise.client.api.trashbean.ITrashRestoreResponse;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBinContentRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashBinContentResponse;
import com.talbetia.enterprise.client.api.trashbean.TrashDeleteRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashDeleteResponse;
import com.talbetia.enterprise.client.api.trashbean.TrashRestoreRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashRestoreResponse;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.repository.ReadOnlyTrashBinView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteTrashBinView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheTrashItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.knime.core.util.Version;

/**
 * The recycle bin of the repository: its entries the user may read, deleting them for good and restoring them.
 */
public class TrashBean extends AbstractBean implements TrashBeanRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public ITrashBinContentResponse getContent(final TrashBinContentRequest request) {
        final TrashBinContentResponse response = new TrashBinContentResponse(request.getClientProtocolVersion());
        final UserRightsManager rights = rights();
        try (ReadOnlyTrashBinView view = m_repository.getTrashManager().openReadView()) {
            final List<RecycleBinItem> content = new ArrayList<>();
            for (RepositoryCacheTrashItem t : view.getContent()) {
                // Rights come from the entry's stored permissions, not from any item in the live
                // repository.
                final Permission perm = rights.getUserPermission(t.getPermissions());
                if (perm.can(Right.READ)) {
                    final ServerItems deleted = new ServerItems();
                    // The filter admits every item type of the current server version, so only
                    // read rights prune the deleted tree.
                    Server2RepositoryBean.addItems(t.getDeletedItem(), RepositoryFilter.getAllFilter(
                        new Version(KnimeServerConstants.KNIME_SERVER_VERSION)), rights, deleted);
                    // The entry's id is given twice, once as a UUID and once as its string form.
                    content.add(new RecycleBinItem(t.getId(), t.getId().toString(), t.getDeletedItem().getName(),
                        t.getUser(), t.getDeletionDate(), t.getRepositoryPath(), deleted, perm));
                }
            }
            response.setTrashContent(content);
            response.setSuccess(true);
        } catch (IOException ex) {
            // Only IOException is turned into a message here; other exceptions leave the method.
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITrashDeleteResponse deletePermanently(final TrashDeleteRequest request) {
        final TrashDeleteResponse response = new TrashDeleteResponse(request.getClientProtocolVersion());
        try (ReadWriteTrashBinView view = m_repository.getTrashManager().openWriteView()) {
            // Permanent deletion needs both read and write on the entry, since check always
            // demands read.
            check(view, request.getItem().getId(), Right.WRITE);
            view.deletePermanently(request.getItem().getId());
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITrashRestoreResponse restoreItem(final TrashRestoreRequest request) {
        final TrashRestoreResponse response = new TrashRestoreResponse(request.getClientProtocolVersion());
        final UUID id = request.getItem().getId();
        try {
            try (ReadOnlyTrashBinView view = m_repository.getTrashManager().openReadView()) {
                // The read check runs in its own trash view, which is closed before the repository
                // write view opens, so the two views are never held at the same time.
                check(view, id, Right.READ);
            }
            try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
                final String path = request.getDestinationGroup().getPath();
                // The destination path must exist and allow writing.
                final RepositoryCacheItem group = check(view.find(path), path, Right.WRITE);
                final RepositoryCacheItem existing = group.find(request.getName());
                // The destination must be a group, and a group already using the requested name
                // blocks the restore.
                if (!(group instanceof RepositoryCacheWorkflowGroupItem)
                    || (existing instanceof RepositoryCacheWorkflowGroupItem)) {
                    throw new IllegalArgumentException("Cannot restore into '" + group.getFullPath() + "' as '"
                        + request.getName() + "'");
                } else if (existing != null) {
                    // A non-group item that already has that name must pass checkWriteRecursively,
                    // just as an item being deleted does.
                    checkWriteRecursively(existing);
                }
                view.restoreFromTrash(id, (RepositoryCacheWorkflowGroupItem)group, request.getName());
            }
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * Looks up the entry and turns a missing id into NoSuchElementException. It then requires read
     * plus the given right; when the right is READ, only read is tested.
     */
    private static void check(final ReadOnlyTrashBinView view, final UUID id, final Right right)
        throws IOException, PermissionException {
        final RepositoryCacheTrashItem item = view.getItem(id)
            .orElseThrow(() -> new NoSuchElementException("No recycle bin item with id " + id + " exists"));
        final Permission perm = rights().getUserPermission(item.getPermissions());
        if (!perm.can(Right.READ) || !perm.can(right)) {
            throw new PermissionException("User '" + rights().getUsername() + "' may not change the recycle bin item '"
                + item.getDeletedItem().getName() + "'");
        }
    }
}
