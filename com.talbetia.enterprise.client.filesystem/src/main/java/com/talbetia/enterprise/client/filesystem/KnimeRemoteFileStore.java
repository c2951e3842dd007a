package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.RepositoryException;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.poolbean.IJobInfoResponse;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.poolbean.JobInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.CopyRequest;
import com.talbetia.enterprise.client.api.repositorybean.DeleteRequest;
import com.talbetia.enterprise.client.api.repositorybean.ICopyResponse;
import com.talbetia.enterprise.client.api.repositorybean.IDeleteReponse;
import com.talbetia.enterprise.client.api.repositorybean.IMetaInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.IMkDirResponse;
import com.talbetia.enterprise.client.api.repositorybean.IMoveResponse;
import com.talbetia.enterprise.client.api.repositorybean.MetaInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.MkDirRequest;
import com.talbetia.enterprise.client.api.repositorybean.MoveRequest;
import com.talbetia.enterprise.client.api.schedulerbean.ISchedJobInfoResponse;
import com.talbetia.enterprise.client.api.schedulerbean.SchedJobInfoRequest;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.client.api.versioning.CreateSnapshotRequest;
import com.talbetia.enterprise.client.api.versioning.ICreateSnapshotResponse;
import com.talbetia.enterprise.client.api.versioning.IReplaceHeadResponse;
import com.talbetia.enterprise.client.api.versioning.ReplaceHeadRequest;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.net.URI;
import java.util.Collection;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;

/**
 * Interface to obtain information about and work with remote folders, files and workflows.
 */
public class KnimeRemoteFileStore extends FileStore {
    /** Our NodeLogger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteFileStore.class);

    /** The URI which defines our location. */
    private final URI m_uri;

    /** The File system. */
    private final KnimeRemoteFileSystem m_fSystem;

    /**
     * Create an {@link IFileStore} handling the specified path within the remote fs.
     * @param fSystem the remote filesystem
     * @param uri the URI which identifies the file we're working with. Only <i>knimefs</i> schemes are supported.
     *            Query parameter and fragments are not supported.
     * @throws IllegalArgumentException If the <b>fSystem</b> or <b>uri</b> is <code>null</code>, or
     *             <ul>
     *             <li>the URI scheme is not supported</li>
     *             <li>query parameter were set on that URI</li>
     *             <li>fragments were set on that URI</li>
     *             </ul>
     */
    KnimeRemoteFileStore(final KnimeRemoteFileSystem fSystem, final URI uri) {
        if (fSystem == null) {
            throw new IllegalArgumentException("File system must not be null");
        }
        if (uri == null) {
            throw new IllegalArgumentException("Remote file URI must not be null.");
        }
        // The scheme is compared ignoring case, so "KNIMEFS" and "knimefs" are both accepted.
        if (!uri.getScheme().equalsIgnoreCase("knimefs")) {
            throw new IllegalArgumentException(
                    "Unsupported scheme for this FileStore: " + uri.getScheme());
        }

        if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
            throw new IllegalArgumentException("Query parameter are not supported by this FileStore: " + uri.getQuery());
        }

