package com.talbetia.enterprise.server.rest.impl.v4.repository.data;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadOnlyTrashBinView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheTrashItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem.RepositoryItemBuilder;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.rest.impl.v4.repository.RepositoryTreeTranslator;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.PathUtils;

/**
 * Implementations of REST endpoint methods related to uploading data to the repository.
 */
class UploadImpl extends AbstractRESTService {

    /**
     * Constructor for the actual implementations of REST endpoint methods.
     *
     * @param parent data extracted from the current REST request
     */
    UploadImpl(final AbstractRESTService parent) {
        super(parent);
    }

    /**
     * Stores an upload in the repository.
     *
     * @param path the path to save the upload under
     * @param contentType the content type of the upload
     * @return {@link Response} indicating success
     * @throws IOException
     * @throws IllegalRequestException
     * @throws PermissionException
     */
    Response upload(final String path, final String contentType)
        throws IOException, IllegalRequestException, PermissionException {
        // The temporary directory is created under the server's configured temp root, one per
        // upload.
        Path tempDir =
            PathUtils.createTempDir("Upload from " + m_userRightsManager.getUsername(), m_serverConfig.getTempRoot());
        try {
            // The request body is extracted before the write view is opened, so reading the upload
            // never happens while the write view is held.
            final Path unpackedItem = extractUpload(path, tempDir, contentType);
            try (ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {
                return insertIntoRepository(path, unpackedItem, view).build();
            } catch (final InvalidNameException e) {
                // Invalid item names from the request become an illegal request, not a server
                // error.
                throw new IllegalRequestException(e.getMessage(), e);
            }
        } finally {
            // The unpacked item lives inside tempDir, so the directory may only be removed after
            // the write view has consumed it. This finally block also runs when extraction or
            // insertion fails.
            PathUtils.deleteDirectoryIfExists(tempDir);
        }
    }

    /**
     * Saves a job as a workflow in the repository.
     *
     * @param path path of the to-be-created/overwritten workflow/group.
     * @param jobId {@link UUID} of the job to save
     * @param timeout maximum time to wait for the save to complete
     * @return {@link Response} indicating success
     * @throws PermissionException
     * @throws IOException
     * @throws ExecutorException
     * @throws WrongTypeException
     * @throws InvalidNameException
     * @throws TimeoutException if the timeout is reached
     */

    Response saveJobAsWorkflow(final String path, final UUID jobId, final Duration timeout)
        throws PermissionException, IOException, ExecutorException, WrongTypeException, InvalidNameException,
        TimeoutException {

        // Existence is looked up in its own read view, closed before the save starts. It only
        // decides between 201 Created and 200 OK.
        boolean exists;
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            final RepositoryCacheItem destition = view.find(path);
            exists = destition != null;
        }
        // The saved workflow's full path feeds both the Location header and the returned entity.
        final RepositoryCacheWorkflowItem workflow = m_jobManager.saveAs(jobId, path, timeout);

        ResponseBuilder rb;
        if (!exists) {
            // The Location header points at the saved workflow's full path within the repository
            // resource.
            URI self = m_uriInfo.getBaseUriBuilder().path(Repository.class).build(workflow.getFullPath());
            rb = Response.created(self);
        } else {
            rb = Response.ok();
        }
        addProfileLink(rb);
        addConditionalHeaders(workflow, rb);

        RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);

        RepositoryItemBuilder<?, ?> itemBuilder = translator.translateItem(workflow, false);
        RepositoryItem translatedItem = itemBuilder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();

