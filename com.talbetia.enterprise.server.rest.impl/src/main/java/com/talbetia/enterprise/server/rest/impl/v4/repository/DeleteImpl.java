/*
 * Deletes a repository item on behalf of a parent REST service, whose constructor argument is
 * passed up to the base class. Inside one write view it looks up the item, evaluates request
 * preconditions, checks permissions, and only then removes it, answering 204 No Content.
 * Permission checking requires write rights on the parent and, recursively, on the item and on
 * each descendant that is not a snapshot item. The first failure is logged and thrown as a
 * PermissionException before anything is removed.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Implementation of the delete functionality using the REST DELETE verb.
 *
 */
class DeleteImpl extends AbstractRESTService
{
    DeleteImpl(final AbstractRESTService parent)
    {
        super(parent);
    }

    Response deleteRepositoryItem(final String path, final boolean deletePermanently)
        throws NoSuchElementException, PermissionException, IOException
    {
        // The write view stays open for the whole lookup, check and remove sequence, and
        // try-with-resources closes it on every exit, including the early return and thrown
        // exceptions.
        try (ReadWriteRepositoryView view = m_repositoryManager.openWriteView())
        {
            RepositoryCacheItem item = view.find(path);
            if (item == null)
            {
                throw new NoSuchElementException("'" + path + "' does not exist");
            }

            // A non-null builder from checkPrecondition ends the request with that response before
            // any permission check or removal takes place.
            Response.ResponseBuilder responseBuilder = checkPrecondition(item);
            if (responseBuilder != null)
            {
                return responseBuilder.build();
            }

            checkPermissionsForDelete(item);

            // This point is reached only after every permission check has passed; the delete mode
            // and the acting username are handed to the view.
            view.removeItem(item, deletePermanently, m_userRightsManager.getUsername());

            // creating a response to send to the client
            return Response.noContent().build();
        }
    }

    private void checkPermissionsForDelete(final RepositoryCacheItem item) throws PermissionException
    {
        // determine user's permissions - must have write permissions to the
        // parent so that you can delete its children.
        RepositoryCacheItem parent = item.getParent();
        // Deleting a child needs write rights on its parent, so deleting /a/b checks /a here
        // before b itself is examined.
        if (!m_userRightsManager.getUserPermission(parent, true).can(Permission.Right.WRITE))
        {
            String logMessage = "User " + m_userRightsManager.getUsername() + " cannot delete '" + item.getFullPath()
                + "' because of missing write permissions on parent.";
            Logger.getLogger(getClass().getName()).info(logMessage);
            throw new PermissionException("No write permissions on parent item '" + parent.getFullPath() + "'.");
        }

        // in order to delete an item, the user also needs write permissions
        // on all its children
        checkPermissionsForDeleteRec(item);
    }

    /**
     * The walk is depth-first and checks an item before its children; the first item without write
     * rights aborts the walk with an exception.
     */
    private void checkPermissionsForDeleteRec(final RepositoryCacheItem item) throws PermissionException
    {
        if (!m_userRightsManager.getUserPermission(item, false).can(Permission.Right.WRITE))
        {
            String logMessage = "User " + m_userRightsManager.getUsername()
                + " does not have permission to delete the server item '" + item.getFullPath() + "' (owned by: '"
                + item.getPermissions().getOwnerName() + "').";
            Logger.getLogger(getClass().getName()).info(logMessage);
            throw new PermissionException("No permissions to delete the item '" + item.getFullPath() + "' (owned by: '"
                + item.getPermissions().getOwnerName() + "').");
        }
        for (RepositoryCacheItem child : item.getChildren())
        {
            // Snapshot children are not checked, so a snapshot the user cannot write does not
            // block deleting its parent.
            if (child instanceof RepositoryCacheSnapshotItem == false)
            {
                checkPermissionsForDeleteRec(child);
            }
        }
    }

}
