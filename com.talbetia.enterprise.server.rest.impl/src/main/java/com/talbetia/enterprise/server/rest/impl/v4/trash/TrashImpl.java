/*
 * REST endpoint for one recycle bin item, found by UUID, to delete it permanently or to return it
 * in hypermedia form. deletePermanently opens a write view and requires both READ and WRITE on the
 * item. getTrashItemAsMason opens a read view, requires READ, and translates the item to the depth
 * the caller asks for. An unknown id raises NoSuchElementException, and a missing right raises
 * PermissionException.
 */
package com.talbetia.enterprise.server.rest.impl.v4.trash;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.repository.ReadOnlyTrashBinView;
import com.talbetia.enterprise.server.repository.ReadWriteTrashBinView;
import com.talbetia.enterprise.server.repository.RepositoryCacheTrashItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.trash.Trash;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.rest.impl.v4.repository.RepositoryTreeTranslator;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

/**
 * REST Implementation of the {@link Trash} endpoint.
 */
public class TrashImpl extends AbstractRESTService implements Trash {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response deletePermanently(final UUID uuid) throws IOException, PermissionException {
        try (ReadWriteTrashBinView view = m_repositoryManager.getTrashManager().openWriteView()) {
            // An unknown id raises NoSuchElementException, which is not an IOException and so is
            // not logged by the catch below.
            RepositoryCacheTrashItem trashItem = view.getItem(uuid).orElseThrow(() -> new NoSuchElementException("No recycle bin item with id " + uuid + " exists"));
            WorkflowPermission itemPerm = trashItem.getPermissions();

            // Missing either right rejects the request before anything is deleted; the refusal is
            // logged at INFO and then thrown.
            if (!m_userRightsManager.getUserPermission(itemPerm).can(Permission.Right.READ)
                || !m_userRightsManager.getUserPermission(itemPerm).can(Permission.Right.WRITE)) {
            	final String errorMsg = "User " + m_userRightsManager.getUsername()
                + " does not have permission to permanently delete the recycle bin item '" + trashItem.getName() + "' (" + uuid + ").";
                m_logger.info(errorMsg);
                throw new PermissionException(errorMsg);
            }

            view.deletePermanently(uuid);
            // A successful delete answers 204 No Content with the profile link added.
            return addProfileLink(Response.noContent()).build();
        } catch (IOException e) {
            // Only an IOException is logged here; PermissionException and NoSuchElementException
            // pass through this catch unlogged.
            m_logger.log(Level.SEVERE,
                "Failed to permanently delete item from the recycle bin for user " + m_userRightsManager.getUsername()
                    + " :" + e.getMessage(),
                e);
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getTrashItemAsMason(final UUID uuid, final boolean deep) throws IOException, PermissionException {
        try (ReadOnlyTrashBinView view = m_repositoryManager.getTrashManager().openReadView()) {
            RepositoryCacheTrashItem trashItem = view.getItem(uuid).orElseThrow(() -> new NoSuchElementException("No recycle bin item with id " + uuid + " exists"));
            // Only READ is needed to view an item, unlike deleting it.
            if (!m_userRightsManager.getUserPermission(trashItem.getPermissions()).can(Permission.Right.READ)) {
                throw new PermissionException("User '" + m_userRightsManager.getUsername() + "' does not have read permissions "
                        + "on recycle bin item " + uuid);
            }
            RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);
            // The deep flag is passed straight to the translator, and the server namespace is
            // added to the top-level item before it is built.
            RepositoryItem translatedItem = translator.translateItem(trashItem, deep)
                    .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();
            return addProfileLink(Response.ok().entity(translatedItem)).build();
        } catch (IOException e) {
            // Logged at SEVERE and rethrown, so the caller still receives the IOException.
            m_logger.log(Level.SEVERE,
                "Failed to read the content of the recycle bin for user " + m_userRightsManager.getUsername() + " : "
                    + e.getMessage(),
                    e);
            throw e;
        }
    }
}
