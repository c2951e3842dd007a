package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.IServerContext;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.RepositoryContent;
import com.talbetia.enterprise.client.api.RepositoryContentRequest;
import com.talbetia.enterprise.client.api.RepositoryException;
import com.talbetia.enterprise.client.api.RepositoryFilter;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.ServerFeaturesResponse;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.IServerInfoResponse;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.ServerInfoRequest;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItems;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.api.trashbean.ITrashBinContentResponse;
import com.talbetia.enterprise.client.api.trashbean.ITrashDeleteResponse;
import com.talbetia.enterprise.client.api.trashbean.ITrashRestoreResponse;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBinContentRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashDeleteRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashRestoreRequest;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.utility.QueryUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.MutableBoolean;
import org.knime.core.util.Version;

/**
 * KNIME remote file system backed by the repository of a KNIME server.
 */
public class KnimeRemoteFileSystem extends FileSystem {

    /**
     * Listener interface for server content updates.
     */
    public static interface InfoChangeListener {

        /**
         * Called when the server info has changed, i.e. when the remote server has been changed in some way. The name
         * of the changed item is passed to this method, may be <code>null</code>.
         *
         * @param name the name of the changed item
         */
        public void infoChanged(String name);
    }

    /**
     * Listener interface for failed server content updates.
     */
    public static interface UpdateFailListener {

        /**
         * Called when an update of the cached repository content fails for a variety of reasons and the old content is
         * substituted with the default content (namely, a single workflow group denoting the root directory of the
         * repository).
         *
         * @param cause the reason why the update failed
         */
        public void updateFailed(Throwable cause);
    }

    /**
     * Barrier shared by the callers that request a cache update and the background task that
     * performs it. Markers derived from one another share their semaphore and done flag, so
     * completing one completes all of them.
     */
    private static final class UpdateMarker {
        private final MutableBoolean m_isUpdateDone;

        private final boolean m_isPerformFullUpdate;

        private final Object m_semaphore;

        /**
         * Creates a new synchronization barrier for a new update.
         *
         * @param isPerformFullUpdate <code>true</code> if this update performs a full renew
         */
        UpdateMarker(final boolean isPerformFullUpdate) {
            m_semaphore = new Object();
            m_isUpdateDone = new MutableBoolean(false);
            m_isPerformFullUpdate = isPerformFullUpdate;
        }

        /**
         * Creates a new synchronization barrier that is derived from an already running update, guaranteeing that, for
         * all clients, it semantically awaits completion of the started full update.
         *
         * @param initialUpdate the already running update that is to be contracted
         */
        UpdateMarker(final UpdateMarker initialUpdate) {
            m_semaphore = initialUpdate.m_semaphore;
            m_isUpdateDone = initialUpdate.m_isUpdateDone;
            // A derived marker always requests a full update, whatever the marker it came from.
            m_isPerformFullUpdate = true;
        }

        /**
         * Marks this barrier (and all its clients) as updated.
         * <p>
         * This method is not thread safe with respect to the calling semaphore, which must be synchronized.
         *
         * @precondition The caller must hold the semaphore of this barrier.
         */
        void setUpdateDone() {
            // The lock check runs only with assertions enabled. Callers must synchronize on
            // getSemaphore().
            assert (Thread.holdsLock(m_semaphore));
            m_isUpdateDone.setValue(true);
        }

        /**
         * @return <code>true</code> if the client is done, <code>false</code> if the client is still updating
         * @precondition The caller must hold the semaphore of this barrier.
         */
        boolean isUpdateDone() {
            assert (Thread.holdsLock(m_semaphore));
            return m_isUpdateDone.booleanValue();
        }

        boolean isPerformFullUpdate() {
            return m_isPerformFullUpdate;
        }

        Object getSemaphore() {
            return m_semaphore;
        }

        @Override
        public String toString() {
            return "updateDone: " + m_isUpdateDone + "; fullUpdate: " + m_isPerformFullUpdate;
        }
    }

    /**
     * An "unknown" server feature description to use when no user is logged in to a server.
     */
    private static final ServerFeatures UNKNOWN_FEATURES = new ServerFeatures() {

        public void writeExternal(final ObjectOutput out) throws IOException {
            // stateless
        }

        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            // stateless
        }

        public boolean supportsExecution() {
            return false;
        }

        public boolean supportsReportGeneration() {
            return false;
        }

        public boolean supportsConfigurableReportExtensions() {
            return false;
        }

        @Override
        public boolean supportsTrashBin() {
            return false;
        }

        @Override
        public boolean canHostMetanodeTemplates() {
            return false;
        }

        @Override
        public boolean canHostDataFiles() {
            return false;
        }

        @Override
        public boolean canProvideJobInfo() {
            return false;
        }

        @Override
        public boolean hasUserRightsManagement() {
            return false;
        }

        public boolean supportsPermissionInheritance() {
            return false;
        }

        public boolean respondsToRequests() {
            return false;
        }

        public int maximumNumberOfUsers() {
            return 0;
        }

        @Override
        public Version serverVersion() {
            // A new 0.0.0 version on each call. RepositoryFilter.getAllFilter receives this
            // version while no one is logged in.
            return new Version(0, 0, 0);
        }

        public boolean supportsDefaultMountIDs() {
            return false;
        }

        public boolean supportsSnapshots() {
            return false;
        }

