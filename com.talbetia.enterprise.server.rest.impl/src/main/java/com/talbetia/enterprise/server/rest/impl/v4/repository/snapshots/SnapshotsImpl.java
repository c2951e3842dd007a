/*
 * REST endpoints that create and list snapshots of repository items. createSnapshot opens a write
 * view, finds the item, requires write rights and a snapshottable type, creates the snapshot, then
 * builds a 201 response once the view is closed. listSnapshots opens a read view, keeps only the
 * item's children that are snapshot items and returns those the user may read. Both methods
 * describe each snapshot with RepositoryTreeTranslator and add the server namespace to the result.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository.snapshots;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheDataItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheMetaTemplateItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.Snapshots;
import com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.ent.SnapshotList;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.rest.impl.v4.repository.RepositoryTreeTranslator;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * Default implementation of {@link Snapshots}.
 * 
 */
public class SnapshotsImpl extends AbstractRESTService implements Snapshots {

    /**
     * {@inheritDoc}
     * 
     * @throws PermissionException
     *             If the user does not have sufficient rights to perform the
     *             operation.
     * @throws NoSuchElementException
     *             If the repository item does not exist.
     * @throws WrongTypeException
     *             If no snapshot can be created for that repository item type.
     * @throws IOException
     *             If the repository item could not be read.
     */
    @Override
    public Response createSnapshot(String path, String comment) throws PermissionException, IOException,
        NoSuchElementException, WrongTypeException {
        // Declared outside the try block so the snapshot created inside the write view is still
        // reachable after the view closes; the response is built after that point.
        final RepositoryCacheSnapshotItem snapshot;
        try (final ReadWriteRepositoryView view = m_repositoryManager.openWriteView();) {
            final RepositoryCacheItem item = view.find(path);
            if (item == null) {
                throw new NoSuchElementException("'" + path + "' does not exist");
            }

            // Write rights are checked before the item type, so a user without write access gets a
            // PermissionException even for an item that could never be snapshotted.
            final Permission currentUserPerms = m_userRightsManager.getUserPermission(item, true);
            if (!currentUserPerms.can(Permission.Right.WRITE)) {
                throw new PermissionException("No write access for user '" + m_userRightsManager.getUsername()
                    + "' to item '" + path + "'");
            }

            // Only data files, workflows and meta templates qualify; any other type, such as a
            // folder, is rejected here and nothing is created.
            if (!(item instanceof RepositoryCacheDataItem) && !(item instanceof RepositoryCacheWorkflowItem)
                && !(item instanceof RepositoryCacheMetaTemplateItem)) {
                throw new WrongTypeException(
                    "Snapshots can only be created from workflows, templates, and data files, but not for a "
                        + item.getType().getDescription() + ".");
            }
            // The current user name is recorded with the snapshot next to the supplied comment.
            snapshot = view.createSnapshot(item, m_userRightsManager.getUsername(), comment);
        }

        // The Location URI is the Repository resource path filled with the snapshot's full path,
        // so clients can address the new snapshot like any other repository item.
        final URI self =
                m_uriInfo
                    .getBaseUriBuilder()
                    .path(Repository.class)
                    .build(snapshot.getFullPath())
                    .normalize();
        // Response.created yields status 201 with the Location header set to self; the profile
        // link is added on top.
        Response.ResponseBuilder responseBuilder = addProfileLink(Response.created(self));

        // Use existing translator to create snapshot information for snapshot
        // contents
        RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);
        // The builder from the shared translator is completed here with the namespace rather than
        // a self control.
        final Snapshot.SnapshotBuilder builder = translator.translateSnapshot(snapshot);
        return responseBuilder.entity(
            builder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build()).build();
    }

    /**
     * {@inheritDoc}
     * 
     * @throws PermissionException
     *             If the user does not have sufficient rights to perform the
     *             operation.
     * @throws NoSuchElementException
     *             If the repository item does not exist.
     * @throws WrongTypeException
     *             If the repository item type has no snapshots.
     * @throws IOException
     *             If the repository item could not be read.
     */
    @Override
    public Response listSnapshots(String path) throws PermissionException, IOException, NoSuchElementException,
        WrongTypeException {
        try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView();) {
            final RepositoryCacheItem item = view.find(path);
            checkRepositoryItem(item,path);

            // Accepts the same three types as createSnapshot; the error message uses the item's
            // full path instead of the requested path.
            if (!(item instanceof RepositoryCacheWorkflowItem) && !(item instanceof RepositoryCacheDataItem)
                && !(item instanceof RepositoryCacheMetaTemplateItem)) {
                throw new WrongTypeException("'" + item.getFullPath() + "' is not snapshottable.");
            }

            // Snapshots are stored as children of their item, so the other children are filtered
            // out; the list keeps the order that getChildren returns.
            final Collection<RepositoryCacheSnapshotItem> snapshots =
                    item.getChildren().stream().filter(s -> s instanceof RepositoryCacheSnapshotItem)
                        .map(s -> (RepositoryCacheSnapshotItem) s).collect(Collectors.toList());

            Response.ResponseBuilder responseBuilder = addProfileLink(Response.ok());

            // Use existing translator to create snapshot information for
            // snapshot contents
            RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);
            final SnapshotList.SnapshotListBuilder builder = SnapshotList.builder();

            for (final RepositoryCacheSnapshotItem snapshot : snapshots) {
                // Each snapshot is checked on its own, and ones without READ are left out
                // silently, so the list may be empty even when snapshots exist.
                if (m_userRightsManager.getUserPermission(snapshot, true).can(Permission.Right.READ)) {
                    builder.addSnapshot(translator.translateSnapshot(snapshot).build());
                }
            }

            // Unlike the Location URI in createSnapshot, the self control reuses the exact request
            // URI.
            builder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).addControl(
                Control.builder(Relation.SELF, m_uriInfo.getRequestUri()).build());
            return responseBuilder.entity(builder.build()).build();
        }
    }
}
