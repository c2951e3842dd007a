/*
 * REST endpoint for the recycle bin as a whole, listing its content and emptying it. getContent
 * opens a read view, keeps only the items the user may read, translates each one shallowly, and
 * returns them in a TrashList with self, delete and up controls. deleteAllPermanently opens a
 * write view and permanently deletes each item the user may both read and write, skipping the
 * rest. In both methods the view is closed by try-with-resources, and an IOException is logged and
 * rethrown.
 */
package com.talbetia.enterprise.server.rest.impl.v4.trash;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.ReadOnlyTrashBinView;
import com.talbetia.enterprise.server.repository.ReadWriteTrashBinView;
import com.talbetia.enterprise.server.repository.RepositoryCacheTrashItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.Billboard;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.trash.AllTrash;
import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashItem;
import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashList;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.rest.impl.v4.repository.RepositoryTreeTranslator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

/**
 * REST implementation of the {@link AllTrash} interface.
 */
public class AllTrashImpl extends AbstractRESTService implements AllTrash {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getContent() throws IOException {
        final List<TrashItem> content = new ArrayList<>();
        RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);
        // The view is closed when the block ends, whether it returns or throws.
        try (ReadOnlyTrashBinView view = m_repositoryManager.getTrashManager().openReadView()) {
            // list children
            List<RepositoryCacheTrashItem> trashContent = view.getContent();
            for (RepositoryCacheTrashItem cacheItem : trashContent) {
                // Items the user cannot read are left out without error, so the list can be
                // shorter than the bin.
                if (m_userRightsManager.getUserPermission(cacheItem.getPermissions()).can(Permission.Right.READ)) {
                    RepositoryItem translatedItem = translator.translateItem(cacheItem, false).build();
                    // Relies on the translator building a TrashItem for trash cache items; any
                    // other type would fail this cast.
                    content.add((TrashItem)translatedItem);
                }
            }
            // Logs both counts, for example "3 items of 5 total bin items" when two items were
            // hidden by permissions.
            m_logger.info("Sent recycle bin content for user " + m_userRightsManager.getUsername() + " ("
                + content.size() + " items of " + trashContent.size() + " total bin items");

            // The delete control points at the same request URI as self; the up control points at
            // the Billboard resource.
            TrashList response = TrashList.builder().addTrashItems(content)
                    .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
                    .addControl(Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build())
                    .addControl(Control.builder(KnimeRelations.DELETE, m_uriInfo.getRequestUri()).method("DELETE")
                        .title("Empty recycle bin").build())
                    .addControl(Control.builder(Relation.UP, m_uriInfo.getBaseUriBuilder().path(Billboard.class).build())
                        .build())
                    .build();
            return addProfileLink(Response.ok().entity(response)).build();
        } catch (IOException e) {
            m_logger.log(Level.SEVERE,
                "Failed to read the content of the recycle bin for user " + m_userRightsManager.getUsername()
                    + " : " + e.getMessage(),
                e);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response deleteAllPermanently() throws IOException {
        m_logger.info("All items in the recycle bin being deleted permanently by user "
            + m_userRightsManager.getUsername());
        try (ReadWriteTrashBinView view = m_repositoryManager.getTrashManager().openWriteView()) {
            // delete all from trash
            List<RepositoryCacheTrashItem> trashContent = view.getContent();
            for (RepositoryCacheTrashItem trashItem : trashContent) {
                WorkflowPermission trashPerms = trashItem.getPermissions();
                // Both rights are required; the permission is looked up once for each check.
                if (m_userRightsManager.getUserPermission(trashPerms).can(Permission.Right.READ)
                    && m_userRightsManager.getUserPermission(trashPerms).can(Permission.Right.WRITE)) {
                    // if and only if (1) read access to trash item and
                    // (2) write access to trash item
                    view.deletePermanently(trashItem.getId());
                } else {
                    // Skipped items are only logged at FINE, and the request still ends with 204
                    // No Content even if some items remain.
                    m_logger.log(Level.FINE, "Failed to permanently delete item from the recycle bin for user "
                        + m_userRightsManager.getUsername() + " - Insufficient rights on the item (" + trashItem.getId()
                        + ", " + trashItem.getPath() + ")");
                }
            }
            return addProfileLink(Response.noContent()).build();
        } catch (IOException e) {
            // Only an IOException is logged here; it is rethrown after logging, so the caller
            // still sees the failure.
            m_logger.log(Level.SEVERE,
                "Failed to permanently delete item from the recycle bin for user " + m_userRightsManager.getUsername()
                    + " :" + e.getMessage(),
                e);
            throw e;
        }
    }
}