        if (uri.getFragment() != null && !uri.getFragment().isEmpty()) {
            throw new IllegalArgumentException(
                    "Fragments are not supported by the FileStore: " + uri.getFragment());
        }
        m_uri = uri;
        m_fSystem = fSystem;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#childNames(int,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor)
            throws CoreException {
        return m_fSystem.getChildrenNames(this);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#childStores(int,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public IFileStore[] childStores(final int options, final IProgressMonitor monitor)
            throws CoreException {
        return m_fSystem.createChildrenFor(this);
    }

    /**
     * Get the current remote parent for this workflow.
     *
     * @return the parent {@link IFileStore}
     */
    @Override
    public IFileStore getParent() {
        // The parent is resolved through the file system from this store's URI path, so it uses
        // the same cache and server context as this store.
        String myPath = m_uri.getPath();
        return m_fSystem.getStore(
                new Path(KnimeRemoteFileSystem.removeLastSegment(myPath)));
    }

    /**
     * Create a new {@link KnimeRemoteFileStore} instance with the specified child name.
     * @param childName the desired child name.
     * @return The new {@link KnimeRemoteFileStore} instance.
     */
    @Override
    public IFileStore getChild(final String childName) {
        String myPath = m_uri.getPath();
        // Dropping the trailing separator makes "foo" and "foo/" name the same child store.
        IPath newPath = new Path(myPath).append(childName).removeTrailingSeparator();
        return m_fSystem.getStore(newPath);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#fetchInfo(int, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public synchronized AKnimeRemoteFileInfo fetchInfo(final int arg0, final IProgressMonitor arg1)
            throws CoreException {
        // A missing server item and any unrecognised type both yield group info, so callers always
        // get a non-null info from this method. System folders and workflow groups share the group
        // info type; system flows and workflows share the workflow info type.
        ServerItem item = m_fSystem.getServerItem(m_uri);
        if (item == null) {
            return new KnimeRemoteGroupInfo(m_fSystem, m_uri);
        }
        switch (item.getType()) {
            case SystemFolder:
                return new KnimeRemoteGroupInfo(m_fSystem, m_uri);
            case SystemFlow:
                return new KnimeRemoteWorkflowInfo(m_fSystem, m_uri);
            case WorkflowGroup:
                return new KnimeRemoteGroupInfo(m_fSystem, m_uri);
            case Workflow:
                return new KnimeRemoteWorkflowInfo(m_fSystem, m_uri);
            case WorkflowTemplate:
                return new KnimeRemoteTemplateInfo(m_fSystem, m_uri);
            case Data:
                return new KnimeRemoteFileInfo(m_fSystem, m_uri);
            case Snapshot:
                return new KnimeRemoteSnapshotInfo(m_fSystem, m_uri);
            default:
                return new KnimeRemoteGroupInfo(m_fSystem, m_uri);
        }
    }

    /**
     * Convenience method around {@link #fetchInfo(int, IProgressMonitor)}.
     *
     * @return The {@link AKnimeRemoteFileInfo} containing the file information or <code>null</code> if the
     *         information could not be fetched.
     */
    @Override
    public AKnimeRemoteFileInfo fetchInfo() {
        try {
            // The progress monitor is passed as null here.
            return fetchInfo(EFS.NONE, null);
        } catch (CoreException e) {
            // Failures are logged and turned into null, so callers of this overload must expect
            // null info, even though the other overload never returns it.
            LOGGER.error("Unable to fetch file info from server (" + getFullName() + ")", e);
        }
        return null;
    }

    /**
     * Fetches job information from the server (complying to this {@link KnimeRemoteFileStore}) or <code>null</code>,
     * if the server doesn't support it.
     *
     * @return the job information
     * @throws FileSystemCoreException
     *             if an error occurred while querying the information
     */
    public Collection<JobInfo> getJobInfos() throws FileSystemCoreException {
        // An unsupported feature returns null rather than throwing; only a failed server response
        // raises an exception.
        if (!m_fSystem.getServerFeatures().canProvideJobInfo()) {
            return null;
        }
        IJobInfoResponse jobInfoFor = m_fSystem.getJobPoolBean().getJobInfoFor(
                new JobInfoRequest(getFullName(), m_fSystem.getServerContext()));
        if (jobInfoFor.success()) {
            return jobInfoFor.getJobInfos();
        } else {
            // The error status is built from the server message, unlike the scheduled-job variant
            // below, which uses only the message text.
            throw new FileSystemCoreException(
                    FileSystemCoreException.createErrorStatusFromServerMsg(jobInfoFor.getServerMessage()));
        }
    }

    /**
     * Fetches information about workflows scheduled for execution from the server (complying to this
     * {@link KnimeRemoteFileStore}) or <code>null</code>, if the server doesn't support it.
     *
     * @return information about scheduled workflows
     * @throws FileSystemCoreException
     *             if an error occurred while querying the information
     */
    public Collection<ScheduledItem> getScheduledJobInfos() throws FileSystemCoreException {
        // Availability is gated on the same job-info capability flag as getJobInfos.
        if (!m_fSystem.getServerFeatures().canProvideJobInfo()) {
            return null;
        }
        ISchedJobInfoResponse schedJobInfoResponse = m_fSystem.getSchedulerBean()
                .getScheduledJobInfo(new SchedJobInfoRequest(getFullName(), m_fSystem.getServerContext()));
        if (schedJobInfoResponse.success()) {
            return schedJobInfoResponse.getScheduledJobInfo();
        } else {
            throw new FileSystemCoreException(schedJobInfoResponse.getServerMessage().getMessage());
        }
    }

    /**
     * Fetches the MetaData information from the server for this item.
     *
     * @return the metadata
     * @throws FileSystemCoreException
     *             if an error occurred while querying the information
     */
    public ServerItemMetaData getMetaInfo() throws FileSystemCoreException {
        MetaInfoRequest request = new MetaInfoRequest(getFullName(), m_fSystem.getServerContext());
        IMetaInfoResponse result = m_fSystem.getFileSystemBean().getMetaData(request);
        if (result.success()) {
            return result.getMetaData();
        } else {
            throw new FileSystemCoreException(result);
        }
    }

    /**
     * Retrieves the {@link WorkflowPermission} for this file store from the server.
     *
     * @return the permissions or <code>null</code> in case of an error
     */
    public WorkflowPermission getPermissions() {
        try {
            // A RepositoryException is swallowed and reported as null, so null means the
            // permissions could not be read.
            return m_fSystem.getPermissionsBean().getWorkflowPermissions(m_uri);
        } catch (final RepositoryException e) {
            return null;
        }
    }

    /**
     * Will change the {@link WorkflowPermission} for this file store on the server.
     *
     * @param newPermissions
     *            the new permissions
     * @throws FileSystemCoreException
     *             if an error occurred while changing the permissions
     */
    public void changePermissions(final WorkflowPermission newPermissions) throws FileSystemCoreException {
        try {
            m_fSystem.getPermissionsBean().changePermissions(m_uri, newPermissions);
        } catch (final RepositoryException e) {
            throw new FileSystemCoreException(e.getMessage(), e);
        }
        // The cache is refreshed only after the server accepted the change; a failure throws first
        // and skips the refresh.
        m_fSystem.updateCache();
    }

    /**
     * @return <code>true</code> if the server allows to change permissions for this file store.
     */
    public boolean canChangePermissions() {
        try {
            // System folders are rejected locally without asking the server. A null info, when
            // fetching fails, falls through to the server query.
            AKnimeRemoteFileInfo info = fetchInfo();
            if (info instanceof KnimeRemoteGroupInfo && ((KnimeRemoteGroupInfo)info).isSystemFolder()) {
                return false;
            }

            return m_fSystem.getPermissionsBean().canChangePermissions(m_uri);
        } catch (final RepositoryException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#delete(int, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws CoreException {
        // Options are only logged and ignored.
        if (options != EFS.NONE) {
            LOGGER.warn("KNIME Remote File System \"delete\" doesn't support options. Ignoring them!");
        }
        // Always passes false, which per the delete documentation moves the item to the trash
        // rather than removing it permanently.
        delete(false, monitor);
    }

    /**
     * Delete the store's item remote on the server.
     *
     * @param deletePermanently <code>true</code> if the item should be removed completely, <code>false</code> if it
     *            should be moved to the trash
     * @param monitor The progress monitor, may be <code>null</code>
     * @throws FileSystemCoreException If the server responds with an error.
     */
    public void delete(final boolean deletePermanently, final IProgressMonitor monitor)
            throws FileSystemCoreException {
        try {
            IDeleteReponse result = m_fSystem.getFileSystemBean().delete(
                    new DeleteRequest(getFullName(), deletePermanently, m_fSystem.getServerContext()));
            // This exception is itself caught by the handler below and rewrapped with the "Unable
            // to delete" message and the cause text.
            if (!result.success()) {
                throw new FileSystemCoreException(result);
            }
        } catch (Exception e) {
            throw new FileSystemCoreException(
                    "Unable to delete " + getFullName() + ". Reason: " + KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
        // Reached only after a successful delete, so a failed delete leaves the cache untouched.
        m_fSystem.updateCache();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#move(org.eclipse.core.filesystem.IFileStore, int,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void move(final IFileStore destination, final int options, final IProgressMonitor monitor)
            throws CoreException {
        if (options != EFS.NONE) {
            LOGGER.warn("KNIME Remote File System \"move\" doesn't support options. Ignoring them!");
        }
        // If fetching fails, info is null, no instanceof test matches, and the move is rejected
        // with the type error.
        AKnimeRemoteFileInfo info = fetchInfo();
        if (!(info instanceof KnimeRemoteWorkflowInfo)
            && !(info instanceof KnimeRemoteGroupInfo)
            && !(info instanceof KnimeRemoteTemplateInfo)
            && !(info instanceof KnimeRemoteFileInfo)) {
            throw new CoreException(new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem",
                268,
                "Only workflows, groups, templates and files can be moved", null));
        }
        // Moving onto a path that differs only in letter case, e.g. "/a/Flow" to "/a/flow", is
        // refused before any server call.
        if (getFullName().equalsIgnoreCase(destination.toURI().getPath())) {
            throw new CoreException(new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem",
                268,
                "The destination already exists (maybe with different case)", null));
        }
        // Precondition rejections above use status code 268; any failure from here on, including
        // an unsuccessful server response, becomes code 566.
        try {
            IMoveResponse result = m_fSystem.getFileSystemBean().move(
                new MoveRequest(getFullName(), destination.toURI().getPath(), m_fSystem.getServerContext()));
            if (!result.success()) {
                throw new FileSystemCoreException(result);
            }
        } catch (Exception e) {
            throw new CoreException(
                new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem", 566,
                    "Unable to move " + getFullName() + " to " + destination.toURI().getPath() + ". "
                            + KnimeRemoteFileSystem.getCauseMessage(e),
                    e));
        }
        m_fSystem.updateCache();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#copy(org.eclipse.core.filesystem.IFileStore, int,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void copy(final IFileStore destination, final int options, final IProgressMonitor monitor)
            throws CoreException {
        if (options != EFS.NONE) {
            LOGGER.warn("KNIME Remote File System \"copy\" doesn't support options. Ignoring them!");
        }
        // Options are dropped; the copy never overwrites and does not skip unreadable items.
        copy(destination, false, false, monitor);
    }

    /**
     * Copies this item to the given destination.
     *
     * @param destination the copy-destination
     * @param overwrite flag to signal, overwrite of new item.
     * @param skipNoReads, do not copy items which are inaccessible.
     * @param monitor for progress reports
     * @throws CoreException
     *             if the copy operation fails
     */
    public void copy(final IFileStore destination, final boolean overwrite, final boolean skipNoReads,
        final IProgressMonitor monitor) throws CoreException {
        // As in move, a null info from a failed fetch fails the type check and rejects the copy.
        AKnimeRemoteFileInfo info = fetchInfo();
        if (!(info instanceof KnimeRemoteWorkflowInfo)
            && !(info instanceof KnimeRemoteGroupInfo)
            && !(info instanceof KnimeRemoteTemplateInfo)
            && !(info instanceof KnimeRemoteFileInfo)) {
            throw new CoreException(new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem",
                268,
                "Only workflows, templates, groups or files can be copied", null));
        }
        // An unsuccessful response is thrown inside the try and rewrapped by the catch, so callers
        // always see a CoreException with code 566 for server-side failures.
        try {
            CopyRequest request = new CopyRequest(getFullName(),
                destination.toURI().getPath(), overwrite, skipNoReads, m_fSystem.getServerContext());
            ICopyResponse result = m_fSystem.getFileSystemBean().copy(request);
            if (!result.success()) {
                throw new FileSystemCoreException(result);
            }
        } catch (Exception e) {
            throw new CoreException(
                    new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem", 566,
                        "Unable to copy " + getFullName()
                                + ". " + KnimeRemoteFileSystem.getCauseMessage(e), e));
        }
        m_fSystem.updateCache();
    }

    /**
     * Creates a remote directory based on the {@link KnimeRemoteFileStore}'s remote destination.
     *
     * @param permissions The permissions to apply on the remote folder or <code>null</code> if the folder inherits the
     *            permissions from it's parent.
     * @throws CoreException If there's already an existing remote resource for the given path
     */
    public void mkdir(final WorkflowPermission permissions) throws CoreException {
        AKnimeRemoteFileInfo info = fetchInfo(EFS.NONE, null);
        // An existing group at this path passes through and the request is still sent; only an
        // existing workflow, or any other non-group item, is refused locally.
        if (info.exists()) {
            if (info instanceof KnimeRemoteWorkflowInfo) {
                throw new CoreException(new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem",
                    268,
                    "Can't create directory: a workflow with this name already exists", null));
            } else if (!(info instanceof KnimeRemoteGroupInfo)) {
                throw new CoreException(new Status(Status.ERROR, "com.talbetia.enterprise.client.filesystem",
                    268,
                    "Can't create directory: a file with this name already exists", null));
            }
        }

        try {
            IMkDirResponse result = m_fSystem.getFileSystemBean().mkDir(
                new MkDirRequest(getFullName(), permissions, m_fSystem.getServerContext()));
            if (!result.success()) {
                throw new FileSystemCoreException(result);
            }
        } catch (Exception e) {
            throw new FileSystemCoreException("Unable to create remote dir " + getFullName() + ". Reason: "
                    + KnimeRemoteFileSystem.getCauseMessage(e), e);
        }
        m_fSystem.updateCache();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#mkdir(int, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public KnimeRemoteFileStore mkdir(final int options, final IProgressMonitor monitor) throws CoreException {
        // With EFS.SHALLOW the parent must already exist on the server; without it, the server
        // request decides whether missing parents are acceptable.
        if ((options & EFS.SHALLOW) != 0 && !getParent().fetchInfo(EFS.NONE, null).exists()) {
            throw new FileSystemCoreException("Parent directory does not exist and EFS.SHALLOW was specified");
        }

        // This also logs when EFS.SHALLOW was set and the parent check passed.
        if (options != EFS.NONE) {
            LOGGER.warn("KNIME Remote File System \"mkdir\" doesn't support options. Ignoring them!");
        }
        // Null permissions mean the new folder inherits its parent's permissions.
        mkdir(null);
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#getName()
     */
    @Override
    public String getName() {
        String path = m_uri.getPath();
        // Returns the text after the last '/': "/a/b/c" gives "c", a path without '/' is returned
        // whole (index -1 + 1 = 0), and a path ending in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * @return the full path for this store
     */
    public String getFullName() {
        return m_uri.getPath();
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#openInputStream(int, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public AKnimeDownloadStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        AKnimeRemoteFileInfo info = fetchInfo();
        // System folders are refused before a stream is opened.
        if (info instanceof KnimeRemoteGroupInfo && ((KnimeRemoteGroupInfo) info).isSystemFolder()) {
            throw new FileSystemCoreException("Can't download from a remote system folder (" + getFullName() + ").");
        }

        try {
            // Only plain data files get a file stream; every other kind, including a null info, is
            // treated as a workflow download.
            if (info instanceof KnimeRemoteFileInfo) {
                return new FileDownloadStream(m_fSystem, getFullName());
            }
            return new WorkflowDownloadStream(m_fSystem, getFullName());
        } catch (Exception ex) {
            // The cause is preferred for both the message and the wrapped exception; ex itself is
            // used only when it has no cause.
            Throwable c = ex.getCause();
            if (c == null) {
                c = ex;
            }
            String msg = "Unable to get downstream for workflow " + getFullName();
            String detail = KnimeRemoteFileSystem.getCauseMessage(c);
            // The reason is appended only when a cause message exists.
            if (detail != null) {
                msg += ". Reason: " + detail;
            }
            throw new FileSystemCoreException(msg, c);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#openOutputStream(int,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public AKnimeUploadStream openOutputStream(final int options,
                                                 final IProgressMonitor monitor) throws CoreException {
        AKnimeRemoteFileInfo info = fetchInfo();
        if (info instanceof KnimeRemoteGroupInfo && ((KnimeRemoteGroupInfo)info).isSystemFolder()) {
            throw new FileSystemCoreException(
                    "Can't upload to a remote system folder (" + getFullName() + ").");
        }

        try {
            // Same dispatch as for downloads: only existing data files use the file upload stream;
            // everything else is uploaded as a workflow.
            if (info instanceof KnimeRemoteFileInfo) {
                return new FileUploadStream(m_fSystem, getFullName());
            }
            return new WorkflowUploadStream(m_fSystem, getFullName());
        } catch (Exception ex) {
            String msg = "Unable to get upstream for workflow ";
            throw new FileSystemCoreException(msg + getFullName() + ". "
                                                      + KnimeRemoteFileSystem.getCauseMessage(ex), ex);
        }
    }

    /**
     * Loads a workflow in memory.
     *
     * @param instanceName the name of the instance to load
     * @return the workflow executor
     * @throws FileSystemCoreException
     *             if the item is not an executable workflow or loading fails
     */
    public KnimeRemoteWorkflowInMem loadWorkflow(final String instanceName) throws FileSystemCoreException {
        // Checks run in order: existence, then type, then execute permission, so each error
        // message names the first unmet condition.
        AKnimeRemoteFileInfo info = fetchInfo();
        if (info == null) {
            throw new FileSystemCoreException("Unable to fetch file info from server (" + getFullName() + ").");
        }
        if (!info.exists()) {
            throw new FileSystemCoreException("Can't load a non-existing workflow (" + getFullName() + ").");
        }
        if (!(info instanceof KnimeRemoteWorkflowInfo)) {
            if (info instanceof KnimeRemoteGroupInfo) {
                throw new FileSystemCoreException("Workflow groups can't be loaded (" + getFullName() + ").");
            }
            throw new FileSystemCoreException("Only workflows can be loaded. " + getFullName() + " isn't a workflow.");
        }

        if (!((KnimeRemoteWorkflowInfo)info).isExecutable()) {
            throw new FileSystemCoreException(
                    "Permission denied: You don't have sufficient rights to execute this workflow.");
        }
        // The executor is checked before the workflow is loaded, so no load is attempted on an
        // unusable executor.
        KnimeRemoteWorkflowInMem wfExec = new KnimeRemoteWorkflowInMem(m_fSystem, m_uri);
        wfExec.checkExecutor();
        wfExec.loadWorkflow(instanceName);
        // The cache is refreshed only after a successful load; any exception above skips it.
        m_fSystem.updateCache(true);
        return wfExec;
    }

    /**
     * Instantiates a workflow scheduled for execution in the future.
     *
     * @return the workflow scheduler client
     * @throws FileSystemCoreException
     *             if the item is not an existing workflow
     */
    public KnimeRemoteWorkflowScheduled scheduleWorkflow() throws FileSystemCoreException {
        // Unlike loadWorkflow, no execute-permission check is made here.
        AKnimeRemoteFileInfo info = fetchInfo();
        if (info == null) {
            throw new FileSystemCoreException("Unable to fetch file info from server (" + getFullName() + ").");
        }
        if (!info.exists()) {
            throw new FileSystemCoreException("Can't schedule a non-existing workflow (" + getFullName() + ").");
        }
        if (!(info instanceof KnimeRemoteWorkflowInfo)) {
            if (info instanceof KnimeRemoteGroupInfo) {
                throw new FileSystemCoreException("Workflow groups can't be scheduled (" + getFullName() + ").");
            }
            throw new FileSystemCoreException(
                "Only workflows can be scheduled. " + getFullName() + " isn't a workflow.");
        }
        // Only a client object is built; no server request is sent here.
        return new KnimeRemoteWorkflowScheduled(m_fSystem, m_uri);
    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.core.filesystem.provider.FileStore#toURI()
     */
    @Override
    public URI toURI() {
        return m_uri;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getFullName();
    }

    /**
     * This method overrides the {@link #getFileSystem()} method from the {@link FileStore} class.
     *
     * {@inheritDoc}
     */
    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fSystem;
    }

    /**
     * Creates a new snapshot for this workflow with a given comment.
     *
     * @param comment a comment that should be set for the snapshot
     * @return the name of the snapshot that has been created
     * @throws CoreException if anything goes wrong during creation of the snapshot
     */
    public String createSnapshot(final String comment) throws CoreException {
        // The comment is passed to the server as given.
        CreateSnapshotRequest request = new CreateSnapshotRequest(getFullName(), comment, m_fSystem.getServerContext());
        ICreateSnapshotResponse response = m_fSystem.getVersioningBean().createSnapshot(request);
        // On failure the server response itself is wrapped, so its message reaches the caller.
        if (response.success()) {
            return response.getSnapshotName();
        }
        throw new FileSystemCoreException(response);
    }

    /**
     * Replaces this workflow (the head version of it) with a given snapshot.
     *
     * @param snapshotName the name of the snapshot that should replace this workflow
     * @throws CoreException if the server fails to replace the workflow with the snapshot
     */
    public void replaceWithSnapshot(final String snapshotName) throws CoreException {
        ReplaceHeadRequest request = new ReplaceHeadRequest(getFullName(), snapshotName, m_fSystem.getServerContext());
        // Unlike the other mutating operations, no cache refresh follows a successful replace.
        IReplaceHeadResponse response = m_fSystem.getVersioningBean().replaceHead(request);
        if (!response.success()) {
            throw new FileSystemCoreException(response);
        }
    }
}
