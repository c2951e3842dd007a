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
import java.lang.Thread.UncaughtExceptionHandler;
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
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.MutableBoolean;
import org.knime.core.util.Version;

/**
 * Implementation of the {@link RemoteFileSystem} interface to connect to a KNIME Server. The server location has to be
 * set via {@link #setRemoteLocation(String, String)} (or implicitly via {@link #getStore(URI)}) and the user has to log
 * in via one of the <code>setPassword</code> methods before the server content can be fetched.
 * <p>
 * The server content is cached locally and updated in a background thread, see {@link #updateCache()}.
 */
public class KnimeRemoteFileSystem extends FileSystem implements RemoteFileSystem {

    /** Description of features if not connected. */
    private static final ServerFeatures UNKNOWN_FEATURES = new ServerFeatures() {

        // Serialization writes and reads nothing; the object carries no state.
        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        }

        @Override
        public boolean supportsExecution() {
            return false;
        }

        @Override
        public boolean supportsReportGeneration() {
            return false;
        }

        @Override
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

        @Override
        public boolean supportsPermissionInheritance() {
            return false;
        }

        @Override
        public boolean respondsToRequests() {
            return false;
        }

        @Override
        public int maximumNumberOfUsers() {
            return 0;
        }

        @Override
        public Version serverVersion() {
            // Version 0.0.0 marks a server that is not connected; setRemoteLocation builds its
            // filter from it.
            return new Version(0, 0, 0);
        }

        @Override
        public boolean supportsDefaultMountIDs() {
            return false;
        }

        @Override
        public boolean supportsSnapshots() {
            return false;
        }