        public String[] supportedReportFormats() {
            // Even with nothing else supported, the standard report formats are listed.
            return ServerFeaturesResponse.getStandardReportFormats();
        }


    };

    /**
     * If set, {@link #updateCache()} waits until the cache update has finished.
     */
    private static final boolean NO_BACKGROUND_CACHE_UPDATE = Boolean.getBoolean(
        "com.talbetia.enterprise.client.filesystem.waitForCacheUpdate");

    static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteFileSystem.class);

    /**
     * Copy-on-write so the update thread can iterate while listeners are added or removed. Adding
     * the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<InfoChangeListener> m_cacheUpdateListener =
            new CopyOnWriteArraySet<InfoChangeListener>();

    private AbstractServerContext m_srvContext;

    private RepositoryFilter m_allFilter;

    /** Optional path for REST server connection. */
    private Optional<String> m_RESTPath = Optional.empty();

    private final AtomicReference<UpdateMarker> m_updateObjectReference = new AtomicReference<UpdateMarker>();

    private final AtomicReference<RepositoryContent> m_repositoryContentRef =
            new AtomicReference<RepositoryContent>(null);

    /**
     * Fallback content: only a root group with no rights. Its timestamp of -1 is what the next
     * content request sends.
     */
    private static final RepositoryContent DEFAULT_ITEMS = new RepositoryContent(new ServerItems(
        new ServerItem[]{new WorkflowGroupItem("/", "",
            new Permission("", Permission.NO_RIGHTS))}), RepositoryContent.RepositoryContentStatus.NewContent, -1L,
        -1);

    /**
     * Shared by all instances, so its single thread runs the cache updates of every file system
     * one at a time. It is a daemon thread so that a pending update does not keep the JVM alive.
     */
    private static final ExecutorService SERVER_UPDATE_EXECUTOR =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    Thread thread = new Thread(r, "KNIME Rest File System Update");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Sets up the remote repository location on this file system. This method must only be called once per KNIME
     * instance. Call to any other method than {@link #setPassword(String)} on this class before invoking this method
     * will cause the VM to hang or throw an exception.
     *
     * @param serverAddress the full server URL
     * @param user the user name to use when connecting to this server
     */
    public void setRemoteLocation(final String serverAddress, final String user) {
        // The server context can be set only once.
        if (m_srvContext != null) {
            throw new IllegalStateException("Remote location of file system can be set only once.");
        }
        if (serverAddress == null || serverAddress.isEmpty()) {
            throw new IllegalArgumentException("Server address for remote location can't be null");
        }
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("Please provide username to connect to remote location");
        }

        try {
            m_srvContext = AbstractServerContext.createServerContext(serverAddress, user);
            // If the new context is not logged in, getServerFeatures returns UNKNOWN_FEATURES, so
            // the filter is built for version 0.0.0.
            m_allFilter = RepositoryFilter.getAllFilter(getServerFeatures().serverVersion());
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            throw new IllegalArgumentException("Connection failed: " + msg, e);
        }
        // initialize cache (items of "unknown" server version)
        m_repositoryContentRef.set(null);

    }

    /**
     * Sets the password on this file system if called before. Call to any other method than
     * {@link #setRemoteLocation(String, String)} on this class will cause the VM to hang or throw an exception.
     *
     * @param password the password to authenticate this user with the server
     */
    @Deprecated
    public void setPassword(final String password) {
        if (m_srvContext == null) {
            throw new IllegalStateException("Remote location of file system must be set before setting the password.");
        }

        try {
            // Blocking login that cannot be cancelled. On success the REST path and cache are
            // reset as in the other overload.
            m_srvContext.login(password, new AtomicBoolean(false));
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            throw new IllegalArgumentException(msg, e);
        }

        if (m_srvContext.getServerFeatures().supportsREST()) {
            // A null REST path from the server becomes an empty Optional.
            m_RESTPath = Optional.ofNullable(m_srvContext.getVersionCheckerBean().getRESTPath());
        } else {
            m_RESTPath = Optional.empty();
        }

        // Resetting to the default content keeps waitingForServerInit true until the first real
        // content arrives.
        m_repositoryContentRef.set(DEFAULT_ITEMS);
        updateCache();
    }

    /**
     * Sets the password on this file system if called before. Call to any other method than
     * {@link #setRemoteLocation(String, String)} on this class will cause the VM to hang or throw an exception.
     *
     * @param password password to the server set in the file system
     * @param progressMonitor A progress monitor to give feedback while trying to connect to the server, may be null.
     * @return A status object indicating success or failure
     */
    public IStatus setPassword(final String password, final IProgressMonitor progressMonitor) {
        final IProgressMonitor monitor = progressMonitor != null ? progressMonitor : new NullProgressMonitor();
        if (m_srvContext == null) {
            throw new IllegalStateException("Remote location of file system must be set before setting the password.");
        }

        final AtomicReference<Throwable> throwable = new AtomicReference<Throwable>();
        final AtomicBoolean cancelFlag = new AtomicBoolean(monitor.isCanceled());
        // Login runs on its own thread so that this method can poll the monitor for cancellation
        // and enforce a timeout.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_srvContext.login(password, cancelFlag);
                } catch (Throwable e) {
                    throwable.set(e);
                }
            }
        }, "KNIME-Server-Login-on-" + getServerAddress());
        t.start();

        // 120 polls of 500 ms give the login up to 60 s. Each poll also advances the monitor by
        // one of its 120 units.
        int count = 120;
        monitor.beginTask("Attempting to log in on host \"" + getServerAddress() + "\"", count);
        final long checkIntervalInMS = 500;

        boolean isToContinue;
        do {
            monitor.worked(1);
            try {
                t.join(checkIntervalInMS);
            } catch (InterruptedException e) {
                // Interrupting the calling thread is treated the same as a cancel request.
                monitor.setCanceled(true);
            }
            isToContinue = t.isAlive();
            // count is decremented only while the login thread is still alive, so count <= 0 below
            // means the 60 s ran out.
            isToContinue = isToContinue && --count > 0;
            isToContinue = isToContinue && !monitor.isCanceled();
        } while (isToContinue);
        monitor.done();

        String msgPart = "Connecting to server \"" + getServerAddress() + "\" ";
        // Success is judged by the context, not by the thread, so a login that finished just after
        // the last poll still counts.
        if (m_srvContext.isLoggedIn()) {
            if (m_srvContext.getServerFeatures().supportsREST()) {
                m_RESTPath = Optional.ofNullable(m_srvContext.getVersionCheckerBean().getRESTPath());
            } else {
                m_RESTPath = Optional.empty();
            }

            // Resetting to the default content before updating keeps waitingForServerInit true
            // until real content arrives.
            m_repositoryContentRef.set(DEFAULT_ITEMS);
            updateCache();

            return new Status(IStatus.OK, "com.talbetia.enterprise.client.filesystem", msgPart + "was successful.");
        } else if (monitor.isCanceled()) {
            LOGGER.debug("Login canceled");
            // The login thread is not joined. It is told to stop through the flag and an
            // interrupt, and may still finish in the background.
            cancelFlag.set(true);
            t.interrupt(); // interrupt login via cancel flag
            return new Status(IStatus.CANCEL, "com.talbetia.enterprise.client.filesystem", msgPart + "canceled.");
        } else if (count <= 0) {
            cancelFlag.set(true);
            t.interrupt();

            return new Status(IStatus.ERROR, "com.talbetia.enterprise.client.filesystem", msgPart + "timed out.");
        } else if (throwable.get() != null) {
            String msg = msgPart + "failed.";
            LOGGER.warn(msg, throwable.get());

            return new Status(IStatus.ERROR, "com.talbetia.enterprise.client.filesystem", msgPart + "failed.", throwable
                .get());
        } else {
            return new Status(IStatus.ERROR, "com.talbetia.enterprise.client.filesystem", msgPart
                + "failed for unknown reasons.");
        }
    }

    /**
     * Retrieves a knime file store for the given URI. This URI must be of scheme "knimefs" and the host name part must
     * refer to the repository to connect to. Also, the user name part of the URI must be set as well as the port of the
     * server to connect to. The path part of the URI denotes the path of the workflow inside the repository.
     *
     * @param uri an already setup URI describing the remote location of the requested workflow
     * @return a <source>KnimeRemoteFileStore</source> object that can be taken to get further information about a
     *         workflow on the repository denoted by the given URI
     * @throws IllegalArgumentException exception thrown when the host and port of the given URI differ from the one that
     *             was initially used to create this file system object, or if an URI of different scheme than the
     *             "knimefs" is given
     */
    @Override
    public IFileStore getStore(final URI uri) {
        String scheme = uri.getScheme();
        // The scheme is compared case-insensitively.
        if (scheme == null || !"knimefs".equals(scheme.toLowerCase())) {
            throw new IllegalArgumentException("KNIME remote file system handles only scheme 'knimefs'");
        }
        // Without a context, the URI must name a host, which is then used to set up the remote
        // location. With a context, a differing host is rejected and a missing host is accepted.
        if (m_srvContext == null) {
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IllegalArgumentException("Host for remote location must be set");
            }
        } else if (uri.getHost() != null && !m_srvContext.getHost().equals(uri.getHost())) {
            throw new IllegalArgumentException("KNIME remote file system can't connect to a different host (preset: "
                + m_srvContext.getHost() + ", request: " + uri.getHost() + ")");
        }
        // Without a context, the URI must name a port. With a context, only an explicit port that
        // differs is rejected; a URI without a port (-1) is accepted.
        if (m_srvContext == null) {
            if (uri.getPort() < 0) {
                throw new IllegalArgumentException("Port for remote location connection must be set");
            }
        } else if (uri.getPort() >= 0 && m_srvContext.getPort() != uri.getPort()) {
            throw new IllegalArgumentException(
                "KNIME remote file system can't connect through a different port (preset: " + m_srvContext.getPort()
                    + ", request: " + uri.getPort() + ")");
        }

        // With a context, the store URI always carries the context's user, host and port, keeping
        // path, query and fragment. If that cannot be built, the URI is used as given.
        URI copy = uri;
        if (m_srvContext != null) {
            try {
                copy =
                        new URI(uri.getScheme(), m_srvContext.getUser(), m_srvContext.getHost(), m_srvContext.getPort(),
                            uri.getPath(), uri.getQuery(), uri.getFragment());
            } catch (URISyntaxException e) {
                // nothing to do ...
            }
        } else {
            setRemoteLocation("http://" + copy.getHost() + ":" + copy.getPort(), copy.getUserInfo());
        }
        try {

            return createKnimeFileStoreFromURI(copy);
        } catch (final FileSystemCoreException e) {
            LOGGER.error("Unable to create file store from URI " + uri.toString(), e);
            // Callers of getStore see creation failures as IllegalArgumentException, with the
            // original as cause.
            throw new IllegalArgumentException(e);
        }
    }

    private IFileStore createKnimeFileStoreFromURI(final URI uri) throws FileSystemCoreException {

        // The query decides the store type. No query gives a plain file store, "exec" a running
        // job and "scheduled" a scheduled workflow. "exec" wins if both are given.
        final Map<String, String[]> query = QueryUtils.parseQueryParams(uri.getRawQuery());

        if (query.size() == 0) {
            return new KnimeRemoteFileStore(this, uri);
        } else if (query.size() > 0) {
            if (query.get("exec") != null) {
                String[] execId = query.get("exec");
                // Exactly one non-empty value is required. Anything else falls through to the
                // exception below.
                if (execId.length == 1 && execId[0] != null && !execId[0].isEmpty()) {
                    return new KnimeRemoteWorkflowInMem(this, uri);
                }
            } else if (query.get("scheduled") != null) {
                String[] schedId = query.get("scheduled");
                if (schedId.length == 1 && schedId[0] != null && !schedId[0].isEmpty()) {
                    return new KnimeRemoteWorkflowScheduled(this, uri);
                }
            }
        } else {
            return new KnimeRemoteFileStore(this, uri);
        }

        throw new IllegalArgumentException("KNIME remote file system can't create a store for the specified URI: "
            + uri.toString());
    }

    /**
     * Check if this file system is waiting for server info.
     *
     * @return <code>true</code> if there is no contents cache, yet
     */
    public boolean waitingForServerInit() {
        // Identity check against DEFAULT_ITEMS. This is true while no cache exists, after a login
        // reset, and after a failed update.
        if ((m_repositoryContentRef.get() != DEFAULT_ITEMS) && (m_repositoryContentRef.get() != null)) {
            return false;
        }
        return true;
    }

    ServerItems getServerItems() {
        RepositoryContent cnt = m_repositoryContentRef.get();
        return (cnt == null ? null : cnt.getServerItems());
    }

    ServerItem getServerItem(final URI uri) {
        RepositoryContent cnt = m_repositoryContentRef.get();
        return (cnt == null ? null : cnt.getServerItems().get(uri));
    }

    String[] getChildrenNames(final IFileStore parent) throws FileSystemCoreException {

        // Names come out in the order of ServerItems.getChildren, unsorted, unlike
        // createChildrenFor. A missing cache or an unknown parent gives an empty array.
        ServerItems serverItems = getServerItems();
        if (serverItems == null) {
            return new String[]{};
        }

        ServerItem si = getServerItem(parent.toURI());
        if (si == null) {
            return new String[]{};
        }

        Collection<ServerItem> children = serverItems.getChildren(si);
        if (children == null || children.size() == 0) {
            return new String[]{};
        }

        String[] names = new String[children.size()];
        int i = 0;
        for (ServerItem c : children) {
            names[i++] = c.getName();
        }

        return names;
    }

    /**
     * From the latest server content, this method creates the children of a given file store - preferably a workflow
     * group. But it could be also be, e.g., a workflow, a metanode or a component.
     *
     * @param parent the file store to create the children for
     * @return array of file stores for the children of the given file store, sorted by name
     */
    IFileStore[] createChildrenFor(final IFileStore parent) throws FileSystemCoreException {

        ServerItems serverItems = getServerItems();
        if (serverItems == null) {
            return new IFileStore[]{};
        }

        ServerItem si = getServerItem(parent.toURI());
        if (si == null) {
            return new IFileStore[]{};
        }

        Collection<ServerItem> children = serverItems.getChildren(si);
        if (children == null || children.size() == 0) {
            return new IFileStore[]{};
        }

        ArrayList<IFileStore> result = new ArrayList<IFileStore>(children.size());
        for (ServerItem c : children) {
            // Jobs and schedules are addressed by their parent's path plus an id query. Other
            // items use their own path.
            if (c instanceof ExecFlowItem) {
                result.add(new KnimeRemoteWorkflowInMem(this, getExecWorkflowURI(c.getParentPath(),
                    ((ExecFlowItem)c).getId())));
            } else if (c instanceof ScheduledItem) {
                result.add(new KnimeRemoteWorkflowScheduled(this, getScheduledWorkflowURI(c.getParentPath(),
                    ((ScheduledItem)c).getId())));
            } else {
                result.add(new KnimeRemoteFileStore(this, getWorkflowURI(c.getPath())));
            }
        }

        IFileStore[] arrayresult = result.toArray(new IFileStore[result.size()]);
        // Case-insensitive ordering to match isCaseSensitive returning false, so "alpha" sorts
        // before "Beta".
        Arrays.sort(arrayresult, new Comparator<IFileStore>() {
            @Override
            public int compare(final IFileStore o1, final IFileStore o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        return arrayresult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore getStore(final IPath path) {
        // Unlike getStore(URI), this never sets up the remote location.
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        // Relative paths get a leading slash, so "a/b" becomes "/a/b". An empty path becomes the
        // root.
        String p = path.toString();
        if (p == null || p.isEmpty()) {
            p = "/";
        } else if (p.charAt(0) != '/') {
            p = "/" + p;
        }
        return getStore(getWorkflowURI(p));
    }

    /**
     * Returns the feature list that is associated with the server, that is, a bitmask that describes whether different
     * server features get supported. Note that it is not guaranteed that this feature list is up-to-date. The server
     * features can change at any time without giving notice to this file system API implementation. Features are
     * verified when calling server features, only.
     *
     * @return a ServerFeatures instance that describes the features of the connected server
     */
    public ServerFeatures getServerFeatures() {
        // Before setRemoteLocation, or while logged out, callers get UNKNOWN_FEATURES rather than
        // null.
        if (m_srvContext != null && m_srvContext.isLoggedIn()) {
            return m_srvContext.getServerFeatures();
        }
        return UNKNOWN_FEATURES;
    }

    /**
     * Returns a list of the contents of the remote server's recycle bin - or <code>null</code> if this server does not
     * support recycling. This method needs a connection already in place.
     *
     * @return a list of the server items that are currently in the recycle bin - can be <code>null</code>
     * @throws FileSystemCoreException
     */
    public List<RecycleBinItem> getTrashItems() throws FileSystemCoreException {
        // null, not an empty list, means no trash bin support, which includes not being logged in.
        // The filter is computed from the current server version rather than taken from
        // m_allFilter.
        if (!getServerFeatures().supportsTrashBin()) {
            return null;
        }
        ITrashBinContentResponse trashItems =
                getTrashBean().getContent(
                    new TrashBinContentRequest(RepositoryFilter.getAllFilter(getServerFeatures().serverVersion()),
                        m_srvContext));
        if (trashItems.success()) {
            return trashItems.getTrashContent();
        }
        throw new FileSystemCoreException(
            FileSystemCoreException.createErrorStatusFromServerMsg(trashItems.getServerMessage()));
    }

    /**
     * Deletes a particular item from the server's trash bin.
     *
     * @param trashItem the item to be deleted
     * @return <code>true</code> if the operation was successful, <code>false</code> if not
     * @throws FileSystemCoreException
     */
    public boolean deleteTrashItem(final RecycleBinItem trashItem) throws FileSystemCoreException {
        // false only means the trash bin is unsupported. A failure on the server throws.
        if (!getServerFeatures().supportsTrashBin()) {
            return false;
        }
        ITrashDeleteResponse response = getTrashBean().deletePermanently(new TrashDeleteRequest(trashItem, m_srvContext));
        if (response.success()) {
            return true;
        }
        throw new FileSystemCoreException(
            FileSystemCoreException.createErrorStatusFromServerMsg(response.getServerMessage()));
    }

    /**
     * Restores a particular item from the server's trash bin into a given folder and with an optionally changed name.
     *
     * @param trashItem the item to be restored
     * @param destination the destination folder where the restored item is to be placed
     * @param targetName the new name of the restored item
     * @return <code>true</code> if the operation was successful, <code>false</code> otherwise
     * @throws FileSystemCoreException
     */
    public boolean restoreTrashItem(final RecycleBinItem trashItem, final WorkflowGroupItem destination,
        final String targetName) throws FileSystemCoreException {
        // As for deleting, false means the trash bin is unsupported, and a server failure throws.
        if (!getServerFeatures().supportsTrashBin()) {
            return false;
        }
        ITrashRestoreResponse response =
                getTrashBean().restoreItem(
                    new TrashRestoreRequest(trashItem, destination, targetName, m_srvContext));
        if (response.success()) {
            return true;
        }
        throw new FileSystemCoreException(
            FileSystemCoreException.createErrorStatusFromServerMsg(response.getServerMessage()));
    }

    /**
     * Returns whether this file system should treat item names case sensitive. Since KNIME server item names must be
     * treated case insensitive, this function always returns <code>false</code>.
     *
     * @return always the value <code>false</code>
     */
    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    /**
     * Checks on the server features to find out whether user roles and rights are supported for this server connection.
     *
     * @return <code>true</code> if the server supports these features, <code>false</code> otherwise
     * @deprecated use {@link #getServerFeatures()} instead
     */
    @Deprecated
    public boolean hasRightsManagement() {
        return getServerFeatures().hasUserRightsManagement();
    }

    /**
     * Use to change the permissions of a group on the server.
     *
     * @param group group for which user rights are changes
     * @param wp serves as prototype for all permissions for that group
     * @throws FileSystemCoreException
     */
    public void
            recursivelyChangePermissions(final KnimeRemoteFileStore group, final WorkflowPermission wp)
                    throws FileSystemCoreException {
        // Only stores whose info is a group qualify. The check happens before any permission call.
        if (!(group.fetchInfo() instanceof KnimeRemoteGroupInfo)) {
            throw new FileSystemCoreException("Permissions can only be changed recursively on groups.");
        }
        try {
            getPermissionsBean().changePermissionsRecursively(group.getFullName(), wp);
        } catch (RepositoryException e) {
            throw new FileSystemCoreException(e.getMessage(), e);
        }
    }

    /**
     * @return the server address this file system is currently connected to
     */
    public String getServerAddress() {
        return m_srvContext != null ? m_srvContext.getServerAddress() : null;
    }

    /**
     * @return the user name this file system is currently connected by
     */
    public String getUser() {
        return m_srvContext != null ? m_srvContext.getUser() : null;
    }

    /**
     * @return the admin flag of the user that this file system is currently connected by
     */
    public boolean isAdmin() {
        // false when no context has been set.
        return m_srvContext != null ? m_srvContext.isAdmin() : false;
    }

    /**
     * Retrieves the server info page from the server - in HTML format String is returned that can be typically
     * displayed in the "Error Log" or "Server response" panel of the KNIME client.
     *
     * @return a String that contains the server info page in HTML format
     */
    public String getServerInfo() {
        if (m_srvContext == null) {
            return "<b>Not connected!</b><p>Please connect to server before requesting server information.</p>";
        }
        Server2RepositoryBeanRemote remoteFS = getFileSystemBean();
        IServerInfoResponse result = remoteFS.getServerInfo(new ServerInfoRequest(m_srvContext));
        // A failed response without a server message falls through and returns whatever server
        // info it holds.
        if (!result.success() && result.getServerMessage() != null) {
            return "Error while retrieving server info: " + result.getServerMessage().getMessage();
        }
        return result.getServerInfo();
    }

    private void doUpdateCache(final boolean forceFullUpdate) {
        if (m_srvContext == null) {
            return;
        }

        RepositoryContent cnt = m_repositoryContentRef.get();
        if (cnt == null) {
            cnt = DEFAULT_ITEMS;
        }
        // Built once from the current content's timestamp and reused for every attempt. With no
        // cache yet, the default content's timestamp of -1 is sent.
        RepositoryContentRequest update =
                new RepositoryContentRequest(cnt.getTimestamp(), m_allFilter, m_srvContext);
        long maxAttempts = 4;
        long sleep = 250;
        // Makes up to 4 attempts with doubling pauses of 250, 500 and 1000 ms between them. That
        // is at most 1.75 s of sleeping before the last attempt.
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                RepositoryContent newCnt =
                        forceFullUpdate ? getFileSystemBean().getNewRepositoryContent(update) : getFileSystemBean()
                            .getRepositoryContent(update);
                switch (newCnt.getStatus()) {
                    // Unchanged content keeps the cache and notifies nobody.
                    case NotChanged:
                        break;
                    default:
                        // Any other status replaces the whole cached content, and listeners
                        // receive null as the name.
                        m_repositoryContentRef.set(newCnt);
                        for (InfoChangeListener l : m_cacheUpdateListener) {
                            // A listener that throws must not stop the others from being notified
                            // or abort the update.
                            try {
                                l.infoChanged(null);
                            } catch (Throwable t) {
                                LOGGER.error(
                                    "Error while notifying listener of new server content: " + t.getMessage(), t);
                            }
                        }
                        break;
                }
                break;
            } catch (final Exception ex) {
                if (i < maxAttempts) {
                    LOGGER.info("Cache update failed (" + ex.getMessage() + "), " + "retrying in " + sleep + "ms", ex);
                    try {
                        Thread.sleep(sleep);
                        sleep += sleep;
                    } catch (final InterruptedException e) {
                        // Restores the interrupt flag and gives up, leaving the cached content as
                        // it was. Failure listeners are not called.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    // After the last failed attempt the cache falls back to the single root group,
                    // so waitingForServerInit returns true again. Only listeners that also
                    // implement UpdateFailListener are told.
                    m_repositoryContentRef.set(DEFAULT_ITEMS);
                    for (InfoChangeListener l : m_cacheUpdateListener) {
                        if (l instanceof UpdateFailListener) {
                            try {
                                ((UpdateFailListener)l).updateFailed(ex);
                            } catch (Throwable t) {
                                // it's OK to ignore errors thrown by listeners
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests an incremental update of the cached server content and waits for it to finish. Does nothing if an
     * update is already pending.
     */
    public void updateCacheOnNewContent() {
        // The check is not atomic with updateCache. If a marker appears in between, updateCache
        // joins it anyway. When nothing is pending, this runs an incremental update and waits for
        // it.
        if (m_updateObjectReference.get() == null) {
            updateCache(true, false);
        }
    }

    /**
     * Requests a full update of the cached server content. If an update is already pending, it is joined.
     *
     * @param wait whether to wait until finished downloading server content (<code>true</code>) or not
     */
    public void updateCache(final boolean wait) {
        updateCache(wait, true);
    }

    /**
     * Merges concurrent requests into at most one pending update. The loop either installs a new
     * marker, swaps a pending incremental marker for a full one that shares its barrier, or joins
     * the pending marker as it is. Only the caller that installed a new marker submits the
     * background task, so each pending marker is served by exactly one task.
     */
    private void updateCache(final boolean wait, final boolean forceFullUpdate) {
        UpdateMarker oldUpdateObject;
        UpdateMarker newUpdateObject;
        do {
            oldUpdateObject = m_updateObjectReference.get();
            if (oldUpdateObject == null) {
                newUpdateObject = new UpdateMarker(forceFullUpdate);
            } else if (!oldUpdateObject.isPerformFullUpdate() && forceFullUpdate) {
                // The derived marker shares its semaphore and done flag with the marker it
                // replaces, so callers already waiting on the old marker are woken by the same
                // notifyAll.
                newUpdateObject = new UpdateMarker(oldUpdateObject);
            } else {
                newUpdateObject = oldUpdateObject;
            }
        } while (!m_updateObjectReference.compareAndSet(oldUpdateObject, newUpdateObject));

        if (oldUpdateObject == null) {
            // (we hold the initial UpdateMarker)
            SERVER_UPDATE_EXECUTOR.submit(new Callable<Void>() {

                @Override
                public Void call() {
                    // Claims the marker before downloading. Requests that arrive from here on see
                    // null and queue a new task, so a change made while this download runs is
                    // picked up by a later update instead of being marked done by this one.
                    // getAndSet also picks up a marker that was upgraded to full after submission.
                    UpdateMarker updateObject = m_updateObjectReference.getAndSet(null);
                    doUpdateCache(updateObject.isPerformFullUpdate());
                    Object semaphore = updateObject.getSemaphore();
                    synchronized (semaphore) {
                        // Each marker is claimed and marked done by exactly one task, so the flag
                        // is still false here.
                        assert (!updateObject.isUpdateDone()) : "Can't have been set as updated yet.";
                        updateObject.setUpdateDone();
                        // setUpdateDone must run while the semaphore is held, as UpdateMarker
                        // asserts.
                        semaphore.notifyAll();
                    }
                    return null;
                }
            });
        }

        if (wait) {
            Object semaphore = newUpdateObject.getSemaphore();
            synchronized (semaphore) {
                // maxDelay only feeds the log message; delay is the remaining budget.
                long maxDelay = 3 * 60 * 1000L; // 3min
                long delay = 3 * 60 * 1000L; // 3min
                try {
                    // The loop guards against spurious wakeups. Each pass subtracts the time
                    // actually waited: a wakeup after 100 s leaves 80 s of the 180 s budget.
                    while (!newUpdateObject.isUpdateDone() && delay > 0L) {
                        long start = System.currentTimeMillis();
                        semaphore.wait(delay);
                        long waitDelay = System.currentTimeMillis() - start;
                        delay -= waitDelay;
                    }
                    // On timeout the update keeps running in the background, and this caller
                    // returns without fresh content.
                    if (!newUpdateObject.isUpdateDone()) {
                        LOGGER.error("Timeout while waiting for server update (waited for " + maxDelay / 1000 + "s)");
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("Server update thread was interrupted", e);
                }
            }
        }
    }

    /**
     * Requests a full update of the cached server content. Waits for the update to finish only if the system property
     * "com.talbetia.enterprise.client.filesystem.waitForCacheUpdate" is set.
     */
    public void updateCache() {
        // The system property is read once, when the class loads.
        updateCache(NO_BACKGROUND_CACHE_UPDATE);
    }

    /**
     * Logs out from the server if a user is logged in.
     */
    public void dispose() {
        // Only logs out. The context, cache and REST path remain.
        if (m_srvContext != null && m_srvContext.isLoggedIn()) {
            m_srvContext.logout();
        }
    }

    /**
     * Adds a new listener to the file system reporting even changes about (sub- )workflows.
     *
     * @param listener the listener to be added
     */
    public void addCacheUpdateListener(final InfoChangeListener listener) {
        m_cacheUpdateListener.add(listener);
    }

    /**
     * Removes the listener from this file system.
     *
     * @param listener the listener to be removed
     */
    public void removeCacheUpdateListener(final InfoChangeListener listener) {
        m_cacheUpdateListener.remove(listener);
    }

    /**
     * Returns a message describing the cause of the given exception.
     *
     * @param t the exception to produce a message for
     * @return message summarizing the given exception
     */
    public static String getCauseMessage(final Throwable t) {
        return AbstractServerContext.getCauseMessage(t);
    }

    /**
     * Each bean getter throws IllegalStateException until setRemoteLocation has succeeded. None of
     * them checks the login state.
     */
    Server2RepositoryBeanRemote getFileSystemBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getRemoteRepository();
    }

    Server2WorkflowUploadBeanRemote getWorkflowUploadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getWorkflowUploadBean();
    }

    WorkflowDownloadBeanRemote getWorkflowDownloadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getWorkflowDownloadBean();
    }

    FileDownloadBeanRemote getFileDownloadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getFileDownloadBean();
    }

    FileUploadBeanRemote getFileUploadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getFileUploadBean();
    }

    ExecutorBeanRemote getExecutorBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getExecutorBean();
    }

    WorkflowPoolManagerBeanRemote getJobPoolBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getWorkflowPoolBean();
    }

    SchedulerBeanRemote getSchedulerBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getSchedulerBean();
    }

    ServerPermissionsRemote getPermissionsBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getPermissionsBean();
    }

    /**
     * @return the {@link TrashBeanRemote} of the server context
     */
    TrashBeanRemote getTrashBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getTrashBean();
    }

    /**
     * @return the {@link VersioningBeanRemote} of the server context
     */
    VersioningBeanRemote getVersioningBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getVersioningBean();
    }

    URI getWorkflowURI(final String workflowPath) {
        if (m_srvContext == null) {
            // Unlike the bean getters, the URI builders throw IllegalArgumentException when there
            // is no context. A syntax error yields null rather than an exception.
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        try {
            return new URI("knimefs", m_srvContext.getUser(), m_srvContext.getHost(), m_srvContext.getPort(),
                workflowPath, null, null);
        } catch (URISyntaxException e) {
            LOGGER.debug("Invalid URI for path " + workflowPath, e);
            return null;
        }
    }

    URI getExecWorkflowURI(final String workflowPath, final ExecFlowID execId) {
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        try {
            // A null id is encoded as "??:0" in the exec query.
            String id = "??:0";
            if (execId != null) {
                id = execId.toString();
            }

            return new URI("knimefs", m_srvContext.getUser(), m_srvContext.getHost(), m_srvContext.getPort(),
                workflowPath, QueryUtils.getExecQueryFromID(id), null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    URI getScheduledWorkflowURI(final String workflowPath, final String scheduledId) {
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        try {
            return new URI("knimefs", m_srvContext.getUser(), m_srvContext.getHost(), m_srvContext.getPort(),
                workflowPath, QueryUtils.getScheduledQueryFromID(scheduledId), null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Static convenience function that checks whether the given path is syntactically valid, i.e. it doesn't start
     * with a dot and contains none of the characters <code>*?#:"&lt;&gt;|</code>.
     *
     * @param path The path to check. A <code>null</code> path is considered valid.
     * @return <code>true</code> if the path doesn't contain illegal characters
     * @keep
     */
    public static boolean isValidPath(final String path) {
        // null counts as valid, and slashes and backslashes are allowed. For example, "a/b" is
        // valid, while ".a" and "a:b" are not.
        if (path != null) {
            if (path.startsWith(".")) {
                return false;
            }
            for (int i = 0; i < path.length(); i++) {
                if ("*?#:\"<>|".indexOf(path.charAt(i)) >= 0) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * @param simplename the name to check
     * @return <code>false</code> if the name is not a valid path or contains a slash or backslash
     */
    public static boolean isValidFilename(final String simplename) {
        if (!isValidPath(simplename)) {
            return false;
        }
        // Valid only with no separator of either kind, so "a.txt" is valid and "a/b" or "a\b" is
        // not.
        if (simplename.indexOf('/') < 0 && simplename.indexOf('\\') < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts the given workflow path to a path inside this knime file system by replacing all occurrences of the
     * Windows file separator '\' by the standard separator '/' and making sure that the path starts with the '/' path
     * character.
     *
     * @param path the input path to convert
     * @return the converted path
     * @keep
     */
    public static String makeAbsolute(final String path) {
        // Only separators and the leading slash are normalized, so a\b becomes "/a/b". Trailing
        // and doubled slashes are kept.
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String p = path;
        if (p.indexOf('\\') >= 0) {
            p = p.replace('\\', '/');
        }
        if (p.charAt(0) != '/') {
            p = "/" + p;
        }
        return p;
    }

    /**
     * Returns the last segment of the given workflow path.
     *
     * @param path the workflow path
     * @return the name of the last segment
     * @keep
     */
    public static String lastSegment(final String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // sep remembers which separator was found last, and only that character is skipped as a
        // trailing separator below.
        char sep = 0;
        int i = path.length();
        while (--i >= 0) {
            sep = path.charAt(i);
            if (sep == '/' || sep == '\\') {
                break;
            }
        }
        if (i < 0) {
            return path;
        }
        // Worked example: for "/a/b/" the scan stops at i=4, endIdx is trimmed to 4, i moves to 2,
        // and "b" is returned. "/" returns "" and "a" returns "a".
        int endIdx = path.length();
        // skip trailing separators
        while (i == endIdx - 1) {
            endIdx--;
            i = path.lastIndexOf(sep, i - 1);
        }
        if (endIdx <= 0) {
            return "";
        }
        if (i < 0) {
            return path.substring(0, endIdx);
        }
        return path.substring(i + 1, endIdx);
    }

    /**
     * Returns the file store URI path without its last segment, i.e. if the path is "/test/a/b", the result is "/test/a"
     * and if the path is "/test" the result is "/", which equals the root of the file system.
     *
     * @param path the workflow path
     * @return the URI path of the file store without its last segment
     */
    public static String removeLastSegment(final String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String p = path;
        if (p.indexOf('\\') >= 0) {
            p = p.replace('\\', '/');
        }
        // Three passes: skip trailing slashes, walk back to the previous slash, then skip that run
        // of slashes. "/test/a/" gives "/test", "a//b" gives "a", and both "test" and "/test" give
        // "/".
        int i = p.length() - 1;
        while (i > 0 && p.charAt(i) == '/') {
            i--;
        }
        if (i == 0) {
            return "/";
        }
        while (i > 0 && p.charAt(i) != '/') {
            i--;
        }
        if (i == 0) {
            return "/";
        }
        while (i > 0 && p.charAt(i) == '/') {
            i--;
        }
        return p.substring(0, i + 1);
    }

    /**
     * @return <code>true</code> if the user is authenticated and logged in to the server
     */
    public boolean isAuthenticated() {
        if (m_srvContext != null && m_srvContext.isLoggedIn()) {
            return true;
        }

        return false;
    }

    /**
     * Checks on the server features to find out whether the server can host metanode templates.
     *
     * @return <code>true</code> if the server supports the storage of metanode templates, <code>false</code>
     *         otherwise
     * @deprecated use directly via {@link #getServerContext()}
     */
    @Deprecated
    public boolean canHostMetaNodeTemplates() {
        // Reads the context directly, so it fails before setRemoteLocation and does not fall back
        // to UNKNOWN_FEATURES while logged out.
        return m_srvContext.getServerFeatures().canHostMetanodeTemplates();
    }

    /**
     * Checks on the server features to find out whether the server can host data files, such as CSV table files.
     *
     * @return <code>true</code> if the server supports data files, <code>false</code> otherwise
     * @deprecated use directly via {@link #getServerContext()}
     */
    @Deprecated
    public boolean canHostDataFiles() {
        // Reads the context directly, so it fails before setRemoteLocation and does not fall back
        // to UNKNOWN_FEATURES while logged out.
        return m_srvContext.getServerFeatures().canHostDataFiles();
    }

    /**
     * Returns the context of the server connection, which provides the services to the server.
     *
     * @return the server context
     */
    public IServerContext getServerContext() {
        return m_srvContext;
    }

    /**
     * Returns the REST path of the server, if the server supports REST.
     *
     * @return Optional String containing the path of the REST server access
     */
    public Optional<String> getRESTPath() {
        return m_RESTPath;
    }
}