        return rb.entity(translatedItem).build();
    }

    /**
     * Restores an item from the recycle bin.
     *
     * @param path the path that the restored trash item shall have after restoration
     * @param uuid the id of the trash item to restore
     * @return {@link Response} indicating success
     * @throws IOException
     * @throws PermissionException
     * @throws IllegalRequestException
     */
    Response restoreTrashItem(final String path, final UUID uuid)
        throws IOException, PermissionException, IllegalRequestException {
        // The `isEmpty` check also rejects null. This happens before any view is opened or
        // anything is logged.
        if (StringUtils.isEmpty(path)) {
            throw new IllegalArgumentException("The destination path for the restored item must not be empty");
        }

        m_logger.log(Level.INFO,
            "Restoration request of '" + uuid + "' to '" + path + "' by " + m_userRightsManager.getUsername());

        // READ on the permissions stored with the trash item is enough to restore it. This view is
        // closed before the write view is opened.
        try (final ReadOnlyTrashBinView view = m_repositoryManager.getTrashManager().openReadView()) {
            final RepositoryCacheTrashItem trashItem = view.getItem(uuid)
                .orElseThrow(() -> new NoSuchElementException("No recycle bin item with id " + uuid + " exists"));

            final WorkflowPermission itemPerm = trashItem.getPermissions();

            if (!m_userRightsManager.getUserPermission(itemPerm).can(Permission.Right.READ)) {
                final String errorMsg = "User " + m_userRightsManager.getUsername()
                    + " does not have permission to restore the recycle bin item '" + trashItem.getName() + "' (" + uuid
                    + ").";
                m_logger.info(errorMsg);
                throw new PermissionException(errorMsg);
            }
        }

        // Also works if groupPath is empty
        String groupPath = Util.getParentPath(path);
        // A top-level path has no parent path, so null becomes the empty path, which is looked up
        // like any other group.
        groupPath = (groupPath == null) ? "" : groupPath;

        try (final ReadWriteRepositoryView writeView = m_repositoryManager.openWriteView()) {
            final RepositoryCacheItem destinationGroup = writeView.find(groupPath);
            if (destinationGroup == null) {
                final String errorMsg = "Requested destination group '" + groupPath + "' does not exist";
                m_logger.info(errorMsg);
                throw new NoSuchElementException(errorMsg);
            } else if (!(destinationGroup instanceof RepositoryCacheWorkflowGroupItem)) {

                final String errorMsg =
                    "Attempt to restore trash item into a " + destinationGroup.getType().getDescription()
                        + " instead of a workflow group (" + destinationGroup.getFullPath() + ") for user "
                        + m_userRightsManager.getUsername();
                m_logger.info(errorMsg);
                throw new IllegalRequestException(errorMsg);
            } else if (!m_userRightsManager.getUserPermission(destinationGroup, true).can(Permission.Right.WRITE)) {

                final String errorMsg = "User " + m_userRightsManager.getUsername()
                    + " does not have permission to restore into '" + groupPath + "'";
                m_logger.info(errorMsg);
                throw new PermissionException(errorMsg);
            }

            // An existing workflow group at the destination is never overwritten. Any other
            // existing item needs WRITE, checked with the same flag as the group check.
            RepositoryCacheItem existing = writeView.find(path);
            if (existing != null) {
                if (existing instanceof RepositoryCacheWorkflowGroupItem) {
                    final String errorMsg = "Failed to restore workflow group '" + existing.getFullPath()
                        + "' because it already exists";
                    m_logger.info(errorMsg);
                    throw new IllegalRequestException(errorMsg);
                }
                if (!m_userRightsManager.getUserPermission(existing, true).can(Permission.Right.WRITE)) {
                    final String errorMsg = "User " + m_userRightsManager.getUsername()
                        + " does not have permission to overwrite existing item '" + existing.getFullPath() + "'";
                    m_logger.info(errorMsg);
                    throw new PermissionException(errorMsg);
                }
            }

            // The cast holds because every non-group destination threw above. The new name is the
            // last segment of path.
            writeView.restoreFromTrash(uuid, (RepositoryCacheWorkflowGroupItem)destinationGroup,
                Util.getLastPathPart(path));
            // Jobs are marked outdated only when the replaced item was a workflow, and only after
            // the restore succeeded.
            if (existing instanceof RepositoryCacheWorkflowItem) {
                m_jobManager.markJobsOutDated(existing);
            }
        } catch (final InvalidNameException ex) {
            m_logger.info(ex.getMessage());
            // Invalid names are logged and reported as an illegal request.
            throw new IllegalRequestException(ex.getMessage(), ex);
        }
        return addProfileLink(Response.ok()).build();
    }

    /**
     * Restores a snapshot to the given path.
     *
     * @param path the path that the restored snapshot shall have
     * @param snapshotPath the path of the snapshot that will be restored
     * @return {@link Response} indicating success
     * @throws NoSuchElementException
     * @throws WrongTypeException
     * @throws PermissionException
     * @throws IOException
     * @throws IllegalRequestException
     */

    Response restoreSnapshot(final String path, final String snapshotPath)
        throws WrongTypeException, PermissionException, NoSuchElementException, IOException, IllegalRequestException {

        try (ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {
            final RepositoryCacheItem snapshot = view.find(snapshotPath);
            if (snapshot == null) {
                final String errorMsg = "'" + snapshotPath + "' does not exist";
                m_logger.info(errorMsg);
                throw new NoSuchElementException(errorMsg);
            }

            // Read access is checked before the type, so a user without READ gets a
            // PermissionException. The item's type description only appears in the
            // WrongTypeException message.
            if (!m_userRightsManager.getUserPermission(snapshot, true).can(Right.READ)) {
                final String errorMsg =
                    "No read access for user '" + m_userRightsManager.getUsername() + "' to snapshot '" + snapshotPath
                        + "'";
                m_logger.info(errorMsg);
                throw new PermissionException(errorMsg);
            }
            if (!(snapshot instanceof RepositoryCacheSnapshotItem)) {
                final String errorMsg =
                    "Attempted to restore a '" + snapshot.getType().getDescription() + "' instead of a snapshot.";
                m_logger.info(errorMsg);
                throw new WrongTypeException(errorMsg);
            }

            // Also works if groupPath is empty
            String groupPath = Util.getParentPath(path);
            // As in restoreTrashItem, a null parent path is looked up as the empty path.
            groupPath = (groupPath == null) ? "" : groupPath;
            final RepositoryCacheItem destinationGroup = view.find(groupPath);
            if (destinationGroup == null) {
                final String errorMsg = "Destination group '" + groupPath + "' does not exist";
                m_logger.info(errorMsg);
                throw new NoSuchElementException(errorMsg);
            }
            if (!(destinationGroup instanceof RepositoryCacheWorkflowGroupItem)) {
                final String errorMsg = "Destination '" + groupPath + "' is not a workflow group but a "
                    + destinationGroup.getType().getDescription() + ".";
                m_logger.info(errorMsg);
                throw new WrongTypeException(errorMsg);
            }
            if (!m_userRightsManager.getUserPermission(destinationGroup, true).can(Right.WRITE)) {
                final String errorMsg = "No write access for user '" + m_userRightsManager.getUsername() + "' to group '"
                    + destinationGroup.getFullPath() + "'.";
                m_logger.info(errorMsg);
                throw new PermissionException(errorMsg);
            }

            RepositoryCacheItem existing = view.find(path);
            if (existing != null) {
                // An existing item at the destination may only be replaced by an item of the same
                // type as the item the snapshot belongs to.
                if (!existing.getType().equals(snapshot.getParent().getType())) {
                    final String errorMsg = "You cannot overwrite " + existing.getType().getDescription() + " '"
                        + existing.getFullPath() + "' with a " + snapshot.getParent().getType().getDescription() + ".";
                    m_logger.info(errorMsg);
                    throw new WrongTypeException(errorMsg);
                }
                if (!m_userRightsManager.getUserPermission(existing, true).can(Right.WRITE)) {
                    final String errorMsg = "No write access for user '" + m_userRightsManager.getUsername() + "' to '"
                        + existing.getFullPath() + "' in order to overwrite it with a snapshot.";
                    m_logger.info(errorMsg);
                    throw new PermissionException(errorMsg);
                }
            }

            RepositoryCacheItem restoredSnapshot;

            // A snapshot restored to any path other than its own parent's creates a new item.
            // Restoring onto the parent's own path replaces its head in place. Only the in-place
            // branch marks the parent's jobs as outdated.
            if (existing == null || !snapshot.getParent().getFullPath().equals(existing.getFullPath())) {
                restoredSnapshot = view.restoreSnapshot((RepositoryCacheSnapshotItem)snapshot,
                    (RepositoryCacheWorkflowGroupItem)destinationGroup, Util.getLastPathPart(path));
            } else {
                // Here the snapshot's parent is also the item being replaced, and WRITE on it is
                // required before any job is marked.
                if (!m_userRightsManager.getUserPermission(snapshot.getParent(), true).can(Right.WRITE)) {
                    throw new PermissionException("No write access for user '" + m_userRightsManager.getUsername()
                        + "' to item '" + snapshot.getParent().getFullPath() + "'");
                }

                // Jobs are marked outdated before the head is replaced, so they refer to the old
                // head.
                int outdatedJobs = m_jobManager.markJobsOutDated(snapshot.getParent());
                if (outdatedJobs > 0) {
                    m_logger.log(Level.INFO, "Replacing '" + snapshot.getParent().getFullPath() + "' with snapshot '"
                        + snapshot.getName() + "' by user " + m_userRightsManager.getUsername() + " leaves "
                        + outdatedJobs + " outdated jobs");
                }

                restoredSnapshot =
                    view.replaceHeadWithSnapshot(existing, (RepositoryCacheSnapshotItem)snapshot);
            }

                // The answer is always 201 Created, even when an existing item or the snapshot's
                // own parent was replaced.
                URI self = m_uriInfo.getBaseUriBuilder().path(Repository.class)
                    .build(restoredSnapshot.getFullPath()).normalize();
                ResponseBuilder rb = addProfileLink(Response.created(self));
                addConditionalHeaders(restoredSnapshot, rb);

                RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);

                RepositoryItemBuilder<?, ?> itemBuilder = translator.translateItem(restoredSnapshot, false);
                RepositoryItem translatedItem = itemBuilder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();

                return rb.entity(translatedItem).build();
        } catch (InvalidNameException ex) {
            // Invalid names are reported as an illegal request.
            throw new IllegalRequestException(ex.getMessage(), ex);
        }
    }

    /**
     * Moves or copies an item within the repository.
     *
     * @param path the REST path where to put the moved item
     * @param originRepoPath the REST path of the origin
     * @param move whether to move (true) or copy (false)
     * @param keepHistory whether the snapshots of an overwritten workflow or data file are kept
     * @return {@link Response} indicating success
     * @throws IOException
     * @throws PermissionException
     * @throws IllegalRequestException
     * @throws WrongTypeException
     */
    Response moveOrCopyItem(final String path, final String originRepoPath, final boolean move,
        final boolean keepHistory)
        throws WrongTypeException, IOException, IllegalRequestException, PermissionException {

        try (ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {

            final RepositoryCacheItem existing = view.find(path);

            // Conditional request headers are checked against the target item if it exists.
            // Otherwise they are checked against the whole repository tree, whose last update time
            // becomes a hex entity tag; for example, a last update of 255 gives the tag "ff".
            if (existing != null) {
                final ResponseBuilder responseBuilder = checkPrecondition(existing);
                if (responseBuilder != null) {
                    return responseBuilder.entity(existing.getType().getDescription() + " has been modified by someone else.").build();
                }
            } else { // path does not exist, check etag of the repository!
                // The tree-update time in hex is the entity tag for "nothing exists at this path
                // yet".
                final EntityTag eTag = new EntityTag(Long.toHexString(view.getLastTreeUpdate()));
                final ResponseBuilder rb = m_restRequest.evaluatePreconditions(eTag);
                if (rb != null) {
                    return rb.entity("Workflow repository has been modified by someone else").build();
                }
            }

            final RepositoryCacheItem source = view.find(originRepoPath);
            if (source == null) {
                final String errorMsg = "'" + originRepoPath + "' does not exist.";
                m_logger.info(errorMsg);
                throw new NoSuchElementException(errorMsg);
            }

            RepositoryCacheItem newItem;

            // Moving or copying an item onto itself changes nothing. It skips every permission and
            // type check and answers 200 with the unchanged item.
            if (source.equals(existing)) {
                newItem = source;
            } else {
                String parentPath = Util.getParentPath(path);
                parentPath = (parentPath == null) ? "" : parentPath;
                final String newName = Util.getLastPathPart(path);

                // When the target path is already taken, the existing item's real parent is used
                // instead of looking up parentPath.
                RepositoryCacheItem target = (existing != null) ? existing.getParent() : view.find(parentPath);
                if (target == null) {
                    final String errorMsg = "Target workflow group '" + parentPath + "' does not exist.";
                    m_logger.info(errorMsg);
                    throw new NoSuchElementException(errorMsg);
                } else if (!(target instanceof RepositoryCacheWorkflowGroupItem)) {
                    final String errorMsg = "Destination '" + parentPath + "' is not a workflow group but a "
                        + target.getType().getDescription() + ".";
                    m_logger.info(errorMsg);
                    throw new WrongTypeException(errorMsg);
                } else if (target.isDescendantOf(source) || target == source) {
                    // This throws `IllegalArgumentException`, not `IllegalRequestException`,
                    // unlike the other checks in this method.
                    throw new IllegalArgumentException("Cannot move an item into one of its descendants.");
                }
                checkPermissionsForCopyMove(source, target, newName, move);

                if (move) {
                    // Jobs of every workflow below the source are marked outdated before it moves.
                    markJobsOutdated(view, source, "Move");
                    view.moveIntoWithOverwrite(source, (RepositoryCacheWorkflowGroupItem)target, newName, keepHistory);
                    newItem = source;
                } else {
                    // For a copy, jobs are marked outdated only when the item being overwritten is
                    // a single workflow. Groups are never overwritten; the copy/move permission
                    // check rejects them.
                    if (existing instanceof RepositoryCacheWorkflowItem) {
                        int outdatedJobs = m_jobManager.markJobsOutDated(existing);
                        if (outdatedJobs > 0) {
                            Logger.getLogger(getClass().getName()).info("Overwriting '" + existing.getFullPath()
                                + "' by user " + m_userRightsManager.getUsername() + " leaves " + outdatedJobs
                                + " outdated jobs");
                        }
                    }
                    // The copy is attributed to the current user.
                    newItem = view.copyInto(source, (RepositoryCacheWorkflowGroupItem)target, newName,
                        m_userRightsManager.getUsername(), keepHistory ? existing : null);
                }
            }

            ResponseBuilder rb;
            // Only a previously free path gives 201 with a Location header; overwrites and no-op
            // moves give 200.
            if (existing == null) {
                URI self =
                    m_uriInfo.getBaseUriBuilder().path(Repository.class).build(newItem.getFullPath()).normalize();
                rb = Response.created(self);
            } else {
                rb = Response.ok();
            }
            addProfileLink(rb);
            addConditionalHeaders(newItem, rb);

            RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);

            RepositoryItemBuilder<?, ?> itemBuilder = translator.translateItem(newItem, false);
            RepositoryItem translatedItem = itemBuilder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();

            return rb.entity(translatedItem).build();

        } catch (InvalidNameException ex) {
            // Invalid target names are reported as an illegal request.
            throw new IllegalRequestException(ex.getMessage(), ex);
        }
    }

    /**
     * Uploads the content to the specified path in the repository.
     *
     * @param path the repository path for the upload
     * @param unpackedItem the file path of the unpacked upload
     * @param view a read-write view on the current repository
     * @return success {@link ResponseBuilder}
     * @throws PermissionException
     * @throws IOException
     * @throws InvalidNameException
     * @throws IllegalRequestException
     */
    private ResponseBuilder insertIntoRepository(final String path, final Path unpackedItem,
        final ReadWriteRepositoryView view)
        throws PermissionException, IOException, InvalidNameException, IllegalRequestException {

        final RepositoryCacheItem existing = view.find(path);

        WorkflowPermission permissions;
        RepositoryCacheItem parent;

        // enforce etag constraints
        //  * if item does not exist, against the repository's last tree update
        //  * if item does exist, against the existing item
        if(existing == null) {
            // This is the same repository-wide hex entity tag used when the target of a move or
            // copy does not exist yet.
            final EntityTag eTag = new EntityTag(Long.toHexString(view.getLastTreeUpdate()));
            final ResponseBuilder rb = m_restRequest.evaluatePreconditions(eTag);
            if (rb != null) {
                // Returns the precondition failure builder unbuilt; the caller builds it and
                // closes the view.
                return rb.entity("Workflow repository has been modified by someone else");
            }
            // A new item is owned by the uploading user with the default owner rights and inherits
            // the permissions of its parent group.
            permissions = new WorkflowPermission(m_userRightsManager.getUsername());
            permissions.setOwnerPermissions(
            new Permission(m_userRightsManager.getUsername(), Permission.DEFAULT_OWNER_RIGHTS));
            permissions.setInheritPermissions(true);

            // Also works if parentPath is empty
            final String parentPath = Util.getParentPath(path);

            // A null parent path is looked up as the empty path.
            parent = view.find(parentPath == null ? "" : parentPath);
            if (parent == null) {
                throw new NoSuchElementException("Parent workflow group of '" + path + "' does not exist.");
            }

            // possibly tests if writing to the root-group is allowed
            checkWritePermissions(parent, false);
        } else {
            final ResponseBuilder responseBuilder = checkPrecondition(existing);
            if (responseBuilder != null) {
               return responseBuilder.entity(existing.getType().getDescription() + " has been modified by someone else");
            }

            // An overwritten item keeps its existing permissions, not new ones owned by the
            // uploader.
            permissions = existing.getPermissions();
            parent = existing.getParent();

            // Overwriting needs WRITE on the existing item and, recursively, on every non-snapshot
            // descendant.
            checkWritePermissions(existing, true);

            int outdatedJobs = m_jobManager.markJobsOutDated(existing);
            if (outdatedJobs > 0) {
                Logger.getLogger(getClass().getName()).info("Overwriting '" + existing.getFullPath()
                    + "' by user " + m_userRightsManager.getUsername() + " leaves " + outdatedJobs
                    + " outdated jobs");
            }
        }
        // Every other parent type is rejected here, for example a workflow used as a parent. This
        // check runs after the permission checks above.
        if (!(parent instanceof RepositoryCacheWorkflowGroupItem)) {

            final String errorMsg =
                "Attempt to upload item into a " + parent.getType().getDescription()
                    + " instead of a workflow group (" + parent.getFullPath() + ") for user "
                    + m_userRightsManager.getUsername();
            m_logger.info(errorMsg);
            throw new IllegalRequestException(errorMsg);
        }

        // The new name is the last segment of path, and an existing item with that name is
        // replaced.
        RepositoryCacheItem newItem = view.addItem((RepositoryCacheWorkflowGroupItem)parent, unpackedItem,
            Util.getLastPathPart(path), permissions, true);

        ResponseBuilder rb;
        if (existing == null) {
            URI self = m_uriInfo.getBaseUriBuilder().path(Repository.class).build(newItem.getFullPath());
            rb = Response.created(self);
        } else {
            rb = Response.ok();
        }
        addProfileLink(rb);
        addConditionalHeaders(newItem, rb);

        RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);

        RepositoryItemBuilder<?, ?> itemBuilder = translator.translateItem(newItem, false);
        RepositoryItem translatedItem = itemBuilder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();

        return rb.entity(translatedItem);
    }

    /**
     * Decide on how to read the specific MIME type.
     *
     * @param path the path within the repository for which the upload is happening
     * @param tempDir a path to an existing temporary directory
     * @param contentType the MIME type of the uploaded data
     * @return the path of the unpacked upload
     * @throws IOException
     * @throws IllegalRequestException
     */
    private Path extractUpload(final String path, final Path tempDir, final String contentType)
        throws IOException, IllegalRequestException {
        Path unpackedItem;
        // Only the two workflow ZIP types are unpacked. Every other content type, including a null
        // one, is stored verbatim as a single data file.
        if ("application/vnd.knime.workflow+zip".equals(contentType)
            || "application/vnd.knime.workflow-group+zip".equals(contentType)) {
            // uncompress ZIP stream

            try (final ZipInputStream zipStream = new ZipInputStream(m_servletRequest.getInputStream())) {
                PathUtils.unzip(zipStream, tempDir);
            } catch (IOException | RuntimeException ex) {
                // Partly unzipped content is removed before rethrowing. The caller's finally block
                // deletes tempDir again, which the "if exists" call tolerates.
                PathUtils.deleteDirectoryIfExists(tempDir);
                throw ex;
            }

            // unzip into temp dir, use the first element
            try (DirectoryStream<Path> contents = Files.newDirectoryStream(tempDir)) {
                // Only the first top-level entry of the unpacked archive is imported. Directory
                // stream order is not specified, so when the archive has several top-level
                // entries, which one is taken is not defined; the others are logged and dropped.
                // An archive with no entries is rejected as an illegal request.
                Iterator<Path> it = contents.iterator();
                if (!it.hasNext()) {
                    throw new IllegalRequestException("Upload of '" + path + "' did not contain any files or directories.");
                } else {
                    unpackedItem = it.next();
                    if (it.hasNext()) {
                        Logger.getLogger(getClass().getName()).warning("Upload of '" + path + "' by " + m_userRightsManager.getUsername()
                            + " contained more than one entry in zip file, importing only '" + unpackedItem + "'.");
                    }
                }
            }
        } else {
            // if it is not a supported MIME type, we will create a data file
            final String name = Util.getLastPathPart(path);
            // The data file is named after the last segment of the repository path.
            unpackedItem = tempDir.resolve(name);
            try (OutputStream outputStream = Files.newOutputStream(unpackedItem)) {
                // `copyLarge` copies with a long byte count, so bodies over 2 GB are stored in
                // full.
                IOUtils.copyLarge(m_servletRequest.getInputStream(), outputStream);
            }
        }
        return unpackedItem;
    }

    /**
     * Recursively checks if a user has write access to all the given item and its child items (if {@code recursive} is
     * true).
     *
     * @param item item to check together with its children
     * @param recursive indicates if permissions shall be checked recursively
     * @throws PermissionException if write access is violated
     */
    private void checkWritePermissions(final RepositoryCacheItem item, final boolean recursive)
        throws PermissionException {
        final Permission currentUserPerms = m_userRightsManager.getUserPermission(item, true);
        if (!currentUserPerms.can(Permission.Right.WRITE)) {
            throw new PermissionException("No write permission on item '" + item.getFullPath() + "'");
        }
        if (recursive) {
            // Snapshots are skipped, so they never block an overwrite.
            for (final RepositoryCacheItem child : item.getChildren()) {
                if (!(child instanceof RepositoryCacheSnapshotItem)) {
                    checkWritePermissions(child, true);
                }
            }
        }
    }

    /**
     * This function walks through all descendants from source and finds items with improper permissions. It returns
     * true if all items have sufficient permissions.
     *
     * @param source source item for copying/moving
     * @param destGroup destination group
     * @param newName how the source item shall be named in its new destination
     * @param move indicates if the source item will be moved or copied into the destination
     * @return <em>true</em> if no descendant is lacking of permissions
     * @throws PermissionException for insufficient permissions
     * @throws IllegalRequestException if user tries to overwrite a workflow group
     * @throws WrongTypeException
     */
    private boolean checkPermissionsForCopyMove(final RepositoryCacheItem source, final RepositoryCacheItem destGroup,
        final String newName, final boolean move) throws PermissionException, IllegalRequestException, WrongTypeException {
        // WRITE on the destination group is checked first, before the source tree is walked.
        if (!m_userRightsManager.getUserPermission(destGroup, true).can(Permission.Right.WRITE)) {
            throw new PermissionException("No write permissions in destination group '" + destGroup.getFullPath()
                + "'.");
        }
        // Moving takes the item out of its group, which needs WRITE there, as deleting does.
        if (move && !m_userRightsManager.getUserPermission(source.getParent(), true).can(Permission.Right.WRITE)) {
            throw new PermissionException("No write permissions on parent item '" + source.getParent().getFullPath()
                + "'.");
        }

        // All offending source paths are collected first so the error lists them together.
        Collection<String> itemsMissingPermissions = new ArrayList<>();
        findItemsMissingPermissions(source, itemsMissingPermissions, move);
        if (!itemsMissingPermissions.isEmpty()) {
            final String errorMsg = "No read " + (move ? "or write " : "") + "permissions for some source items : '"
                + StringUtils.join(itemsMissingPermissions, ", ") + "'.";
            m_logger.info(errorMsg);
            throw new PermissionException(errorMsg);
        }

        // Only an item directly below destGroup with the new name counts as an overwrite target.
        RepositoryCacheItem existing = destGroup.find(newName);
        if (existing != null) {
            // the types are not compatible
            if (!source.getType().equals(existing.getType())) {
                final String errorMsg = "You cannot overwrite " + existing.getType().getDescription() + " '"
                    + existing.getFullPath() + "' with a " + source.getType().getDescription() + ".";
                m_logger.info(errorMsg);
                throw new WrongTypeException(errorMsg);
            } else if (source instanceof RepositoryCacheWorkflowGroupItem) {
                final String errorMsg = "You cannot overwrite a workflow group.";
                m_logger.info(errorMsg);
                throw new IllegalRequestException(errorMsg);
            }
        }

        // Always returns true; every failure is reported by an exception.
        return true;
    }

    /**
     * @param item item to check
     * @param itemsMissingPermissions collection for storing items which lack either read or write access
     * @param move true if permissions are checked for a move operation, false if permissions are checked for a copy
     *            operation. Read permission is enough for a copy operation, write and read permission is needed
     *            otherwise.
     */
    private void findItemsMissingPermissions(final RepositoryCacheItem item,
        final Collection<String> itemsMissingPermissions, final boolean move) {
        // Copying needs READ and moving needs both READ and WRITE on every non-snapshot item. Once
        // an item fails, its descendants are not visited, so only the topmost failing item of each
        // branch is reported.
        if (!(m_userRightsManager.getUserPermission(item, true).can(Permission.Right.READ)
            && (!move || m_userRightsManager.getUserPermission(item, true).can(Permission.Right.WRITE)))) {
            itemsMissingPermissions.add(item.getFullPath());
        } else {
            for (final RepositoryCacheItem child : item.getChildren()) {
                // Snapshots are never checked or reported.
                if (!(child instanceof RepositoryCacheSnapshotItem)) {
                    findItemsMissingPermissions(child, itemsMissingPermissions, move);
                }
            }
        }
    }

    /**
     * Marks the jobs as outdated for each workflow underneath the given item. This method is supposed to be used before
     * overwriting or moving the given item.
     *
     * @param view repository
     * @param item item that will be overwritten/moved
     * @param type copy, move or overwrite
     * @throws PermissionException
     */
    private void markJobsOutdated(final ReadOnlyRepositoryView view, final RepositoryCacheItem item, final String type)
        throws PermissionException {
        // Collects every workflow at or below item, so moving a group outdates the jobs of all
        // contained workflows.
        List<RepositoryCacheItem> workflows = view.find(item, RepositoryCacheWorkflowItem.class);
        if (!workflows.isEmpty()) {
            for (RepositoryCacheItem wf : workflows) {
                int jobs = m_jobManager.markJobsOutDated(wf);
                if (jobs > 0) {
                    m_logger.info(type + " of '" + wf.getFullPath() + "' leaves " + jobs + " job(s) orphaned.");
                }
            }
        }
    }
}