        @Override
        public String[] supportedReportFormats() {
            // Even without a connection, the standard report formats are offered.
            return ServerFeaturesResponse.getStandardReportFormats();
        }
    };

    /**
     * If set, {@link #updateCache()} waits until the update of the server content has finished instead of returning
     * immediately.
     * <p>
     * Default: <code>false</code>.
     */
    private static final boolean NO_BACKGROUND_CACHE_UPDATE = Boolean.getBoolean("com.talbetia.enterprise.client.filesystem.waitForCacheUpdate");

    static final NodeLogger LOGGER = NodeLogger.getLogger(KnimeRemoteFileSystem.class);

    /** List of cache update listeners. */
    private final CopyOnWriteArraySet<InfoChangeListener> m_cacheUpdateListener = new CopyOnWriteArraySet<>();

    /**
     * The server context. Not <code>null</code> after successfull call to {@link #setRemoteLocation(String, String)}.
     */
    private AbstractServerContext m_srvContext;
    /**
     * Built once in setRemoteLocation and reused for every cache update request.
     */
    private RepositoryFilter m_allFilter;
    /**
     * Replaced on each successful login; stays empty if the server does not support REST.
     */
    private Optional<String> m_RESTPath = Optional.empty();

    /**
     * <code>true</code> if we don't have a copy of the server content yet (fetching first time after creation of the
     * store or after logout), <code>false</code> otherwise.
     */
    private final AtomicBoolean m_firstFetchAfterLogin = new AtomicBoolean(true);

    /** <code>true</code> while the repository is fetched for the first time after login. */
    private boolean m_isFetching;

    /**
     * Reference to the current 'update object' which exists for the time of a repository fetching and which can be used
     * to wait for the finishing of that fetching. It is replaced while fetching. That object is only used as semaphore
     * and not for communicating anything.
     */
    private final AtomicReference<UpdateMarker> m_updateObjectReference = new AtomicReference<>();

    /**
     * This is the future of the currently running (or last finished) repository fetching. It can be used to wait until
     * the fetching is finished. It is replaced for each fetching and is <code>null</code> after {@link #dispose()}.
     * <br>
     * The field is needed to cancel the fetching in the dispose method, as the update executor is shared between all
     * instances and can't be shut down here.
     */
    private final AtomicReference<Future<Void>> m_updateFutureReference = new AtomicReference<>();

    /**
     * The content of the current repository. <code>null</code> until a login happened, afterwards it may be the empty
     * default content (if server has no content, but mainly if it was not fetched yet).
     */
    private final AtomicReference<RepositoryContent> m_repositoryContentRef = new AtomicReference<>(null);

    /**
     * Root group "/" with no rights. It stands for content that was not fetched, or was reset
     * after a failed update, and is recognised by identity in waitingForServerInit().
     */
    private static final RepositoryContent DEFAULT_ITEMS = new RepositoryContent(new ServerItems(new ServerItem[]{
        new WorkflowGroupItem("/", "", new Permission("", Permission.NO_RIGHTS))}),
        RepositoryContent.RepositoryContentStatus.NewContent, -1, -1);

    /**
     * Executor for server retrieval operations.
     */
    private static final ExecutorService SERVER_UPDATE_EXECUTOR =
        Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                // One worker thread is shared by all instances, so cache updates of different file
                // systems run one after another.
                final Thread t = new Thread(r, "KNIME-SERVER-Content-Update");
                t.setPriority(Thread.NORM_PRIORITY);
                t.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {

                    // Exceptions from a submitted Callable are kept in its Future. This handler
                    // only sees failures that escape the task outside that Future.
                    @Override
                    public void uncaughtException(final Thread t, final Throwable e) {
                        LOGGER.error("Uncaught exception in KNIME-SERVER-Content-Update thread", e);
                    }
                });
                return t;
            }
        });

    /**
     * Creates the instance.
     *
     * @note No server connection and no background cache update is performed in the constructor.
     *
     */
    public KnimeRemoteFileSystem() {
    }

    /**
     * Provide a remote location to connect to. Can only be set once. This is done before a login attempt.
     *
     * @param serverAddress the http address of the server
     * @param user the account name
     * @throws IllegalStateException If the remote location was set already.
     */
    public void setRemoteLocation(final String serverAddress, final String user) {
        // The context can be set only once. After a failed attempt it is still null and a new
        // location may be given.
        if (m_srvContext != null) {
            throw new IllegalStateException("Remote location of file system can be set only once.");
        }
        if ((serverAddress == null) || serverAddress.isEmpty()) {
            throw new IllegalArgumentException("Server address for remote location can't be null");
        }
        if ((user == null) || user.isEmpty()) {
            throw new IllegalArgumentException("Please provide username to connect to remote location");
        }
        try {
            m_srvContext = AbstractServerContext.createServerContext(serverAddress, user);
            // While the new context is not logged in, getServerFeatures() returns
            // UNKNOWN_FEATURES. The filter is then built for version 0.0.0.
            m_allFilter = RepositoryFilter.getAllFilter(getServerFeatures().serverVersion());
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            throw new IllegalArgumentException("Connection failed: " + msg, e);
        }
        // Content stays null until a login succeeds; waitingForServerInit() treats that as
        // waiting.
        m_repositoryContentRef.set(null);
    }

    /**
     * Sets the password by which the user is logged into the server and logs in immediately.
     *
     * @param password The password.
     *
     * @throws IllegalStateException If the remote location was not set yet.
     */
    @Deprecated
    public void setPassword(final String password) {
        if (m_srvContext == null) {
            throw new IllegalStateException("Remote location of file system must be set "
                + "before setting the password.");
        }
        try {
            // This login gets a fresh false flag, so it cannot be cancelled from outside.
            m_srvContext.login(password, new AtomicBoolean(false));
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            throw new IllegalArgumentException(msg, e);
        }
        // The REST path is read only when the server says it supports REST; the getter's null is
        // mapped to an empty Optional.
        if (m_srvContext.getServerFeatures().supportsREST()) {
            m_RESTPath = Optional.ofNullable(m_srvContext.getVersionCheckerBean().getRESTPath());
        } else {
            m_RESTPath = Optional.empty();
        }
        // Same as the monitored login. Content is set only after a login that did not throw.
        m_repositoryContentRef.set(DEFAULT_ITEMS); // Waiting for initial fill with a server update.
    }

    /**
     * Sets the password by which the user is logged into the server and logs in immediately in a separate thread. The
     * login is waited for at most 60 seconds.
     *
     * @param password The password.
     * @param progressMonitor A monitor which can be used to cancel the login. May be <code>null</code> (then no monitor
     *            is given). The monitor must not have begun already.
     * @return A status indication about how the call completed. {@link IStatus#OK} means that the login was successful.
     *         The state will be {@link Status#CANCEL} if the progress monitor is canceled during the wait. The state
     *         will be {@link Status#ERROR} if the login timed out or failed.
     * @throws IllegalStateException If the remote location was not set yet.
     */
    public IStatus setPassword(final String password, final IProgressMonitor progressMonitor) {
        final IProgressMonitor monitor = (progressMonitor != null) ? progressMonitor : new NullProgressMonitor();
        if (m_srvContext == null) {
            throw new IllegalStateException("Remote location of file system must be set "
                + "before setting the password.");
        }
        final AtomicReference<Throwable> throwable = new AtomicReference<Throwable>();
        // Seeded from the monitor, so a monitor cancelled before the call hands an already-set
        // cancel flag to the login.
        final AtomicBoolean cancelFlag = new AtomicBoolean(monitor.isCanceled());
        Thread t = new Thread(new Runnable() {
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
        // 120 polls of 500 ms each bound the wait to 60 seconds. The monitor gets one work unit
        // per poll. The loop runs at least once and ends when the login thread finishes, the count
        // reaches 0, or the monitor is cancelled.
        final int connectTimeInSeconds = 120;
        int count = connectTimeInSeconds;
        monitor.beginTask("Attempting to log in on host \"" + getServerAddress() + "\"", count);
        final long checkIntervalInMS = 500;
        do {
            monitor.worked(1);
            try {
                t.join(checkIntervalInMS);
            } catch (InterruptedException e) {
                // An interrupt of the waiting thread is treated as a cancel by the user.
                monitor.setCanceled(true);
            }
        } while (t.isAlive() && (--count > 0) && !monitor.isCanceled());
        monitor.done();

        final String msgPart = "Connecting " + "to server \"" + getServerAddress() + "\" ";
        // Login state is checked first, so a login that completes just as the wait times out or is
        // cancelled still counts as success.
        if (m_srvContext.isLoggedIn()) {
            if (m_srvContext.getServerFeatures().supportsREST()) {
                m_RESTPath = Optional.ofNullable(m_srvContext.getVersionCheckerBean().getRESTPath());
            } else {
                m_RESTPath = Optional.empty();
            }
            // Content becomes DEFAULT_ITEMS rather than null. This marks the file system as logged
            // in but not yet filled, until the first cache update replaces it.
            m_repositoryContentRef.set(DEFAULT_ITEMS); // Waiting for initial fill with a server update.
            return new Status(IStatus.OK, "com.talbetia.enterprise.client.filesystem", msgPart + "was successful.");
        } else if (monitor.isCanceled()) { // == !isLoggedIn && isCanceled
            LOGGER.debug("Login canceled");
            // Setting the flag and interrupting the thread lets the still-running login abort; the
            // thread is not joined again.
            cancelFlag.set(true);
            t.interrupt();
            return new Status(IStatus.CANCEL, "com.talbetia.enterprise.client.filesystem", msgPart + "canceled.");
        } else if (count <= 0) {
            cancelFlag.set(true);
            t.interrupt();
            return new Status(IStatus.ERROR, "com.talbetia.enterprise.client.filesystem", msgPart + "timed out.");
        } else if (throwable.get() != null) {
            final String msg = msgPart + "failed.";
            LOGGER.warn(msg, throwable.get());
            return new Status(IStatus.ERROR, "com.talbetia.enterprise.client.filesystem", msgPart + "failed.",
                throwable.get());
        } else {
            return new Status(IStatus.ERROR, "com.talbetia.enterprise.client.filesystem", msgPart
                + "failed for unknown reasons.");
        }
    }

    /**
     * Creates a store for a URI with scheme "knimefs". If no remote location is set yet, it is set from the host, port
     * and user info of the URI. Otherwise host and port of the URI must match the remote location.
     */
    @Override
    public IFileStore getStore(final URI uri) {
        String scheme = uri.getScheme();
        // Scheme matching ignores case, so "KNIMEFS" is accepted.
        if ((scheme == null) || !"knimefs".equals(scheme.toLowerCase())) {
            throw new IllegalArgumentException("KNIME remote file system handles only scheme 'knimefs'");
        }
        // Once connected, a URI without a host uses the connected host; a different host is
        // refused. A port of -1 (none given) likewise uses the connected port.
        if (m_srvContext == null) {
            // not connected yet, a host is needed to set the remote location
            if ((uri.getHost() == null) || uri.getHost().isEmpty()) {
                throw new IllegalArgumentException("Host for remote location must be set");
            }
        } else if ((uri.getHost() != null) && !m_srvContext.getHost().equals(uri.getHost())) {
            // different host than already connected to
            throw new IllegalArgumentException("KNIME remote file system can't connect to a different host (preset: "
                + m_srvContext.getHost() + ", request: " + uri.getHost() + ")");
        }
        if (m_srvContext == null) {
            // not connected yet, a port is needed to set the remote location
            if (uri.getPort() < 0) {
                throw new IllegalArgumentException("Port for remote location connection must be set");
            }
        } else if ((uri.getPort() >= 0) && (m_srvContext.getPort() != uri.getPort())) {
            // different port than already connected to
            throw new IllegalArgumentException(
                "KNIME remote file system can't connect through a different port (preset: " + m_srvContext.getPort()
                    + ", request: " + uri.getPort() + ")");
        }
        // When connected, the store URI is rebuilt from the context's user, host and port. Stores
        // therefore never carry user info or an address other than the connection's, whatever the
        // URI held.
        URI copy = uri;
        if (m_srvContext != null) {
            try {
                // TODO here the query should be separated, it is needed for exec and schedule
                // Alternatively make a proper String and parse that - for now the hierarchical constructor is used.
                copy =
                    new URI(uri.getScheme(), m_srvContext.getUser(), m_srvContext.getHost(), m_srvContext.getPort(),
                        uri.getPath(), uri.getQuery(), uri.getFragment());
            } catch (URISyntaxException e) {
                /* should never happen, because the URI was constructed with all the fields which it has already */
            }
        } else {
            // On first use the location comes from the URI. Its user info becomes the account
            // name, so a URI without user info fails in setRemoteLocation.
            setRemoteLocation(
                "http://" + copy.getHost() + ":" + copy.getPort(),
                copy.getUserInfo());
        }
        try {
            return createKnimeFileStoreFromURI(copy);
        } catch (FileSystemCoreException e) {
            LOGGER.error("Unable to create file store from URI " + uri.toString(), e);
            throw new IllegalArgumentException(e);
        }
    }

    private IFileStore createKnimeFileStoreFromURI(final URI uri) throws FileSystemCoreException {
        // The query decides whether the URI points to an executed or a scheduled workflow.
        Map<String, String[]> query = QueryUtils.parseQueryParams(uri.getRawQuery());
        // A URI without a query becomes a plain repository store.
        if (query.size() == 0) {
            return new KnimeRemoteFileStore(this, uri);
        } else if (query.size() > 0) {
            // "exec" is checked before "scheduled", so a URI carrying both yields an executed
            // workflow store. Each must have exactly one non-empty value.
            String[] execId = query.get("exec");
            if (execId != null) {
                if (!((execId.length != 1) || (execId[0] == null) || execId[0].isEmpty())) {
                    return new KnimeRemoteWorkflowInMem(this, uri);
                }
                throw new IllegalArgumentException("KNIME remote file system can't create a store for the specified URI: "
                    + uri.toString());
            }
            String[] schedId = query.get("scheduled");
            if (schedId != null) {
                if (!((schedId.length != 1) || (schedId[0] == null) || schedId[0].isEmpty())) {
                    return new KnimeRemoteWorkflowScheduled(this, uri);
                }
                throw new IllegalArgumentException("KNIME remote file system can't create a store for the specified URI: "
                    + uri.toString());
            }
            // A query holding neither "exec" nor "scheduled" is refused rather than ignored.
            throw new IllegalArgumentException("KNIME remote file system can't create a store for the specified URI: "
                + uri.toString());
        } else {
            return new KnimeRemoteFileStore(this, uri);
        }
    }

    /**
     * Checks if the initial server content is (still) awaited.
     *
     * @return <code>true</code> if no content is set or the current content is still the empty default content,
     *         <code>false</code> if content has been received from the server.
     */
    public boolean waitingForServerInit() {
        // Compared by identity, so only the shared DEFAULT_ITEMS instance counts as "not filled
        // yet", never an equal but separate object.
        if ((m_repositoryContentRef.get() == DEFAULT_ITEMS) || (m_repositoryContentRef.get() == null)) {
            return true;
        }
        return false;
    }

    /**
     * Get the current {@link ServerItems}. This is usually not <code>null</code> if server is
     * connected. This method is internal. We should secure the access
     *
     * @return the current ServerItems objects, possibly <code>null</code>
     *
     */
    ServerItems getServerItems() {
        RepositoryContent cnt = m_repositoryContentRef.get();
        return cnt == null ? null : cnt.getServerItems();
    }

    /**
     * Get the current {@link ServerItem} for the specified URI. This method is internal.
     *
     * @param uri The uri to get the server item for. The URI must contain server address and user.
     * @return the ServerItems object for the specified URI, or <code>null</code> if not found.
     *
     */
    ServerItem getServerItem(final URI uri) {
        RepositoryContent cnt = m_repositoryContentRef.get();
        return cnt == null ? null : cnt.getServerItems().get(uri);
    }

    /**
     * Get the names of all children of the provided parent. Used internally for the {@link KnimeRemoteFileStore}.
     *
     * @param parent the parent store, can't be <code>null</code>.
     * @return names of the children or an empty array if none, if the parent is not found or if no content is
     *         available.
     * @throws FileSystemCoreException If the access to the ServerItems fails.
     *
     */
    // This package private for use in store
    String[] getChildrenNames(final IFileStore parent) throws FileSystemCoreException {
        ServerItems serverItems = getServerItems();
        if (serverItems == null) {
            return new String[0];
        }
        // Content and parent are looked up separately. If the content is replaced in between, the
        // parent is found in the newer content.
        ServerItem si = getServerItem(parent.toURI());
        if (si == null) {
            return new String[0];
        }
        Collection<ServerItem> children = serverItems.getChildren(si);
        if ((children == null) || (children.size() == 0)) {
            return new String[0];
        }
        // Unlike createChildrenFor, the names keep the order in which getChildren returns them.
        String[] names = new String[children.size()];
        int i = 0;
        for (ServerItem c : children) {
            names[i++] = c.getName();
        }
        return names;
    }

    /**
     * Creates stores for all children of the provided parent, sorted case-insensitively by name. Used internally for
     * the {@link KnimeRemoteFileStore}.
     *
     * @param parent the parent store, can't be <code>null</code>.
     * @return stores of the children or an empty array if none, if the parent is not found or if no content is
     *         available.
     * @throws FileSystemCoreException If the access to the ServerItems fails.
     *
     */
    // This package private for use in store
    IFileStore[] createChildrenFor(final IFileStore parent) throws FileSystemCoreException {
        ServerItems serverItems = getServerItems();
        if (serverItems == null) {
            return new IFileStore[0];
        }
        ServerItem si = getServerItem(parent.toURI());
        if (si == null) {
            return new IFileStore[0];
        }
        Collection<ServerItem> children = serverItems.getChildren(si);
        if ((children == null) || (children.size() == 0)) {
            return new IFileStore[0];
        }

        ArrayList<IFileStore> result = new ArrayList<>(children.size());
        for (ServerItem c : children) {
            // Executed and scheduled children are addressed by their parent's path plus an id
            // query. All other children use their own path.
            if (c instanceof ExecFlowItem) {
                // for executions
                result.add(new KnimeRemoteWorkflowInMem(this, getExecWorkflowURI(
                    c.getParentPath(), ((ExecFlowItem)c).getId())));
            } else if (c instanceof ScheduledItem) {
                // for scheduling
                result.add(new KnimeRemoteWorkflowScheduled(this, getScheduledWorkflowURI(c.getParentPath(),
                    ((ScheduledItem)c).getId())));
            } else {
                result.add(new KnimeRemoteFileStore(this, getWorkflowURI(c.getPath())));
            }
        }
        IFileStore[] arrayresult = result.toArray(new IFileStore[result.size()]);
        // Names are compared lower-cased, in line with isCaseSensitive() returning false. The sort
        // uses the default locale.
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
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        // Empty paths map to the root; relative paths are made absolute. For example, "a/b"
        // becomes "/a/b".
        String p = path.toString();
        if ((p == null) || p.isEmpty()) {
            p = "/";
        } else if (p.charAt(0) != '/') {
            p = "/" + p;
        }
        return getStore(getWorkflowURI(p));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerFeatures getServerFeatures() {
        // Until logged in, every feature reports false and the version is 0.0.0.
        if ((m_srvContext == null) || !m_srvContext.isLoggedIn()) {
            return UNKNOWN_FEATURES;
        }
        return m_srvContext.getServerFeatures();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public List<RecycleBinItem> getTrashItems() throws FileSystemCoreException {
        // Returns null, not an empty list, when the server has no trash bin.
        if (!getServerFeatures().supportsTrashBin()) {
            return null;
        }
        ITrashBinContentResponse trashItems = getTrashBean().getContent(
            new TrashBinContentRequest(RepositoryFilter.getAllFilter(getServerFeatures().serverVersion()), m_srvContext));
        // A response without success is turned into an exception, so a null return means only that
        // the feature is unsupported.
        if (trashItems.success()) {
            return trashItems.getTrashContent();
        } else {
            throw new FileSystemCoreException(FileSystemCoreException.createErrorStatusFromServerMsg(trashItems
                    .getServerMessage()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteTrashItem(final RecycleBinItem trashItem) throws FileSystemCoreException {
        if (!getServerFeatures().supportsTrashBin()) {
            return false;
        }
        ITrashDeleteResponse response = getTrashBean().deletePermanently(new TrashDeleteRequest(trashItem, m_srvContext));
        if (response.success()) {
            return true;
        } else {
            throw new FileSystemCoreException(FileSystemCoreException
                    .createErrorStatusFromServerMsg(response.getServerMessage()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean restoreTrashItem(final RecycleBinItem trashItem, final WorkflowGroupItem destination, final String targetName)
            throws FileSystemCoreException {
        if (!getServerFeatures().supportsTrashBin()) {
            return false;
        }
        ITrashRestoreResponse response = getTrashBean()
                .restoreItem(new TrashRestoreRequest(trashItem, destination, targetName, m_srvContext));
        if (response.success()) {
            return true;
        } else {
            throw new FileSystemCoreException(FileSystemCoreException
                    .createErrorStatusFromServerMsg(response.getServerMessage()));
        }
    }

    /** @return <code>false</code>, always. */
    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    /**
     * @return the rightsManagement
     * @deprecated Use
     *             {@link #getServerFeatures()}{@link com.talbetia.enterprise.client.api.ServerFeatures#hasUserRightsManagement()}
     *             instead
     */
    @Deprecated
    public boolean hasRightsManagement() {
        return getServerFeatures().hasUserRightsManagement();
    }

    /**
     * Changes the permissions of the given group and everything below it.
     *
     * @param group the group to change the permissions of
     * @param wp the new permissions
     * @throws FileSystemCoreException If the store is no group or if the server call fails.
     */
    public void recursivelyChangePermissions(final KnimeRemoteFileStore group,
            final WorkflowPermission wp) throws FileSystemCoreException {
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
     * Changes the permissions of every workflow in the given group and its subgroups; the groups keep theirs.
     *
     * @param group the group whose workflows are changed
     * @param wp the new permissions
     * @throws FileSystemCoreException If the store is no group or if the server call fails.
     */
    public void recursivelyChangeFlowPermissions(final KnimeRemoteFileStore group, final WorkflowPermission wp)
        throws FileSystemCoreException {
        changeBelow(group, () -> getPermissionsBean().changeWorkflowPermissionsRecursively(group.toURI(), wp));
    }

    /**
     * Changes the permissions of the given group and of all groups within it; the workflows keep theirs.
     *
     * @param group the group to change the permissions of
     * @param wp the new permissions
     * @throws FileSystemCoreException If the store is no group or if the server call fails.
     */
    public void recursivelyChangeGroupPermissions(final KnimeRemoteFileStore group, final WorkflowPermission wp)
        throws FileSystemCoreException {
        changeBelow(group, () -> getPermissionsBean().changeWorkflowGroupPermissionsRecursively(group.toURI(), wp));
    }

    /** A change of permissions by the server. */
    private interface PermissionsChange {
        void run() throws RepositoryException;
    }

    private static void changeBelow(final KnimeRemoteFileStore group, final PermissionsChange change)
        throws FileSystemCoreException {
        if (!(group.fetchInfo() instanceof KnimeRemoteGroupInfo)) {
            throw new FileSystemCoreException("Permissions can only be changed recursively on groups.");
        }
        try {
            change.run();
        } catch (RepositoryException e) {
            throw new FileSystemCoreException(e.getMessage(), e);
        }
    }

    /**
     * @return the address of the KNIME Server that this file system connects to.
     */
    @Override
    public String getServerAddress() {
        return m_srvContext != null ? m_srvContext.getServerAddress() : null;
    }

    /**
     * @return The user name by which this client is logged into the KNIME Server we are connected to.
     */
    @Override
    public String getUser() {
        return m_srvContext != null ? m_srvContext.getUser() : null;
    }

    /** @return Whether the user of this is an administrator. */
    public boolean isAdmin() {
        return m_srvContext != null ? m_srvContext.isAdmin() : false;
    }

    /**
     * @return information about the server, or an error message if not connected or the request failed.
     */
    public String getServerInfo() {
        if (m_srvContext == null) {
            return "<b>Not connected!</b><p>"
                + "Please connect to server before requesting server information.</p>";
        }
        Server2RepositoryBeanRemote remoteFS = getFileSystemBean();
        IServerInfoResponse result = remoteFS.getServerInfo(new ServerInfoRequest(m_srvContext));
        // A failed response without a server message falls through and returns whatever server
        // info the response holds.
        if (!result.success() && (result.getServerMessage() != null)) {
            return "Error while retrieving server info: " + result.getServerMessage().getMessage();
        }
        return result.getServerInfo();
    }

    /** This method performs an update to the content of the server - sync!
     * <p>
     * The background operation is done by {@link #updateCache(boolean, boolean)}, which calls this method in a
     * different thread.
     */
    private void doUpdateCache(final boolean forceFullUpdate) {
        // Without a server context there is nothing to fetch; the cached content is left
        // untouched.
        if (m_srvContext == null) {
            return;
        }
        RepositoryContent cnt = m_repositoryContentRef.get();
        if (cnt == null) {
            cnt = DEFAULT_ITEMS;
        }
        // The request carries the timestamp of the content held now, so the server can answer
        // NotChanged. Before any content exists, the timestamp of DEFAULT_ITEMS is sent.
        RepositoryContentRequest update =
            new RepositoryContentRequest(cnt.getTimestamp(), m_allFilter, m_srvContext);
        // There are at most 4 attempts. The pause doubles after each failure, 250, 500, then 1000
        // ms, so a request that never succeeds sleeps 1750 ms in total.
        final long maxAttempts = 4;
        long sleep = 250;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                final RepositoryContent newCnt;
                if (forceFullUpdate) {
                    newCnt = getFileSystemBean().getNewRepositoryContent(update);
                } else {
                    newCnt = getFileSystemBean().getRepositoryContent(update);
                }
                // NotChanged leaves the content and m_isFetching as they are and notifies no
                // listener. Every other status replaces the content.
                switch (newCnt.getStatus()) {
                    case NotChanged:
                        // quit, just use the old content
                        break;
                    case NewContent:
                        // fall through ...
                    default:
                        m_repositoryContentRef.set(newCnt);
                        m_isFetching = false;
                        // notify listeners of new content
                        for (InfoChangeListener l : m_cacheUpdateListener) {
                            try {
                                // A null path tells listeners that the whole repository content
                                // changed. Each listener is guarded so that one failing listener
                                // does not stop the others.
                                l.infoChanged(null);
                            } catch (Throwable t) {
                                LOGGER.error("Error while notifying listener of new server content: "
                                    + t.getMessage(), t);
                            }
                        }
                        break;
                }
                // Any request that returns, changed or not, ends the retry loop.
                return; // quit the loop after a successful request, with or without content change
            } catch (Exception ex) {
                // After the last attempt the content falls back to DEFAULT_ITEMS, and
                // waitingForServerInit() reports true again. Only listeners that implement both
                // listener interfaces hear of the failure; exceptions they throw are swallowed.
                if (i == maxAttempts) {
                    // reset to empty content
                    m_repositoryContentRef.set(DEFAULT_ITEMS);
                    m_isFetching = false;
                    // notify listeners of the failure
                    for (InfoChangeListener l : m_cacheUpdateListener) {
                        if (l instanceof UpdateFailListener) {
                            try {
                                ((UpdateFailListener)l).updateFailed(ex);
                            } catch (Throwable e) {
                                // nothing to do
                            }
                        }
                    }
                } else {
                    LOGGER.info("Cache update failed (" + ex.getMessage() + "), retrying in "
                        + sleep + "ms", ex);
                    try {
                        // An interrupt here, for example from future.cancel(true) in dispose(),
                        // restores the interrupt flag and returns. The current content is kept and
                        // no listener is notified.
                        Thread.sleep(sleep);
                        sleep += sleep;
                    } catch (InterruptedException ex1) {
                        // restore interrupt (and exit)
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void updateCacheOnNewContent() {
        // Only request an incremental update (and wait for it) if no update is scheduled yet
        if (m_updateObjectReference.get() == null) {
            // A pending marker, full or incremental, already covers new content, so nothing extra
            // is queued and the caller does not wait.
            updateCache(true, false);
        }
    }

    /** Requests a full fetching of the server content which will be performed in the background.
     *
     * @param wait If set, the operation will only end after the fetching has finished. If <code>false</code>, it will
     *        only be requested. */
    public void updateCache(final boolean wait) {
        updateCache(wait, true);
    }

    /** Contact the server. This call returns as soon as it is requested - but some time before the update will be done.
     * If <code>wait</code> is set to <code>true</code>, the method will only end after the fetching has finished.<br>
     * If truly new content has been received, all listener of cache updates are notified.
     *
     * @param wait If set, the operation will only end after the fetching has finished.
     * @param forceFullUpdate If set to <code>true</code>, a full update is requested. If an update is already scheduled
     *        but not full, it is turned into a full update; no additional update will be scheduled. */
    private void updateCache(final boolean wait, final boolean forceFullUpdate) {
        // Ensures at most one pending update task. The loop retries until the marker swap wins:
        // with no pending marker it installs a new one; if the pending marker is incremental and a
        // full update is asked for, it swaps in an upgraded marker; otherwise it keeps the pending
        // marker. Because the task reads the marker only when it starts, an upgrade made before
        // that point turns the queued incremental fetch into a full one.
        UpdateMarker oldUpdateObject;
        UpdateMarker newUpdateObject;
        do {
            oldUpdateObject = m_updateObjectReference.get();
            if (oldUpdateObject == null) {
                newUpdateObject = new UpdateMarker(forceFullUpdate);
            } else if (!oldUpdateObject.isPerformFullUpdate() && forceFullUpdate) {
                // an update was requested, but it was not forced - we can enforce it, as long as the update has not
                // been started yet; the old semaphore is taken over to be able to wait on the enforced update
                newUpdateObject = new UpdateMarker(oldUpdateObject);
            } else {
                // an already scheduled old update exists
                newUpdateObject = oldUpdateObject;
            }
        } while (!m_updateObjectReference.compareAndSet(oldUpdateObject, newUpdateObject));
        // Only the caller that installed a marker where none was pending submits a task. Every
        // other caller joins the update that is already queued, so repeated requests do not pile
        // up work on the shared executor.
        if (oldUpdateObject == null) {
            if (m_firstFetchAfterLogin.getAndSet(false)) {
                // notify listeners that the first fetching has started, so that the icon is appropriate:
                m_isFetching = true;
                for (InfoChangeListener l : m_cacheUpdateListener) {
                    l.infoChanged(null);
                }
            }
            Future<Void> future = SERVER_UPDATE_EXECUTOR.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    // take the current update object; from now on new update requests schedule a new update
                    UpdateMarker updateObject = m_updateObjectReference.getAndSet(null);
                    // The getAndSet(null) just above clears the pending marker before the fetch
                    // runs. Any request arriving from this point on installs a fresh marker and
                    // queues a new task, so changes made during this fetch are still picked up
                    // afterwards.
                    try {
                        doUpdateCache(updateObject.isPerformFullUpdate());
                    } finally {
                        // inform first: set update action to done, also if the update failed
                        releaseWaiters(updateObject);
                    }
                    return null;
                }
            });
            m_updateFutureReference.set(future);
        }
        // wait for the most recently scheduled update
        if (wait) {
            // The caller waits on the semaphore of the marker it installed or joined, so a caller
            // that joined a queued update waits for that update, not for one of its own.
            final long maxDelay = 180; // seconds
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(maxDelay);
            final Object semaphore = newUpdateObject.getSemaphore();
            try {
                // Waits at most 180 seconds. On timeout the most recent task is cancelled with
                // interruption.
                synchronized (semaphore) {
                    while (!newUpdateObject.isUpdateDone()) {
                        final long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                        if (remaining <= 0) {
                            throw new TimeoutException();
                        }
                        semaphore.wait(remaining);
                    }
                }
            } catch (TimeoutException e) {
                LOGGER.error("Timeout while waiting for server update (waited for " + maxDelay + "s)");
                final Future<Void> future = m_updateFutureReference.get();
                if (future != null) {
                    future.cancel(true);
                }
            } catch (InterruptedException e) {
                LOGGER.error("Server update thread was interrupted", e);
            }
        }
    }

    /**
     * Requests a full update of the cache in a background job. Only waits for it if the system property
     * "com.talbetia.enterprise.client.filesystem.waitForCacheUpdate" is set.<br>
     * After the job is finished, all {@link InfoChangeListener listener} are called with a <code>null</code> path.
     */
    public void updateCache() {
        updateCache(NO_BACKGROUND_CACHE_UPDATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Logs out first, then drops this instance's update state. The shared executor keeps
        // running for other instances.
        if ((m_srvContext != null) && m_srvContext.isLoggedIn()) {
            m_srvContext.logout();
        }
        // The update executor is shared between all instances and can't be shut down here; only the update
        // future of this file system, if any, is cancelled.
        Future<?> future = m_updateFutureReference.getAndSet(null);
        // then we set the current update mechanism to null - as we are logged out it won't be updated anyway anymore.
        final UpdateMarker pending = m_updateObjectReference.getAndSet(null);
        // The marker is cleared before the future is cancelled, so an update requested afterwards
        // queues a new task and does not join the cancelled one. Callers waiting for the pending
        // update, which no task takes any more, are released.
        if (future != null) {
            future.cancel(true);
        }
        if (pending != null) {
            releaseWaiters(pending);
        }
        m_isFetching = false;
        // The next update after a new login reports first-time fetching to the listeners again.
        // The cached content is not reset here.
        m_firstFetchAfterLogin.set(true);
    }

    /** Sets the update of the marker done and notifies the threads waiting on its semaphore. */
    private static void releaseWaiters(final UpdateMarker updateObject) {
        final Object semaphore = updateObject.getSemaphore();
        synchronized (semaphore) {
            updateObject.setUpdateDone();
            // then notify any threads waiting on the semaphore that we are finished
            semaphore.notifyAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCacheUpdateListener(final InfoChangeListener listener) {
        m_cacheUpdateListener.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCacheUpdateListener(final InfoChangeListener listener) {
        m_cacheUpdateListener.remove(listener);
    }

    /**
     * @param t The throwable to check. May be <code>null</code>.
     * @return The message of the cause, see {@link AbstractServerContext#getCauseMessage(Throwable)}.
     */
    public static String getCauseMessage(final Throwable t) {
        return AbstractServerContext.getCauseMessage(t);
    }

    /**
     * @return This file system's remote repository bean object. If no remote location is set, it will throw an
     *         exception.
     */
    Server2RepositoryBeanRemote getFileSystemBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getRemoteRepository();
    }

    /**
     * @return This file system's workflow upload bean object. If no remote location is set, it will throw an
     *         exception.
     */
    Server2WorkflowUploadBeanRemote getWorkflowUploadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getWorkflowUploadBean();
    }

    /** @return The {@link WorkflowDownloadBeanRemote}. */
    WorkflowDownloadBeanRemote getWorkflowDownloadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getWorkflowDownloadBean();
    }

    /** @return The {@link FileDownloadBeanRemote}. */
    FileDownloadBeanRemote getFileDownloadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getFileDownloadBean();
    }

    /** @return The {@link FileUploadBeanRemote}. */
    FileUploadBeanRemote getFileUploadBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getFileUploadBean();
    }

    /** @return The {@link ExecutorBeanRemote}. */
    ExecutorBeanRemote getExecutorBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getExecutorBean();
    }

    /** @return The {@link WorkflowPoolManagerBeanRemote}. */
    WorkflowPoolManagerBeanRemote getJobPoolBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getWorkflowPoolBean();
    }

    /** @return The {@link SchedulerBeanRemote}. */
    SchedulerBeanRemote getSchedulerBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getSchedulerBean();
    }

    /** @return The {@link ServerPermissionsRemote}. */
    ServerPermissionsRemote getPermissionsBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getPermissionsBean();
    }

    /** @return The {@link TrashBeanRemote}. */
    TrashBeanRemote getTrashBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getTrashBean();
    }

    /** @return The {@link VersioningBeanRemote}. */
    VersioningBeanRemote getVersioningBean() {
        if (m_srvContext == null) {
            throw new IllegalStateException("Please connect to server first.");
        }
        return m_srvContext.getVersioningBean();
    }

    URI getWorkflowURI(final String workflowPath) {
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        try {
            return new URI("knimefs", m_srvContext.getUser(), m_srvContext.getHost(),
                m_srvContext.getPort(), workflowPath, null, null);
        } catch (URISyntaxException e) {
            LOGGER.debug("Invalid URI for path " + workflowPath, e);
            // The syntax error is only logged at debug level; null is returned.
            return null;
        }
    }

    /**
     * Constructs a URI pointing to an executed workflow instance.
     *
     * @param workflowPath the path to the workflow
     * @param execId the execution identifier
     * @return a {@link URI}, <code>null</code> if an exception occurs
     * @see QueryUtils#getExecQueryFromID(String)
     *
     */
    URI getExecWorkflowURI(final String workflowPath, final ExecFlowID execId) {
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        try {
            // With a null id the fixed id string below is put into the query.
            String id = "??:0";
            if(execId != null) {
                id = execId.toString();
            }
            return new URI("knimefs", m_srvContext.getUser(), m_srvContext.getHost(),
                m_srvContext.getPort(), workflowPath, QueryUtils.getExecQueryFromID(id), null);
        } catch (URISyntaxException e) {
            // Callers must handle a null URI when the path cannot be built into a URI.
            return null;
        }
    }

    /**
     * @param workflowPath the path to the workflow
     * @param scheduledId id of the scheduled job
     * @return a {@link URI}, <code>null</code> if an exception occurs
     * @see QueryUtils#getScheduledQueryFromID(String)
     *
     */
    URI getScheduledWorkflowURI(final String workflowPath, final String scheduledId) {
        if (m_srvContext == null) {
            throw new IllegalArgumentException("Can't create stores without a remote host location!");
        }
        try {
            return new URI("knimefs", m_srvContext.getUser(), m_srvContext.getHost(),
                m_srvContext.getPort(), workflowPath, QueryUtils.getScheduledQueryFromID(scheduledId), null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Checks whether the given path is valid: it must not start with "." and must not contain any of the characters
     * <code>*?#:"&lt;&gt;|\</code>.
     *
     * @param path The path to check. May be <code>null</code>, which is regarded valid.
     * @return <code>true</code> if it is a valid path, but not necessarily a valid filename, <code>false</code>
     *         otherwise.
     *
     */
    public static boolean isValidPath(final String path) {
        if (path != null) {
            // Names starting with "." are rejected as a whole, including "..".
            if (path.startsWith(".")) {
                return false;
            }
            for (int i = 0; i < path.length(); i++) {
                // Any of these characters anywhere makes the path invalid.
                if ("*?#:\"<>|\\".indexOf(path.charAt(i)) >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks whether the <code>simplename</code> is a valid file name and not a path. Checks also if it is a valid path
     * as a shortcut / better error handling.
     *
     * @param simplename the name to check
     * @return <code>true</code> if the file name is a valid name. Note that this does not need to be confirming with the
     *         filesystem.
     * @see #isValidPath(String)
     *
     */
    public static boolean isValidFilename(final String simplename) {
        if (!isValidPath(simplename)) {
            return false;
        }
        // Either separator makes the name a path.
        if ((simplename.indexOf('/') >= 0) || (simplename.indexOf('\\') >= 0)) {
            return false;
        }
        return true;
    }

    /**
     * @param path An absolute or relative path.
     * @return <code>path</code> (with backslashes replaced by slashes) if it is absolute (starts with "/"), or "/" +
     *         <code>path</code> otherwise. If <code>path</code> is <code>null</code> or empty, it returns "/".
     */
    public static String makeAbsolute(final String path) {
        if ((path == null) || path.isEmpty()) {
            return "/";
        }
        String p = path;
        // Backslashes become slashes before the leading-slash check. For example, "a\b" becomes
        // "/a/b".
        if (p.indexOf('\\') >= 0) {
            // windows pathes ...
            p = p.replace('\\', '/');
        }
        if (p.charAt(0) != '/') {
            return "/" + p;
        } else {
            return p;
        }
    }

    /**
     * Returns the last segment of the supplied path. The last segment is the string after the last separator ("/" or
     * "\"). If the path ends with separators, this is the string before them.
     *
     * @param path The path to retrieve the last segment of.
     * @return Returns the last segment of the provided string. The returned segment will always be
     *         non-<code>null</code>, but may be empty, e.g. if the path consists of separators only.
     */
    public static String lastSegment(final String path) {
        if ((path == null) || path.isEmpty()) {
            return "";
        }
        // scan for the last separator
        char sep = 0;
        int i = path.length();
        while (--i >= 0) {
            sep = path.charAt(i);
            if ((sep == '/') || (sep == '\\')){
                break;
            }
        }
        // no segments
        if (i < 0) {
            // A path with no separator is its own last segment, for example "abc".
            return path;
        }
        // Trailing separators are skipped backwards. Only the separator character found last is
        // searched for. For example, "a/b//" gives endIdx 3 and i 1, so the result is "b"; "///"
        // gives endIdx 0, so the result is "".
        int endIdx = path.length();
        // skip trailing separators
        while (i == (endIdx - 1)) {
            endIdx--;
            i = path.lastIndexOf(sep, i - 1);
        }
        if (endIdx <= 0) {
            return "";
        }
        // No separator is left before the segment, so it starts at index 0.
        if (i < 0) {
            return path.substring(0, endIdx);
        }
        return path.substring(i + 1, endIdx);
    }

    /**
     * Removes the last segment and any trailing slashes from the path. Backslashes are replaced by slashes. For example,
     * "/a/b/" becomes "/a".
     *
     * @param path an absolute or relative path.
     * @return the given path with the last segment and any trailing slashes removed. If <b>path</b> is
     *         <code>null</code> or empty, or nothing remains, it returns "/".
     */
    public static String removeLastSegment(final String path) {
        if ((path == null) || path.isEmpty()) {
            return "/";
        }
        String p = path;
        if (p.indexOf('\\') >= 0) {
            // windows pathes ...
            p = p.replace('\\', '/');
        }
        // Trailing slashes are dropped first, then the last segment, then the slashes before it.
        // For example, "/a/b/" becomes "/a", "a/b" becomes "a", and "/a" becomes "/". Index 0 is
        // never inspected.
        int i = p.length() - 1;
        while ((i > 0) && (p.charAt(i) == '/')) {
            --i;
        }
        // Only one character is left apart from trailing slashes, so nothing remains above it. For
        // example, "a/" becomes "/".
        if (i == 0) {
            return "/";
        }
        // i > 0, and that is a non-slash-character
        while ((i > 0) && (p.charAt(i) != '/')) {
            --i;
        }
        // The segment runs back to the start, so its parent is the root.
        if (i == 0) {
            return "/";
        }
        // i > 0 , and the char at the index is a slash
        while ((i > 0) && (p.charAt(i) == '/')) {
            --i;
        }

        return p.substring(0, i + 1);
    }

    /**
     * @return <code>true</code> if the user has been successfully logged in (means: a log in was done and was
     *         successful), <code>false</code> otherwise (no login, or it failed).
     */
    @Override
    public boolean isAuthenticated() {
        if ((m_srvContext == null) || !m_srvContext.isLoggedIn()) {
            return false;
        }
        return true;
    }

    /** @deprecated Use {@link #getServerFeatures()}.{@link ServerFeatures#canHostMetanodeTemplates()}. */
    @Deprecated
    public boolean canHostMetaNodeTemplates() {
        // Unlike getServerFeatures(), this dereferences the context directly and needs the remote
        // location to be set.
        return m_srvContext.getServerFeatures().canHostMetanodeTemplates();
    }

    /** @deprecated Use {@link #getServerFeatures()}.{@link ServerFeatures#canHostDataFiles()}. */
    @Deprecated
    public boolean canHostDataFiles() {
        return m_srvContext.getServerFeatures().canHostDataFiles();
    }

    public IServerContext getServerContext() {
        return m_srvContext;
    }

    /** Reveals information about the path of the REST servlet of the server. Empty if not logged in or the server
     * doesn't support REST.
     */
    @Override
    public Optional<String> getRESTPath() {
        return m_RESTPath;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFirstTimeFetching() {
        return m_isFetching;
    }

    /** {@inheritDoc} */
    @Override
    public Optional<String> createJWT() throws CoreException {
        try {
            return m_srvContext.createJWT();
        } catch (IOException e) {
            // IOException is wrapped so callers deal only with CoreException.
            throw new FileSystemCoreException(e.getMessage(), e);
        }
    }

    /** 'Signal' by which a certain set of threads can be notified of an update. The object itself includes the according semaphore which will be notified
     * and is only for internal purpose as this marker should only be for one-time use and never be re-used again once it has been written to the update
     * object reference. */
    private static final class UpdateMarker {
        /**
         * The flag is a shared mutable object, not a primitive, so an upgraded marker and the one
         * it replaced see the same done state.
         */
        private final MutableBoolean m_isUpdateDone;
        private final boolean m_isPerformFullUpdate;
        private final Object m_semaphore;

        UpdateMarker(final boolean isPerformFullUpdate) {
            m_semaphore = new Object();
            m_isUpdateDone = new MutableBoolean(false);
            m_isPerformFullUpdate = isPerformFullUpdate;
        }

        /** Create a new marker object from the old one, sharing its semaphore and done flag - and it will be a full
         * update. */
        UpdateMarker(final UpdateMarker initialUpdate) {
            // Sharing the semaphore and flag lets waiters on the original marker be released when
            // the upgraded full update finishes.
            m_semaphore = initialUpdate.m_semaphore;
            m_isUpdateDone = initialUpdate.m_isUpdateDone;
            m_isPerformFullUpdate = true;
        }

        /** Sets that the according update job has been done. Only thread(s) performing an update can call this method.
         * It must be called only under a lock of the semaphore. */
        void setUpdateDone() {
            assert Thread.holdsLock(m_semaphore);
            m_isUpdateDone.setValue(true);
        }

        /** It must be called only under a lock of the semaphore. */
        boolean isUpdateDone() {
            assert Thread.holdsLock(m_semaphore);
            return m_isUpdateDone.booleanValue();
        }

        /** Whether this update is a full update. It is such a full update if this object was either created for a call
         * to {@link KnimeRemoteFileSystem#updateCache(boolean, boolean)} with the "true" flag, or if this object was
         * created from a former non-full update object. */
        boolean isPerformFullUpdate() {
            return m_isPerformFullUpdate;
        }

        /** The semaphore on which we can perform any locking here. */
        Object getSemaphore() {
            return m_semaphore;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            return "updateDone: " + m_isUpdateDone + "; fullUpdate: " + m_isPerformFullUpdate;
        }
    }

    /** Any class implementing this interface will be notified of updates when the path of a {@link KnimeRemoteFileStore}
     * have changed.
     *
     */
    public interface InfoChangeListener {

        /**
         * Whenever something on the path of a {@link KnimeRemoteFileStore} has changed, this method will be called.
         *
         * @param path What has changed. Either a single path, or a path component. May be
         *            <code>null</code>, which means that the complete meta data (e.g. of the repository or even the
         *            log-in status) has changed.
         */
        public void infoChanged(final String path);
    }

    /**
     * An {@link InfoChangeListener} implementing this interface additionally gets notified if an update of the
     * repository content fails.
     */
    public interface UpdateFailListener {
        /** Called when an update of the repository content failed after all retries.
         * @param ex The exception thrown on the last attempt.
         */
        public void updateFailed(final Throwable ex);
    }
}
