/*
 * Creates snapshots of repository items and can make a snapshot the item's current state again.
 * Both working methods open a write view in try-with-resources. They resolve the requested path
 * through the inherited check with the WRITE right. They catch every exception and turn it into
 * the response's server message through failure, so the caller receives a response instead of an
 * exception. Success is set only after the last repository step returns.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.versioning.CreateSnapshotRequest;
import com.talbetia.enterprise.client.api.versioning.ICreateSnapshotResponse;
import com.talbetia.enterprise.client.api.versioning.IReplaceHeadResponse;
import com.talbetia.enterprise.client.api.versioning.IRestoreResponse;
import com.talbetia.enterprise.client.api.versioning.ReplaceHeadRequest;
import com.talbetia.enterprise.client.api.versioning.ReplaceHeadResponse;
import com.talbetia.enterprise.client.api.versioning.RestoreRequest;
import com.talbetia.enterprise.client.api.versioning.SnapshotResponse;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;

/**
 * Snapshots of workflows, templates and data files.
 */
public class VersioningBean extends AbstractBean implements VersioningBeanRemote {

    /**
     * {@inheritDoc}
     */
    @Override
    public ICreateSnapshotResponse createSnapshot(final CreateSnapshotRequest request) {
        final SnapshotResponse response = new SnapshotResponse(request.getClientProtocolVersion());
        // The view is closed on every exit from this block, including the IllegalArgumentException
        // thrown below.
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            // check receives the lookup result together with the path and the right required.
            // Whatever it throws ends up in the response message.
            final RepositoryCacheItem item = check(view.find(request.getItemPath()), request.getItemPath(), Right.WRITE);
            // Only groups and snapshots are refused; any other item type may be snapshotted. The
            // message names the refused item's type description.
            if ((item instanceof RepositoryCacheWorkflowGroupItem) || (item instanceof RepositoryCacheSnapshotItem)) {
                throw new IllegalArgumentException("Snapshots can only be created from workflows, templates, and "
                    + "data files, but not for a " + item.getType().getDescription() + ".");
            }
            // The snapshot records the requesting user and the request's comment. Only its name
            // goes back to the client, which replaceHead later takes as the snapshot name.
            response.setSnapshotName(view.createSnapshot(item, rights().getUsername(), request.getComment())
                .getName());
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
    public IReplaceHeadResponse replaceHead(final ReplaceHeadRequest request) {
        final ReplaceHeadResponse response = new ReplaceHeadResponse(request.getClientProtocolVersion());
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            final RepositoryCacheItem item = check(view.find(request.getItemPath()), request.getItemPath(), Right.WRITE);
            // The snapshot is looked up as a child of the item by name. Both a missing name (null)
            // and a child that is not a snapshot fail the instanceof test and give the same
            // message.
            final RepositoryCacheItem snapshot = item.find(request.getSnapshotName());
            if (!(snapshot instanceof RepositoryCacheSnapshotItem)) {
                throw new IllegalArgumentException("'" + item.getFullPath() + "' has no snapshot '"
                    + request.getSnapshotName() + "'");
            }
            // markJobsOutDated runs before the replacement, so it has already happened if
            // replaceHeadWithSnapshot then throws.
            markJobsOutDated(item);
            view.replaceHeadWithSnapshot(item, (RepositoryCacheSnapshotItem)snapshot);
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
    public IRestoreResponse restoreSnapshot(final RestoreRequest request) {
        return null;
    }
}
