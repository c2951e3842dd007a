/*
 * Keeps a client-side cache of a remote repository tree, its workflow jobs and its scheduled jobs,
 * and wraps the REST calls that read and change them. Three background threads, started by the
 * first updateContentCache call after login, poll the repository, job and schedule endpoints with
 * If-None-Match eTags and sleep between rounds for per-thread waits that other threads can zero
 * and interrupt. Each full response replaces the shared maps under the instance monitor, releases
 * ResetableCountDownLatch waiters and notifies InfoChangeListeners. Lookups derive per-path views
 * lazily from those maps, while write methods send one-off requests and turn non-2xx answers into
 * mapToException errors. dispose stops the threads and clears the caches so the next fetch behaves
 * like the first after login.
 */
package com.talbetia.enterprise.client.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.serveritem.DataItem;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItems;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowItem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem.InfoChangeListener;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem.UpdateFailListener;
import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.JobList;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.properties.ent.PropertyList;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem.Type;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Space;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.ent.SnapshotList;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobList;
import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashItem;
import com.talbetia.enterprise.server.rest.api.v4.trash.ent.TrashList;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONSerializer;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.StringReader;
import java.net.ConnectException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.Status.Family;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.CoreConstants;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;
import org.osgi.framework.FrameworkUtil;

public final class RestServerContent implements RemoteFileSystem {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RestServerContent.class);

    /**
     * One shared interceptor instance is added to both the normal and the fault inbound chains of
     * every client built by the static createClient, which also sends an Accept-Encoding of gzip,
     * so compressed success bodies and compressed error bodies are both inflated before readEntity
     * sees them.
     */
    private static final GZIPInInterceptor GZIP_INTERCEPTOR = new GZIPInInterceptor();

    /**
     * Item paths are appended after this segment without their leading slash, because the segment
     * already ends in one; for example the item /a/wf becomes <rest address>/v4/repository/a/wf,
     * and a colon suffix such as :permissions or :snapshots may follow.
     */
    static final String REPOSITORY_LOCATION = "/v4/repository/";

    /**
     * Begins the query string, so it must come before CONTRIB_SPACES, which starts with an
     * ampersand; the repository thread builds
     * <repository>/<root>?deep=true&contribSpaces=fileSystem for hub content and drops the second
     * part otherwise.
     */
    private static final String DEEP = "?deep=true";

    private static final String CONTRIB_SPACES = "&contribSpaces=fileSystem";

    /**
     * Appended to an encoded item path or to a scheduled job id; GET on it reads permissions and
     * POST on it replaces them.
     */
    static final String PERMISSIONS = ":permissions";

    private static final String PROPERTY = ":properties";

    private static final String CONFIGURATION = ":configuration";

    private static final String CONFIGURATION_REPRESENTATION = ":configurationRepresentation";

    private static final String PROPERTIES = "/v4/properties";

    /**
     * Starts the query of a permission POST on repository items and is followed by CHANGE_OWNER,
     * giving for example :permissions?recursive=true&changeOwner=false; scheduled jobs are posted
     * to :permissions with no query at all.
     */
    private static final String CHANGE_PERMISSIONS_RECURSIVELY = "?recursive=";

    private static final String WORKFLOW_JOBS = ":jobs";

    private static final String SCHEDULED_JOBS = ":scheduled-jobs";

    /**
     * Combined with ASYNC_EXECUTION in executeWorkflowJob as jobs/<id>?reset=<flag>&async=true, so
     * the start request returns without waiting for the execution to end.
     */
    private static final String RESET_JOB = "?reset=";

    /**
     * Used by saveJobAsWorkflow for non-hub servers only: a PUT on
     * <destination>:data?from-job=<job id> stores the job at the destination path.
     */
    private static final String UPLOAD_FROM_JOB = ":data?from-job=";

    private static final String ASYNC_EXECUTION = "&async=";

    private static final String CHANGE_OWNER = "&changeOwner=";

    private static final String DETAILS = "?details=full";

    static final String JOBS_LOCATION = "/v4/jobs/";

    static final String SCHEDULED_JOBS_LOCATION = "/v4/scheduled-jobs/";

    /**
     * copy builds <target>:data?from-repository=<encoded source>&move=<flag>&keep-history=<flag>
     * and sends it as a PUT, so the target URL names where the item ends up and the query names
     * where it comes from.
     */
    private static final String COPY_COMMAND = ":data?from-repository=";

    private static final String COPY_MOVE_FLAG = "&move=";

    static final String TRASH_LOCATION = "/v4/trash/";

    /**
     * Sent with the stored eTag so that an unchanged resource is answered with 304 NOT MODIFIED;
     * the poll threads treat 304 as keep the current cache and only parse and store bodies of
     * other successful answers.
     */
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";

    private static final String HEADER_ETAG = "ETag";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private static final String HEADER_LOCATION = "Location";

    /**
     * Appended to destination/name in restoreTrashItem, followed by the trash entry id, and sent
     * as a PUT.
     */
    private static final String RESTORE_FROM_TRASH = ":data?from-trash=";

    private static final String DELETE_PERMANENTLY = "?deletePermanently=";

    /**
     * A DELETE on jobs/<id>/execution cancels the running execution of a job, while a DELETE on
     * jobs/<id> itself removes the job.
     */
    private static final String CANCEL_EXECUTION_SUFFIX = "/execution";

    private static final String FROM_SNAPSHOT = ":data?from-snapshot=";

    static final String SNAPSHOTS = ":snapshots";

    private static final String COMMENT = "?comment=";

    private static final String NAME = "?name=";

    static final String JWT_LOCATION = "/v4/auth/jwt";

    /**
     * Sleep in milliseconds between successful rounds of the job and schedule threads; the
     * repository thread uses the server-supplied m_fetchInterval instead.
     */
    private static final long DEFAULT_WAIT = 2000;

    /**
     * Added in milliseconds to all three waits after each repository error that does not end in a
     * logout; a job wait of 2000 becomes 5000, and the next job round that reads a value above
     * DEFAULT_WAIT wakes the other two threads.
     */
    private static final long DELTA_WAIT = 3000;

    /**
     * Repository errors lasting longer than this many milliseconds after m_firstErrorTime mark the
     * connection as lost; a ConnectException cause marks it lost at once without waiting.
     */
    private static final long MAX_ERROR_TIME = 30000;

    /**
     * When this system property is set to a non-blank value it overrides the job load timeout that
     * the server reports after login.
     */
    private static final String JOB_LOAD_TIMEOUT_SYSTEM_PROPERTY = "com.talbetia.explorer.job.load_timeout";

    /**
     * Parsed once when the class is initialised, from the system property or the default "5m"
     * (five minutes); an unparsable value makes class initialisation fail with a RuntimeException.
     */
    private static final Duration JOB_LOAD_TIMEOUT = readDefaultReadTimeout();

    private static final String KEEP_HISTORY_FLAG = "&keep-history=";

    /**
     * Read once from a system property; getExecutionAddress uses it only for hub content and only
     * when it is not blank.
     */
    private static final String EXECUTION_SERVICE_ADDRESS =
        System.getProperty("com.talbetia.enterprise.execution.service.address");

    /**
     * Supplies the REST and server addresses, the login state, server information, the client-type
     * header and the authorisation applied to every client built here.
     */
    private final RestAuthenticator m_authenticator;

    /**
     * Normalised by setMountPointRoot to "/" or to a path without a trailing slash;
     * getRepositoryItem answers only for paths that start with it and prefillJobCache keeps only
     * jobs below it.
     */
    private String m_mountPointRoot;

    /**
     * Path-encoded root without its leading slash, empty for "/", appended to the repository
     * location by the repository thread to fetch the subtree below the root.
     */
    private String m_mountPointRootEncoded;

    /**
     * Tree from the last applied deep repository fetch, or from a single-item update of the root
     * path; null until the first fetch lands, and getRepositoryRoot only triggers a fetch without
     * waiting for it.
     */
    private WorkflowGroup m_rootItem;

    /**
     * Replaced as a whole by prefillJobCache after every full job response; holds only jobs whose
     * workflow lies below the mount root and is read by getWorkflowJob without the monitor.
     */
    private final Map<UUID, WorkflowJob> m_allJobs = new ConcurrentHashMap<>();

    /**
     * Set by the job thread on its first full response and cleared by clearCache; while false,
     * getWorkflowJobs() asks for a content update before copying the map.
     */
    private final AtomicBoolean m_fetchedJobs = new AtomicBoolean(false);

    private ScheduledJobList m_scheduledJobList;

    private TrashList m_trashList;

    /**
     * Path to item index; filled from the whole tree by fillPathItemCache, lazily by
     * getRepositoryItem and by single-item updates. It is a plain HashMap, so every access holds
     * the instance monitor.
     */
    private final Map<String, RepositoryItem> m_pathItemMap = new HashMap<>();

    /**
     * Concurrent because getWorkflowJobs(String) reads it without holding the monitor while the
     * job thread clears and refills it.
     */
    private final Map<String, Collection<WorkflowJob>> m_pathWorkflowJobMap = new ConcurrentHashMap<>();

    /**
     * Per-path filtered views of the scheduled job list, memoised by getScheduledJobs(String) and
     * cleared each time the schedule thread stores a new list.
     */
    private final Map<String, Collection<ScheduledJobInfo>> m_pathScheduledJobMap = new HashMap<>();

    /**
     * Per-path filtered views of the deleted jobs, built top-down by
     * getDeletedWorkflowJobs(String); cleared whenever jobs, the tree or a single item change.
     */
    private final Map<String, Collection<WorkflowJob>> m_pathDeletedWorkflowJobMap = new HashMap<>();

    /**
     * Keyed by item path for repository items and by the id string for scheduled jobs; entries are
     * dropped after permission changes, deletes and tree refreshes so the next read goes to the
     * server.
     */
    private final Map<String, RepositoryItemPermissions> m_pathItemPermissionsMap = new HashMap<>();

    /**
     * Filled only by loadSnapshots and emptied by every full tree refresh and by single-item
     * updates of the same path, so getSnapshots returns an empty list until the next load.
     */
    private final Map<String, SnapshotList> m_pathSnapshotsMap = new HashMap<>();

    /**
     * Paths whose m_pathItemMap entry came from a details=full request; cleared when the tree is
     * replaced, because fillPathItemCache then overwrites those entries with the lighter items
     * from the deep listing.
     */
    private final Set<String> m_pathFullItemSet = new HashSet<>();

    /**
     * Copy-on-write so the poll threads can iterate and notify while other threads add or remove
     * listeners, without holding a lock.
     */
    private final CopyOnWriteArraySet<InfoChangeListener> m_infoChangeListener = new CopyOnWriteArraySet<>();

    /**
     * The four eTags below are sent through createClient(String, String), which turns null into an
     * empty header; updateContentCache sets three of them to "" so their next poll cannot match
     * and receives full content.
     */
    private String m_eTagWorkflowJobs;

    private String m_eTagRepository;

    private String m_eTagTrash;

    private String m_eTagScheduledJobs;

    /**
     * True until the first updateContentCache after login or dispose; that call reads timing
     * settings from the server, and later non-forced calls return without doing anything.
     */
    private boolean m_firstFetchAfterLogin = true;

    /**
     * Start time of the request behind the last applied deep tree; a single-item update that
     * started earlier is dropped because the tree already carries newer data.
     */
    private final AtomicLong m_repoUpdateTime = new AtomicLong(-1);

    /**
     * Start time of the last applied single-item update; the repository thread discards tree
     * responses to requests started before it and asks again, so an older tree cannot overwrite a
     * newer item.
     */
    private final AtomicLong m_singleItemUpdateTime = new AtomicLong(-1);

    /**
     * One permit, so single-item updates run one at a time and their timestamps are applied in the
     * order they acquired it.
     */
    private final Semaphore m_updateSingleItemSemaphore = new Semaphore(1);

    /**
     * Set by the repository thread after persistent errors or a refused connection and cleared by
     * its next successful round or by dispose.
     */
    private boolean m_connectionLost = false;

    /**
     * Callers of updateContentCache that ask to wait block on these until the matching thread
     * applies its next full response; see ResetableCountDownLatch.
     */
    private final ResetableCountDownLatch m_repoUpdateLatch = new ResetableCountDownLatch();

    private final ResetableCountDownLatch m_jobUpdateLatch = new ResetableCountDownLatch();

    private final ResetableCountDownLatch m_scheduleUpdateLatch = new ResetableCountDownLatch();

    /**
     * True from the first fetch setup after login until the repository thread's first successful
     * or 304 answer; during that window a 404 leads to logout and the job and schedule threads do
     * not notify listeners.
     */
    private boolean m_isFetching;

    /**
     * Guards getTrashItems so that a call arriving while another one is running gets an empty list
     * instead of a second request.
     */
    private final AtomicBoolean m_updatingTrashItems = new AtomicBoolean(false);

    /**
     * Lazily built list of jobs whose workflow path no longer resolves; set to null whenever jobs,
     * schedules or the tree are replaced so the next read rebuilds it.
     */
    private Collection<WorkflowJob> m_deletedWorkflowJobs;

    /**
     * Checked by the poll threads before sleeping, after waking and before each request; true
     * after dispose or when updateContentCache runs unauthenticated.
     */
    private final AtomicBoolean m_dispose = new AtomicBoolean(false);

    /**
     * The three thread fields are created together on the first fetch after login and nulled by
     * dispose; updateContentCache uses their presence to choose between starting and waking them.
     */
    private Thread m_repositoryThread;

    private Thread m_jobThread;

    private Thread m_scheduleThread;

    /**
     * Each thread reads its own wait before sleeping; other code sets a wait to 0 and interrupts
     * the thread to make it poll at once, and repository errors add DELTA_WAIT to all three.
     */
    private AtomicLong m_repoWait = new AtomicLong(0);

    private AtomicLong m_jobWait = new AtomicLong(0);

    private AtomicLong m_scheduleWait = new AtomicLong(0);

    /**
     * Selects hub-specific URLs, response layouts, id lookup, scheduled job path matching and the
     * execution address throughout the class.
     */
    private boolean m_isHubServerContent = false;

    /**
     * Time of the first repository error in the current run of errors, or -1; any thread's full
     * response resets it, so only uninterrupted failures count towards MAX_ERROR_TIME.
     */
    private long m_firstErrorTime = -1;

    /**
     * Rebuilt by clearCache so feature information does not outlive a logout or dispose.
     */
    private RestServerFeatures m_serverFeatures = new RestServerFeatures(this);

    /**
     * Connection and read timeouts come from the constructor and are applied by
     * createClient(String) only when not null.
     */
    private final Duration m_connectionTimeout;

    private final Duration m_readTimeout;

    /**
     * Sleep in milliseconds between successful repository rounds, taken from the server
     * information on the first fetch after login.
     */
    private long m_fetchInterval;

    /**
     * Read timeout for the three poll requests, taken from the server information on the first
     * fetch after login.
     */
    private Duration m_fetchTimeout;

    /**
     * Read timeout for requests that may load a workflow, such as reading configurations and
     * creating jobs; set on the first fetch after login from the system property or the server.
     */
    private Duration m_jobLoadTimeout;

    /**
     * Shared by all three threads so that UpdateFailListeners receive at most one failure per
     * login; updateContentCache clears it on the first fetch after login.
     */
    private final AtomicBoolean m_triggeredLogout = new AtomicBoolean(false);

    /**
     * Turns a bad property value into an unchecked exception that names the property, since this
     * runs during static initialisation.
     */
    private static Duration readDefaultReadTimeout() {
        try {
            return parseDuration(System.getProperty(JOB_LOAD_TIMEOUT_SYSTEM_PROPERTY, "5m"));
        } catch (NumberFormatException e) {
            throw new RuntimeException("Invalid format for property \"" + JOB_LOAD_TIMEOUT_SYSTEM_PROPERTY + "\".", e);
        }
    }

    /**
     * Checks suffixes in this order: "500ms" gives 500 ms and is caught before the "s" branch,
     * "30s" 30 seconds, "5m" 5 minutes, "2h" 2 hours, "1d" 1 day. "unlimited" also ends in d, so
     * it is excluded there and mapped to Long.MAX_VALUE milliseconds. A bare number is accepted
     * only when negative, so "-1" is minus one millisecond while "100" throws
     * NumberFormatException, as does any prefix Long.parseLong rejects.
     */
    static Duration parseDuration(final String s) {
        if (s.endsWith("ms")) {
            return Duration.ofMillis(Long.parseLong(s.substring(0, s.length() - 2)));
        } else if (s.endsWith("s")) {
            return Duration.ofSeconds(Long.parseLong(s.substring(0, s.length() - 1)));
        } else if (s.endsWith("m")) {
            return Duration.ofMinutes(Long.parseLong(s.substring(0, s.length() - 1)));
        } else if (s.endsWith("h")) {
            return Duration.ofHours(Long.parseLong(s.substring(0, s.length() - 1)));
        } else if (s.endsWith("d") && !"unlimited".equalsIgnoreCase(s)) {
            return Duration.ofDays(Long.parseLong(s.substring(0, s.length() - 1)));
        } else if (s.startsWith("-")) {
            // Interpreted as milliseconds
            return Duration.ofMillis(Long.parseLong(s));
        } else if ("unlimited".equalsIgnoreCase(s)) {
            return Duration.ofMillis(Long.MAX_VALUE);
        } else {
            throw new NumberFormatException("Unknown time unit in " + s);
        }
    }

    /**
     * @param authenticator a RESTAuthenticator
     */
    public RestServerContent(final RestAuthenticator authenticator) {
        // Uses the root "/" and no client-side timeouts, so createClient leaves both timeouts
        // unset.
        this(authenticator, null, null);
    }

    /**
     * @param authenticator a RESTAuthenticator
     * @param connectionTimeout connection timeout on the client, overriding the server response
     * @param readTimeout read timeout on the client, overriding the server response
     */
    public RestServerContent(final RestAuthenticator authenticator, final Duration connectionTimeout,
        final Duration readTimeout) {
        m_authenticator = authenticator;
        // Same values that setMountPointRoot produces for a null or empty root.
        m_mountPointRoot = "/";
        m_mountPointRootEncoded = "";
        m_connectionTimeout = connectionTimeout;
        m_readTimeout = readTimeout;
    }

    /**
     * Constructs a new instance with the given mountpoint root.
     *
     * @param authenticator the authenticator for the server connection
     * @param root mount point root, can be {@code null}
     */
    public RestServerContent(final RestAuthenticator authenticator, final String root) {
        m_authenticator = authenticator;
        // Normalises the root and its encoded form; this constructor sets no client-side timeouts.
        setMountPointRoot(root);
        m_connectionTimeout = null;
        m_readTimeout = null;
    }

    /**
     * Converts a http rest response code into an exception.
     *
     * @param status the HTTP status code
     * @param msg the exception message
     * @return an exception of the given type and message
     */
    public static RuntimeException mapToException(final int status, final String msg) {
        // Only builds the exception, the caller throws it; 401, 403 and 404 map to the JAX-RS
        // types so callers can catch these cases separately, and every other status, including
        // 2xx, becomes a plain RuntimeException.
        final RuntimeException ex;
        switch (status) {
            case 401:
                ex = new NotAuthorizedException(msg);
                break;
            case 403:
                ex = new ForbiddenException(msg);
                break;
            case 404:
                ex = new NotFoundException(msg);
                break;
            default:
                ex = new RuntimeException(msg);
        }
        return ex;
    }

    /**
     * Returns the RESTItem corresponding to the given path.
     *
     * @param fullPath Path of the requested item.
     * @return the RESTItem.
     */
    public synchronized Optional<RepositoryItem> getRepositoryItem(final String fullPath) {
        // Resolves in this order: the root path returns the tree root, fetching it first if
        // needed; paths outside the root are empty; a cached entry is returned; otherwise the
        // parent is resolved recursively and its children are scanned. For root "/" and an
        // uncached "/a/b", the call resolves "/a", that resolves "/", and then the children of
        // "/a" are searched for the path "/a/b".
        if (fullPath.equals(m_mountPointRoot)) {
            return Optional.ofNullable(getRepositoryRoot());
        }
        if (!fullPath.startsWith(m_mountPointRoot)) {
            return Optional.empty();
        }
        RepositoryItem item = m_pathItemMap.get(fullPath);
        if (item != null) {
            return Optional.of(item);
        }
        int idx = fullPath.lastIndexOf('/');
        // A top-level path such as "/a" has its slash at index 0, so its parent is "/"; deeper
        // paths drop their last segment.
        final String path = idx > 0 ? fullPath.substring(0, idx) : "/";
        final Optional<RepositoryItem> parent = getRepositoryItem(path);
        if (parent.isPresent() && parent.get().getType() == Type.WorkflowGroup) {
            item = ((WorkflowGroup)parent.get()).getChildren().stream()//
                .filter(e -> e.getPath().equals(fullPath))//
                .findFirst().orElse(null);
            // A miss stores null, which the lookup above treats like an absent entry, so the
            // children are scanned again on the next call.
            m_pathItemMap.put(fullPath, item);
            return Optional.ofNullable(item);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns the RESTItem corresponding to the given item id.
     *
     * @param id the items id.
     * @return the RESTItem.
     */
    public synchronized Optional<RepositoryItem> getRepositoryItemById(final String id) {
        // Only hub content carries item ids here; for other servers, or while no tree has been
        // fetched, the result is always empty.
        final WorkflowGroup root = getRepositoryRoot();
        if (m_isHubServerContent && root != null) {
            return Optional.ofNullable(getRepositoryItemById(id, root));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Depth-first search in child order returning the first match; an item without an id is
     * neither matched nor descended into, so its whole subtree is skipped.
     */
    private static RepositoryItem getRepositoryItemById(final String id, final RepositoryItem currentItem) {
        Optional<String> itemId = currentItem.getItemId();
        if (itemId.isPresent()) {
            if (itemId.get().equals(id)) {
                return currentItem;
            } else if (currentItem instanceof WorkflowGroup) {
                return ((WorkflowGroup)currentItem).getChildren().stream()//
                    .map(c -> getRepositoryItemById(id, c))//
                    .filter(Objects::nonNull)//
                    .findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * Returns the configuration of the given item.
     * @param fullPath path of the item from which to fetch the configuration
     * @return the item's configuration or an empty {@link JsonObject} if none exists
     * @throws RuntimeException if the HTTP-response is not successful (404 NOT FOUND, 403 FORBIDDEN, ...)
     */
    @SuppressWarnings("resource")
    public JsonObject getWorkflowConfiguration(final String fullPath) {
        // Sends GET <repository>/<encoded path>:configuration through the instance client and then
        // replaces its read timeout with the job load timeout, so loading a large workflow is not
        // cut off by the shorter default.
        Response response = null;
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getRepositoryPath() + HttpUtils.pathEncode(fullPath) + CONFIGURATION);
            Util.setReadTimeoutOnClient(client, m_jobLoadTimeout);
            response = client.get();
            // The error body is read into the message before the status is mapped, so the server's
            // explanation reaches the caller.
            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                final String msg = String.format("An error occurred while accessing the configuration of '%s': %s",
                    fullPath, response.readEntity(String.class));
                throw mapToException(response.getStatus(), msg);
            }
            try (JsonReader jsonReader = Json.createReader(new StringReader(response.readEntity(String.class)))) {
                var json = jsonReader.readObject();
                // Hub servers wrap the configuration in a "configuration" member, other servers
                // return it directly; a missing member yields the empty JSON object instead of
                // null.
                final JsonObject configuration =
                    isHubServerContent() ? json.getJsonObject("configuration") : json;
                if (configuration == null) {
                    return JsonValue.EMPTY_JSON_OBJECT;
                } else {
                    return configuration;
                }
            }
        } finally {
            // Both objects may still be null when client creation or the request failed, hence the
            // checks; the client is closed before the response.
            if (client != null) {
                client.close();
            }
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns configuration representation of the given item.
     * @param fullPath path of the item from which to fetch the configuration
     * @return the item's configurationRepresentation or an empty {@link JsonObject} if none exists
     * @throws RuntimeException if the HTTP-response is not successful (404 NOT FOUND, 403 FORBIDDEN, ...)
     */
    public JsonObject getWorkflowConfigurationRepresentation(final String fullPath) {
        Response response = null;
        WebClient client = null;
        // Hub servers return the representation from :configuration with
        // includeRepresentation=true inside a "configurationRepresentation" member; other servers
        // have a separate :configurationRepresentation resource whose body is the representation
        // itself.
        final var address = isHubServerContent() ? getRepositoryPath() + HttpUtils.pathEncode(fullPath) + CONFIGURATION
            + "?includeRepresentation=true" : getRepositoryPath() + HttpUtils.pathEncode(fullPath)
            + CONFIGURATION_REPRESENTATION;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(address);
            Util.setReadTimeoutOnClient(client, m_jobLoadTimeout);
            response = client.get();
            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                final String msg = String.format("An error occurred while accessing the configuration of '%s': %s",
                    fullPath, response.readEntity(String.class));
                throw mapToException(response.getStatus(), msg);
            }
            try (JsonReader jsonReader = Json.createReader(new StringReader(response.readEntity(String.class)))) {
                var json = jsonReader.readObject();
                final JsonObject configurationRepresentation =
                    isHubServerContent() ? json.getJsonObject("configurationRepresentation") : json;
                if (configurationRepresentation == null) {
                    return JsonValue.EMPTY_JSON_OBJECT;
                } else {
                    return configurationRepresentation;
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * @return the mountPointRoot
     */
    public String getMountPointRoot() {
        return m_mountPointRoot;
    }

    /**
     * Returns the full RepositoryItem corresponding to the given path.
     *
     * @param path Path of the requested item.
     * @param useCache If true, the cache is used to get the item.
     * @return the RepositoryItem.
     * @throws NotFoundException if the resource cannot be found.
     */
    public synchronized RepositoryItem getFullRepositoryItem(final String path, final boolean useCache) {
        // Same lookup without spaces contributed by file systems.
        return getFullRepositoryItem(path, useCache, false);
    }

    /**
     * Returns the full RepositoryItem corresponding to the given path.
     *
     * @param path Path of the requested item.
     * @param useCache If true, the cache is used to get the item.
     * @param includeSharedSpaces whether spaces contributed by file systems should be included
     * @return the RepositoryItem.
     * @throws NotFoundException if the resource cannot be found.
     */
    public synchronized RepositoryItem getFullRepositoryItem(final String path, final boolean useCache,
        final boolean includeSharedSpaces) {
        // A hit requires that the path was fetched with useCache before and not invalidated since
        // by a tree refresh or a single-item update; the cache key is the path alone, so
        // includeSharedSpaces does not affect a hit.
        if (useCache && m_pathFullItemSet.contains(path)) {
            return m_pathItemMap.get(path);
        } else {
            WebClient client = null;
            Response response = null;
            // The encoded leading slash is removed because REPOSITORY_LOCATION already ends in
            // one.
            final String encodedPath =
                path.startsWith("/") ? HttpUtils.pathEncode(path).substring(1) : HttpUtils.pathEncode(path);
            try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                // Built with the static createClient, so the instance's connection and read
                // timeouts from the constructor are not applied to this request.
                client = createClient(m_authenticator.getRestAddress() + REPOSITORY_LOCATION + encodedPath + DETAILS
                    + (includeSharedSpaces ? CONTRIB_SPACES : ""), m_authenticator);
                response = client.get();
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while accessing file '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                final RepositoryItem item = response.readEntity(RepositoryItem.class);
                // With useCache false the fetched item is returned without touching the cache, so
                // a cached lighter item stays as it was.
                if (useCache) {
                    m_pathFullItemSet.add(path);
                    m_pathItemMap.put(path, item);
                }
                return item;
            } finally {
                if (client != null) {
                    client.close();
                }
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * Get the jobs corresponding to a certain workflow file.
     *
     * @param fullPath Path of the workflow.
     * @return list of workflow jobs
     */
    public Collection<WorkflowJob> getWorkflowJobs(final String fullPath) {
        // Reads the concurrent map without the monitor; unknown paths and paths queried before the
        // first job fetch give an empty list.
        return m_pathWorkflowJobMap.getOrDefault(fullPath, Collections.emptyList());
    }

    /**
     * Get the scheduled jobs corresponding to a certain workflow file.
     *
     * @param fullPath Path of the workflow.
     * @return list of scheduled jobs
     */
    public synchronized Collection<ScheduledJobInfo> getScheduledJobs(final String fullPath) {
        // Filters the full schedule list once per path and memoises the result until the schedule
        // thread stores a new list. While that list is not loaded yet, getScheduledJobs() returns
        // an empty list and the empty result is memoised too, until the first list arrives and
        // clears the map.
        Collection<ScheduledJobInfo> jobs = m_pathScheduledJobMap.get(fullPath);
        if (jobs == null) {
            jobs = getScheduledJobs().stream()//
                .filter(e -> {
                    if (isHubServerContent()) {
                        // Hub workflow paths carry a prefix up to "/repository"; the greedy
                        // pattern removes everything up to its last occurrence on both sides, so
                        // ".../repository/a/wf" and "/a/wf" both become "/a/wf" and match.
                        return e.getWorkflowPath().replaceFirst(".*\\/repository", "")
                            .equals(fullPath.replaceFirst(".*\\/repository", ""));
                    } else {
                        return e.getWorkflowPath().equals(fullPath);
                    }
                })//
                .collect(Collectors.toList());
            m_pathScheduledJobMap.put(fullPath, jobs);
        }
        return jobs;
    }

    /**
     * Get the deleted workflow jobs corresponding to a certain workflow file.
     *
     * @param fullPath Path of the workflow.
     * @return list of deleted workflow jobs
     */
    public synchronized Collection<WorkflowJob> getDeletedWorkflowJobs(final String fullPath) {
        // Built top-down with each level memoised: for "/a/b" the method first resolves "/a",
        // which resolves "/" (the full deleted list), filters that to jobs of "/a" or below, and
        // then filters the "/a" result down to "/a/b" or below.
        if (fullPath.equals("/")) {
            return getDeletedWorkflowJobs();
        } else {
            Collection<WorkflowJob> jobs = m_pathDeletedWorkflowJobMap.get(fullPath);
            if (jobs == null) {
                if (fullPath.lastIndexOf('/') == 0) {
                    jobs = getDeletedWorkflowJobs("/");
                } else {
                    jobs = getDeletedWorkflowJobs(fullPath.substring(0, fullPath.lastIndexOf('/')));
                }
                jobs = jobs.stream()//
                    .filter(e -> e.getWorkflow().startsWith(fullPath + "/") || e.getWorkflow().equals(fullPath))//
                    .collect(Collectors.toList());
                m_pathDeletedWorkflowJobMap.put(fullPath, jobs);
            }
            return jobs;
        }
    }

    /**
     * Asks for a non-forced update when no tree is present; that starts the threads only on the
     * first call after login, never waits, so null is returned until the repository thread stores
     * a tree.
     */
    private synchronized WorkflowGroup getRepositoryRoot() {
        if (m_rootItem == null) {
            updateContentCache(false, false, false, false);
        }
        return m_rootItem;
    }

    /**
     * Returns a copy so callers can iterate while the job thread replaces the map.
     */
    private List<WorkflowJob> getWorkflowJobs() {
        if (!m_fetchedJobs.get()) {
            updateContentCache(false, false, false, false);
        }
        return new ArrayList<WorkflowJob>(m_allJobs.values());
    }

    /**
     * Collects the jobs of every workflow path that no longer resolves through getRepositoryItem,
     * and keeps the list until jobs, schedules or the tree change.
     */
    private synchronized Collection<WorkflowJob> getDeletedWorkflowJobs() {
        if (m_deletedWorkflowJobs == null) {
            m_deletedWorkflowJobs = new ArrayList<WorkflowJob>();
            m_pathWorkflowJobMap.entrySet().stream().filter(e -> !getRepositoryItem(e.getKey()).isPresent())
                .forEach(e -> m_deletedWorkflowJobs.addAll(e.getValue()));
        }
        return m_deletedWorkflowJobs;
    }

    /**
     * Before the first schedule list arrives this asks for a non-forced update and returns an
     * empty list without waiting.
     */
    private synchronized List<ScheduledJobInfo> getScheduledJobs() {
        if (m_scheduledJobList == null) {
            updateContentCache(false, false, false, false);
            return Collections.emptyList();
        } else {
            return m_scheduledJobList.getScheduledJobs();
        }
    }

    /**
     * Adds the constructor timeouts when present on top of the static setup; callers that need a
     * different read timeout set it afterwards, which overrides this one.
     */
    WebClient createClient(final String address) {
        WebClient client = createClient(address, m_authenticator);
        getConnectionTimeout().ifPresent(cT -> Util.setConnectionTimeoutOnClient(client, cT));
        getReadTimeout().ifPresent(rT -> Util.setReadTimeoutOnClient(client, rT));
        return client;
    }

    /**
     * Creates a {@link WebClient} to REST endpoints. Configures the client to use mason as the response format.
     *
     * @param address client's path
     * @param authenticator the authenticator used to authorize the client, can be {@code null}
     * @return the {@link WebClient}
     */
    public static WebClient createClient(final String address, final RestAuthenticator authenticator) {
        // Registers the MasonDeserializer and the JSON serializer as providers. Authorisation is
        // applied only while the authenticator reports a login, and any failure in it is wrapped
        // in a RuntimeException whose cause the repository thread inspects for
        // CouldNotAuthorizeException. The client-type header is derived from the request path and
        // is sent whenever an authenticator is given, logged in or not.
        WebClient client = WebClient.create(address,//
            Arrays.asList(new MasonDeserializer(), new GenericJSONSerializer(true)));
        if (authenticator != null) {
            if (authenticator.isAuthenticated()) {
                try {
                    authenticator.authorizeClient(client);
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
            }
            client.header("X-KNIME-Client-Type", authenticator.getClientTypeHeader(client.getCurrentURI().getPath()));
        }
        Util.configureSSLOnClient(client);
        client.header("KNIME-API-Version", AbstractClient.CLIENT_VERSION);
        client.acceptEncoding("gzip");
        ClientConfiguration config = WebClient.getConfig(client);
        config.getInInterceptors().add(GZIP_INTERCEPTOR);
        config.getInFaultInterceptors().add(GZIP_INTERCEPTOR);
        return client;
    }

    public String getRestAddress() {
        return m_authenticator.getRestAddress();
    }

    /**
     * Returns the ScheduledJob corresponding to the given jobId.
     *
     * @param jobId id of the requested job.
     * @return optional of the scheduled job.
     */
    public synchronized Optional<ScheduledJobInfo> getScheduledJob(final UUID jobId) {
        // Linear scan of the cached list; empty while no schedule list has been fetched, and the
        // first such call also asks for an update.
        return getScheduledJobs().stream()//
            .filter(e -> e.getId().equals(jobId))//
            .findFirst();
    }

    /**
     * Returns the WorkflowJob corresponding to the given jobId.
     *
     * @param jobId id of the requested job.
     * @return optional of the workflow job.
     */
    public Optional<WorkflowJob> getWorkflowJob(final UUID jobId) {
        // Reads only the cache and never triggers a fetch, so a job created after the last poll is
        // not found until the job thread picks it up.
        return Optional.ofNullable(m_allJobs.get(jobId));
    }

    /**
     * Returns the {@link RestAuthenticator}.
     *
     * @return {@link RestAuthenticator}
     */
    public RestAuthenticator getAuthenticator() {
        return m_authenticator;
    }

    /**
     * Adds a {@link InfoChangeListener} to the cache.
     *
     * @param infoChangeListener listener to add
     */
    public void addCacheUpdateListener(final InfoChangeListener infoChangeListener) {
        // Null is ignored, and adding the same listener twice keeps one entry because the set
        // rejects duplicates.
        if (infoChangeListener != null) {
            m_infoChangeListener.add(infoChangeListener);
        }
    }

    /**
     * Removes a {@link InfoChangeListener} from the cache.
     *
     * @param infoChangeListener listener to remove
     */
    public void removeCacheUpdateListener(final InfoChangeListener infoChangeListener) {
        m_infoChangeListener.remove(infoChangeListener);
    }

    /**
     * Does nothing without a login. The first call after login or dispose reads timing settings
     * and proceeds; later calls proceed only with force. Under the monitor it clears the eTags,
     * then starts the three threads if absent or zeroes their waits and interrupts their sleep,
     * and finally blocks on the latches that were asked for.
     */
    private void updateContentCache(final boolean force, final boolean waitForRepo, final boolean waitForJobs,
        final boolean waitForSchedules) {
        if (!m_authenticator.isAuthenticated()) {
            return;
        }
        if (m_firstFetchAfterLogin) {
            final ServerInformation info = m_authenticator.getServerInformation();
            m_fetchInterval = info.getClientExplorerFetchInterval().toMillis();
            // A non-blank system property wins over the server's job load timeout, so
            // administrators can raise it on the client side.
            m_jobLoadTimeout = StringUtils.isBlank(System.getProperty(JOB_LOAD_TIMEOUT_SYSTEM_PROPERTY))//
                ? info.getClientJobLoadTimeout() : JOB_LOAD_TIMEOUT;
            m_fetchTimeout = info.getClientExplorerFetchTimeout();
            m_isFetching = true;
            m_firstFetchAfterLogin = false;
            m_triggeredLogout.set(false);
            // Listeners are told before any data arrives so they can show the fetching state
            // reported by isFirstTimeFetching.
            m_infoChangeListener.stream()//
                .forEach(listener -> listener.infoChanged(null));
        } else if (!force) {
            return;
        }
        CountDownLatch repoLatch = null;
        CountDownLatch jobLatch = null;
        CountDownLatch scheduleLatch = null;
        synchronized (this) {
            // Latches are taken only when some wait is wanted, because getLatch marks each one for
            // replacement; all three are taken together even if only one is awaited, under the
            // same monitor the threads hold when they reset them.
            if (waitForRepo || waitForJobs || waitForSchedules) {
                repoLatch = m_repoUpdateLatch.getLatch();
                jobLatch = m_jobUpdateLatch.getLatch();
                scheduleLatch = m_scheduleUpdateLatch.getLatch();
            }
            // Clearing the eTags is what lets a waiting caller return: a latch is counted down
            // only when a full response is applied, never on 304, and an empty If-None-Match
            // cannot match the server's tag.
            m_eTagRepository = "";
            m_eTagScheduledJobs = "";
            m_eTagWorkflowJobs = "";
            // The login was checked above, so this normally clears the flag and re-enables polling
            // after an earlier dispose.
            m_dispose.set(!m_authenticator.isAuthenticated());
            if (m_repositoryThread == null) {
                m_repositoryThread = new Thread(m_updateRepositoryCache);
                m_jobThread = new Thread(m_updateJobCache);
                m_scheduleThread = new Thread(m_updateScheduledCache);
                m_repositoryThread.start();
                m_jobThread.start();
                m_scheduleThread.start();
            } else {
                m_jobWait.set(0);
                m_repoWait.set(0);
                m_scheduleWait.set(0);
                // Each interrupt ends the thread's current sleep, and because the thread is not
                // disposed it polls again at once; an interrupt during a running request is
                // handled when that thread stores its result.
                m_repositoryThread.interrupt();
                m_jobThread.interrupt();
                m_scheduleThread.interrupt();
            }
        }
        try {
            // An interrupt while waiting restores the thread's interrupt flag and returns without
            // waiting for the remaining latches.
            if (waitForRepo) {
                repoLatch.await();
            }
            if (waitForJobs) {
                jobLatch.await();
            }
            if (waitForSchedules) {
                scheduleLatch.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds the new maps first and then swaps them in; only jobs whose workflow starts with the
     * root plus a slash are kept, so root "/team" keeps "/team/wf" but drops "/teamB/wf", and root
     * "/" keeps every absolute path.
     */
    private void prefillJobCache(final JobList jobList) {
        final Map<String, List<WorkflowJob>> jobCachMap = new HashMap<>();
        final Map<UUID, WorkflowJob> jobs = new HashMap<>();
        String root = m_mountPointRoot.endsWith("/") ? m_mountPointRoot : m_mountPointRoot + "/";
        jobList.getJobs().stream().forEach(e -> {
            if (e.getWorkflow().startsWith(root)) {
                jobCachMap.computeIfAbsent(e.getWorkflow(), k -> new ArrayList<WorkflowJob>()).add(e);
                jobs.put(e.getId(), e);
            }
        });
        m_pathWorkflowJobMap.clear();
        m_pathWorkflowJobMap.putAll(jobCachMap);
        m_allJobs.clear();
        m_allJobs.putAll(jobs);
    }

    /**
     * Walks the whole tree and indexes each descendant by its path, overwriting older entries; a
     * group with null children is treated as empty, and the group passed in is not indexed itself.
     */
    private synchronized void fillPathItemCache(final WorkflowGroup group) {
        final List<RepositoryItem> children = group.getChildren() != null ? group.getChildren() : Collections.emptyList();
        children.stream().forEach(e -> {
            m_pathItemMap.put(e.getPath(), e);
            if (e instanceof WorkflowGroup) {
                fillPathItemCache((WorkflowGroup)e);
            }
        });
    }

    /**
     * Updates the content cache. Ensures that the workflow jobs get fetched from the server.
     */
    public void updateJobCache() {
        // Forced update that wakes all three threads but blocks only until the job thread applies
        // its next full response.
        updateContentCache(true, false, true, false);
    }

    /**
     * Updates the content cache. Ensures that the scheduled jobs get fetched from the server.
     */
    public void updateScheduledJobCache() {
        // Forced update that wakes all three threads but blocks only until the schedule thread
        // applies its next full response.
        updateContentCache(true, false, false, true);
    }

    /**
     * Fetches the trash items form the server. This should be used when the deleted items change.
     *
     * @return the trash list
     */
    private TrashList updateTrashCache() {
        // Conditional GET with the trash eTag; on 304 the previously stored list is returned
        // unchanged, otherwise list and eTag are replaced together under the monitor.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(m_authenticator.getRestAddress() + TRASH_LOCATION, m_eTagTrash);
            Response response = client.get();
            try {
                if (response.getStatus() != Status.NOT_MODIFIED.getStatusCode()) {
                    synchronized (this) {
                        m_trashList = response.readEntity(TrashList.class);
                        m_eTagTrash = response.getHeaderString(HEADER_ETAG);
                    }
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            return m_trashList;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Creates a {@link WebClient} to a REST endpoint. Configures the client to use mason as the response format. It
     * sets the current etag.
     *
     * @param address client's path
     * @param eTag etag to use in the request
     * @return the {@link WebClient}
     */
    private WebClient createClient(final String address, final String eTag) {
        // A null eTag becomes an empty header value, so the first request for a resource always
        // receives full content.
        return createClient(address).header(HEADER_IF_NONE_MATCH, StringUtils.stripToEmpty(eTag));
    }

    /**
     * @return if the user is logged in as Administrator.
     */
    public boolean isAdmin() {
        return m_authenticator.isAdmin();
    }

    /**
     * Disposes the cache.
     */
    public synchronized void dispose() {
        // The dispose flag is set before the interrupts so that each woken thread sees it and
        // exits instead of polling again. Every login-time flag, wait, error time and latch is
        // reset, so the next updateContentCache behaves like the first after login: it re-reads
        // the server settings and starts new threads.
        m_dispose.set(true);
        interruptThread(m_repositoryThread);
        interruptThread(m_jobThread);
        interruptThread(m_scheduleThread);
        m_repositoryThread = null;
        m_jobThread = null;
        m_scheduleThread = null;
        m_infoChangeListener.clear();
        m_singleItemUpdateTime.set(-1);
        m_repoUpdateTime.set(-1);
        m_firstFetchAfterLogin = true;
        m_connectionLost = false;
        m_repoWait.set(0);
        m_jobWait.set(0);
        m_scheduleWait.set(0);
        m_updatingTrashItems.set(false);
        m_firstErrorTime = -1;
        // Resetting counts down any latch handed out since the last fetch, releasing callers still
        // blocked in updateContentCache.
        m_repoUpdateLatch.reset();
        m_jobUpdateLatch.reset();
        m_scheduleUpdateLatch.reset();
        clearCache();
    }

    /**
     * Drops the tree, the job and schedule data, the per-path maps and the repository and job
     * eTags, and rebuilds the server features, so later lookups fall back to fetching.
     */
    private synchronized void clearCache() {
        m_rootItem = null;
        m_fetchedJobs.set(false);
        m_scheduledJobList = null;
        m_pathItemMap.clear();
        m_pathFullItemSet.clear();
        m_pathScheduledJobMap.clear();
        m_pathWorkflowJobMap.clear();
        m_allJobs.clear();
        m_pathDeletedWorkflowJobMap.clear();
        m_pathItemPermissionsMap.clear();
        m_eTagRepository = null;
        m_eTagWorkflowJobs = null;
        m_deletedWorkflowJobs = null;
        m_serverFeatures = new RestServerFeatures(this);
    }

    private static void interruptThread(final Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Poll loop for the deep repository tree below the mount root. Each round sleeps m_repoWait,
     * then sends a conditional GET with the fetch read timeout, repeating the request inside the
     * inner loop after a successful reconnect or when a single-item update overtook it. A full
     * response replaces the tree and every path-derived cache; success and 304 both end the
     * fetching state and reset the wait to m_fetchInterval. Errors either end the thread with one
     * logout notification or lengthen all three waits.
     */
    private final Runnable m_updateRepositoryCache = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (m_dispose.get()) {
                    break;
                }
                boolean logout = false;
                // Starting with the lost flag means a round after lost connectivity notifies
                // listeners even when the server answers 304, so views can drop their offline
                // state.
                boolean newContent = m_connectionLost;
                WebClient client = null;
                Response response = null;
                try {
                    // wait the given period before fetching from server
                    long currentWait = m_repoWait.get();
                    try {
                        // An interrupt while sleeping comes from updateContentCache or another
                        // thread asking for an early poll; unless disposed, the loop continues
                        // straight to the request.
                        Thread.sleep(currentWait);
                    } catch (InterruptedException e) {
                        if (m_dispose.get()) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                        client = createClient(
                            m_authenticator.getRestAddress() + REPOSITORY_LOCATION + m_mountPointRootEncoded + DEEP
                                + (m_isHubServerContent ? CONTRIB_SPACES : ""),
                            m_eTagRepository);
                        Util.setReadTimeoutOnClient(client, m_fetchTimeout);
                        while (true) {
                            // Taken before every attempt so it can be compared against single-item
                            // updates applied while the request was in flight.
                            long repoUpdateTime = System.currentTimeMillis();
                            if (m_dispose.get()) {
                                return;
                            }
                            response = client.get();
                            // on 401 try to reconnect and fetch again with a fresh client
                            if (response.getStatus() == Status.UNAUTHORIZED.getStatusCode()) {
                                // Only RestSession can reconnect; for other authenticators the
                                // failure is thrown and ends in logout unless the
                                // token-authenticator check reports an expired access token.
                                if (!(m_authenticator instanceof RestSession)) {
                                    logout = !checkExpiredAccessToken(client);
                                    throw new RuntimeException("Could not automatically reconnect to server.");
                                }
                                // After a successful reconnect the old client and response are
                                // closed and a fresh client with the current credentials and eTag
                                // repeats the request.
                                IStatus status = ((RestSession)m_authenticator).reconnect();
                                if (status.isOK()) {
                                    client.close();
                                    response.close();
                                    client = createClient(
                                        m_authenticator.getRestAddress() + REPOSITORY_LOCATION + m_mountPointRootEncoded
                                            + DEEP + (m_isHubServerContent ? CONTRIB_SPACES : ""),
                                        m_eTagRepository);
                                    Util.setReadTimeoutOnClient(client, m_fetchTimeout);
                                    continue;
                                } else {
                                    logout = true;
                                    throw new RuntimeException(
                                        "Could not reconnect to server: " + status.getMessage());
                                }
                            } else if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
                                // A 404 during the first fetch after login logs out; later it is
                                // treated as temporary and retried with growing waits.
                                logout = m_isFetching;
                                throw new RuntimeException(
                                    "Received status NOT FOUND, service might be temporarily not available.");
                            }
                            // If a single-item update was applied after this request started, the
                            // answer is skipped and the request repeated: a request at t=100
                            // followed by an item update at t=150 is discarded, and the retry at
                            // t=200 or later is applied.
                            if (repoUpdateTime >= m_singleItemUpdateTime.get()) {
                                int status = response.getStatus();
                                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL
                                    && status != Status.NOT_MODIFIED.getStatusCode()) {
                                    // Error statuses log out unless the access token had merely
                                    // expired or the status is 502, 503 or 504, which are treated
                                    // as temporary.
                                    logout = !checkExpiredAccessToken(client)
                                        && status != Status.BAD_GATEWAY.getStatusCode()
                                        && status != Status.SERVICE_UNAVAILABLE.getStatusCode()
                                        && status != Status.GATEWAY_TIMEOUT.getStatusCode();
                                    throw new RuntimeException("Error occurred while fetching content: "
                                        + response.readEntity(String.class));
                                } else if (status != Status.NOT_MODIFIED.getStatusCode()) {
                                    // The body is parsed outside the monitor so readers are not
                                    // blocked while a large tree is read.
                                    final WorkflowGroup rootItem = response.readEntity(WorkflowGroup.class);
                                    synchronized (RestServerContent.this) {
                                        // The interrupt flag stays set here, so the next sleep
                                        // ends at once and the early poll that was asked for still
                                        // happens; a disposed instance ends the thread instead.
                                        if (Thread.currentThread().isInterrupted()) {
                                            if (m_dispose.get()) {
                                                return;
                                            } else {
                                                m_repoWait.set(0);
                                            }
                                        }
                                        // Checked again under the monitor because a single-item
                                        // update may have been applied while the body was being
                                        // parsed.
                                        if (repoUpdateTime < m_singleItemUpdateTime.get()) {
                                            response.close();
                                            continue;
                                        }
                                        // Everything derived from the previous tree is dropped
                                        // together with it, the path index is rebuilt from the new
                                        // tree and the latch is released only after that, so
                                        // waiters see consistent data.
                                        m_repoUpdateTime.set(repoUpdateTime);
                                        newContent = true;
                                        m_rootItem = rootItem;
                                        m_pathItemMap.clear();
                                        m_pathFullItemSet.clear();
                                        m_pathDeletedWorkflowJobMap.clear();
                                        m_deletedWorkflowJobs = null;
                                        m_eTagRepository = response.getHeaderString(HEADER_ETAG);
                                        m_pathItemPermissionsMap.clear();
                                        fillPathItemCache(m_rootItem);
                                        m_pathSnapshotsMap.clear();
                                        m_repoUpdateLatch.reset();
                                        m_firstErrorTime = -1;
                                    }
                                }
                                // Reached after both full and 304 answers: the first fetch counts
                                // as done and the connection as working again.
                                m_isFetching = false;
                                m_connectionLost = false;
                                // An old wait above the interval means this thread was backing off
                                // after errors that also lengthened the other two waits, so they
                                // are zeroed and woken; with a 5000 ms interval, one error raises
                                // the wait to 8000 and the next success wakes both threads.
                                if (m_repoWait.getAndSet(m_fetchInterval) > m_fetchInterval) {
                                    m_jobWait.set(0);
                                    m_scheduleWait.set(0);
                                    m_jobThread.interrupt();
                                    m_scheduleThread.interrupt();
                                }
                                if (newContent) {
                                    m_infoChangeListener.stream()//
                                        .forEach(listener -> listener.infoChanged(null));
                                }
                                break;
                            }
                            // Closes the discarded response before the inner loop repeats the
                            // request.
                            response.close();
                        }
                    } catch (Exception e) {
                        // Logs out when the code above asked for it or client creation failed to
                        // authorise; m_triggeredLogout makes only the first such error per login
                        // notify, after which this thread stops while the other two keep polling
                        // until disposed.
                        if ((logout || e.getCause() instanceof CouldNotAuthorizeException)
                            && !m_triggeredLogout.getAndSet(true)) {
                            LOGGER.error("Error while fetching repository for '" + getServerAddress()
                                + "', logging out.", e);
                            m_infoChangeListener.stream()//
                                .filter(listener -> listener instanceof UpdateFailListener)//
                                .forEach(failListener -> ((UpdateFailListener)failListener).updateFailed(e));
                            return;
                        } else {
                            // Otherwise the error is treated as temporary: all three waits grow by
                            // DELTA_WAIT so every endpoint is polled less often while the server
                            // is unhealthy.
                            LOGGER.debug("Error while fetching repository for '" + getServerAddress() + "'.", e);
                            m_repoWait.addAndGet(DELTA_WAIT);
                            m_jobWait.addAndGet(DELTA_WAIT);
                            m_scheduleWait.addAndGet(DELTA_WAIT);
                            // mark the connection as lost if errors persist for a certain time or no connection
                            // could be established
                            if (m_firstErrorTime > 0 && System.currentTimeMillis() - m_firstErrorTime > MAX_ERROR_TIME
                                || e.getCause() instanceof ConnectException) {
                                m_connectionLost = true;
                                m_infoChangeListener.stream()//
                                    .forEach(listener -> listener.infoChanged(null));
                            } else if (m_firstErrorTime == -1) {
                                m_firstErrorTime = System.currentTimeMillis();
                            }
                        }
                    }
                } finally {
                    if (client != null) {
                        client.close();
                    }
                    if (response != null) {
                        response.close();
                    }
                }
            }
        }
    };

    /**
     * Poll loop for the workflow jobs: sleeps m_jobWait, sends a conditional GET to the execution
     * address, and on a full answer replaces the job maps. 401 and 404 answers are ignored, other
     * errors notify at most one logout, and the thread keeps looping in both cases until disposed.
     * The wait is then set to DEFAULT_WAIT, and the other threads are woken when this one had been
     * slowed down.
     */
    private final Runnable m_updateJobCache = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (m_dispose.get()) {
                    break;
                }
                final long currentWait;
                try {
                    currentWait = m_jobWait.get();
                    Thread.sleep(currentWait);
                } catch (InterruptedException e) {
                    if (m_dispose.get()) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                boolean newContent = false;
                boolean logout = false;
                WebClient client = null;
                Response response = null;
                try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                    // For hub content the execution address can differ from the REST address, so
                    // jobs may come from a separate service.
                    client = createClient(getExecutionAddress() + JOBS_LOCATION, m_eTagWorkflowJobs);
                    Util.setReadTimeoutOnClient(client, m_fetchTimeout);
                    if (m_dispose.get()) {
                        return;
                    }
                    response = client.get();
                    int status = response.getStatus();
                    if (status == Status.UNAUTHORIZED.getStatusCode() || status == Status.NOT_FOUND.getStatusCode())
                    {
                        // ignore since the repository thread will deal with login
                    } else if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL
                        && status != Status.NOT_MODIFIED.getStatusCode()) {
                        logout = !checkExpiredAccessToken(client)
                            && status != Status.BAD_GATEWAY.getStatusCode()
                            && status != Status.SERVICE_UNAVAILABLE.getStatusCode()
                            && status != Status.GATEWAY_TIMEOUT.getStatusCode();
                        throw new RuntimeException(
                            "Error occurred while fetching workflow jobs: " + response.readEntity(String.class));
                    } else if (status != Status.NOT_MODIFIED.getStatusCode()) {
                        final JobList jobList = response.readEntity(JobList.class);
                        synchronized (RestServerContent.this) {
                            if (Thread.currentThread().isInterrupted()) {
                                if (m_dispose.get()) {
                                    return;
                                } else {
                                    // Zeroing here gives no wake-up below, but the still-set
                                    // interrupt flag ends the next sleep at once, so the early
                                    // poll still happens.
                                    m_jobWait.getAndSet(0);
                                }
                            }
                            // No notification while the first repository fetch after login is
                            // outstanding; the repository thread notifies when it lands.
                            newContent = !m_isFetching;
                            m_fetchedJobs.set(true);
                            // Derived job views are dropped here and the per-path job map is
                            // refilled by prefillJobCache outside the monitor.
                            m_deletedWorkflowJobs = null;
                            m_pathDeletedWorkflowJobMap.clear();
                            m_pathWorkflowJobMap.clear();
                            m_eTagWorkflowJobs = response.getHeaderString(HEADER_ETAG);
                            m_firstErrorTime = -1;
                        }
                        prefillJobCache(jobList);
                        // The latch is released only after prefillJobCache filled the new maps, so
                        // a caller of updateJobCache sees the new jobs.
                        synchronized (RestServerContent.this) {
                            m_jobUpdateLatch.reset();
                        }
                    }
                    // A wait above DEFAULT_WAIT means repository errors lengthened it, e.g. 5000
                    // after one error, so the repository and schedule threads are woken to poll at
                    // once.
                    if (m_jobWait.getAndSet(DEFAULT_WAIT) > DEFAULT_WAIT) {
                        m_repoWait.set(0);
                        m_scheduleWait.set(0);
                        m_repositoryThread.interrupt();
                        m_scheduleThread.interrupt();
                    }
                    if (newContent) {
                        m_infoChangeListener.stream()//
                            .forEach(listener -> listener.infoChanged(null));
                    }
                } catch (Exception e) {
                    // Only errors marked for logout reach the listeners; other failures, such as
                    // refused connections, are dropped here and retried after the next wait.
                    if (logout && !m_triggeredLogout.getAndSet(true)) {
                        m_infoChangeListener.stream()//
                            .filter(listener -> listener instanceof UpdateFailListener)//
                            .forEach(failListener -> ((UpdateFailListener)failListener).updateFailed(e));
                    }
                } finally {
                    if (client != null) {
                        client.close();
                    }
                    if (response != null) {
                        response.close();
                    }
                }
            }
        }
    };

    /**
     * Poll loop for the scheduled jobs, following the same pattern as the job thread: conditional
     * GET to the execution address, full answers replace the cached list and its per-path views
     * under the monitor, 401 and 404 are left to the repository thread, and the wait is reset to
     * DEFAULT_WAIT after each round.
     */
    private final Runnable m_updateScheduledCache = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (m_dispose.get()) {
                    break;
                }
                boolean logout = false;
                boolean newContent = false;
                WebClient client = null;
                Response response = null;
                final long currentWait;
                try {
                    currentWait = m_scheduleWait.get();
                    Thread.sleep(currentWait);
                } catch (InterruptedException e) {
                    if (m_dispose.get()) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                    client = createClient(getExecutionAddress() + SCHEDULED_JOBS_LOCATION, m_eTagScheduledJobs);
                    Util.setReadTimeoutOnClient(client, m_fetchTimeout);
                    if (m_dispose.get()) {
                        return;
                    }
                    response = client.get();
                    int status = response.getStatus();
                    if (status == Status.UNAUTHORIZED.getStatusCode() || status == Status.NOT_FOUND.getStatusCode())
                    {
                        // ignore since the repository thread will deal with login
                    } else if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL
                        && status != Status.NOT_MODIFIED.getStatusCode()) {
                        logout = !checkExpiredAccessToken(client)
                            && status != Status.BAD_GATEWAY.getStatusCode()
                            && status != Status.SERVICE_UNAVAILABLE.getStatusCode()
                            && status != Status.GATEWAY_TIMEOUT.getStatusCode();
                        throw new RuntimeException(
                            "Error occurred while fetching workflow jobs: " + response.readEntity(String.class));
                    } else if (status != Status.NOT_MODIFIED.getStatusCode()) {
                        final ScheduledJobList scheduledJobList = response.readEntity(ScheduledJobList.class);
                        synchronized (RestServerContent.this) {
                            if (Thread.currentThread().isInterrupted()) {
                                if (m_dispose.get()) {
                                    return;
                                } else {
                                    // Same as in the job thread: the interrupt flag remains set,
                                    // so the next sleep returns immediately.
                                    m_scheduleWait.getAndSet(0);
                                }
                            }
                            newContent = !m_isFetching;
                            m_scheduledJobList = scheduledJobList;
                            m_pathScheduledJobMap.clear();
                            // The deleted-job list is rebuilt lazily on next use after each new
                            // schedule list.
                            m_deletedWorkflowJobs = null;
                            m_eTagScheduledJobs = response.getHeaderString(HEADER_ETAG);
                            m_scheduleUpdateLatch.reset();
                            m_firstErrorTime = -1;
                        }
                    }
                    // Wakes the job and repository threads when this thread's wait had been raised
                    // above DEFAULT_WAIT by repository errors.
                    if (m_scheduleWait.getAndSet(DEFAULT_WAIT) > DEFAULT_WAIT) {
                        m_jobWait.set(0);
                        m_repoWait.set(0);
                        m_repositoryThread.interrupt();
                        m_jobThread.interrupt();
                    }
                    if (newContent) {
                        m_infoChangeListener.stream()//
                            .forEach(listener -> listener.infoChanged(null));
                    }
                } catch (Exception e) {
                    if (logout && !m_triggeredLogout.getAndSet(true)) {
                        m_infoChangeListener.stream()//
                            .filter(listener -> listener instanceof UpdateFailListener)//
                            .forEach(failListener -> ((UpdateFailListener)failListener).updateFailed(e));
                    }
                } finally {
                    if (client != null) {
                        client.close();
                    }
                    if (response != null) {
                        response.close();
                    }
                }
            }
        }
    };

    /**
     * @return true if the first fetching has not been done since the last login
     */
    public boolean isFirstTimeFetching() {
        return m_isFetching;
    }

    /**
     * @return true if no connection could be established to the server
     */
    public boolean isConnectionLost() {
        return m_connectionLost;
    }

    /**
     * @return true if the server address is set and the server allows anonymous access or the authentication succeeded
     */
    public boolean isAuthenticated() {
        return m_authenticator.isAuthenticated();
    }

    /**
     * Fetches repository and job information from the server, and updates the cache. This should be called when new
     * content in the repository has been added.
     */
    public void updateCacheOnNewContent() {
        // A non-forced update: after the first fetch since login it returns without contacting the
        // server, and the poll threads pick up the new content on their own schedule.
        updateContentCache(false, false, false, false);
    }

    public String getUser() {
        return m_authenticator.getUser();
    }

    public String getServerAddress() {
        return m_authenticator.getServerAddress();
    }

    public Optional<String> getRESTPath() {
        return Optional.ofNullable(m_authenticator.getRestPath());
    }

    public String getRepositoryPath() {
        return getRestAddress() + REPOSITORY_LOCATION;
    }

    /**
     * A PUT on the encoded target with the query-encoded source; the target's leading slash is
     * removed because REPOSITORY_LOCATION ends in one. The cache is left as it is, so the change
     * appears with the next tree poll or a single-item update.
     */
    public void copy(final String source, final String target, final boolean move, final boolean keepHistory) {
        WebClient client = null;
        final String destination = target.startsWith("/") ? target.substring(1) : target;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(m_authenticator.getRestAddress() + REPOSITORY_LOCATION + HttpUtils.pathEncode(destination)
                + COPY_COMMAND + HttpUtils.queryEncode(source) + COPY_MOVE_FLAG + move + KEEP_HISTORY_FLAG + keepHistory);
            final Response response = client.put(null);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred during copy of  '%s' to '%s': %s", source,
                        target, response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Permissions of a repository item, addressed by path.
     */
    public RepositoryItemPermissions getPermissions(final String fullPath) {
        return getPermissions(fullPath, false);
    }

    /**
     * Permissions of a scheduled job, addressed by its id under the execution address.
     */
    public RepositoryItemPermissions getPermissions(final UUID id) {
        return getPermissions(id.toString(), true);
    }

    /**
     * The cache is checked and written under the monitor but the request runs outside it, so two
     * concurrent misses both ask the server and the later answer stays cached.
     */
    private RepositoryItemPermissions getPermissions(final String fullPath, final boolean isScheduledJob) {
        RepositoryItemPermissions permissions = null;
        synchronized (this) {
            permissions = m_pathItemPermissionsMap.get(fullPath);
        }
        if (permissions != null) {
            return permissions;
        }
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient((isScheduledJob ? getExecutionAddress() + SCHEDULED_JOBS_LOCATION : getRestAddress()
                + REPOSITORY_LOCATION)
                + (fullPath.startsWith("/") ? HttpUtils.pathEncode(fullPath).substring(1) : HttpUtils.pathEncode(fullPath))
                + PERMISSIONS);
            permissions = client.get(RepositoryItemPermissions.class);
            synchronized (this) {
                m_pathItemPermissionsMap.put(fullPath, permissions);
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return permissions;
    }

    public void changePermissions(final String fullPath, final RepositoryItemPermissions permission,
        final boolean changeRecursively, final boolean changeOwner) {
        changePermissions(fullPath, permission, changeRecursively, changeOwner, false);
    }

    public void changePermissions(final UUID id, final RepositoryItemPermissions permission,
        final boolean changeRecursively, final boolean changeOwner) {
        changePermissions(id.toString(), permission, changeRecursively, changeOwner, true);
    }

    /**
     * Sends the new permissions as JSON; the recursive and owner flags are sent only for
     * repository items. On success a recursive change clears the whole path index and permission
     * cache, since descendants changed too, while a single change drops only its own entry.
     */
    private void changePermissions(final String fullPath, final RepositoryItemPermissions permission,
        final boolean changeRecursively, final boolean changeOwner, final boolean isScheduledJob) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            final String restAddress =
                isScheduledJob ? getExecutionAddress() + SCHEDULED_JOBS_LOCATION : m_authenticator.getRestAddress()
                    + REPOSITORY_LOCATION;
            final String address = restAddress
                + (fullPath.startsWith("/") ? HttpUtils.pathEncode(fullPath).substring(1) : HttpUtils.pathEncode(fullPath));
            client = createClient(address + PERMISSIONS + (isScheduledJob ? ""
                : CHANGE_PERMISSIONS_RECURSIVELY + changeRecursively + CHANGE_OWNER + changeOwner));
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            final Response response = client.post(permission);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format(
                        "An error occurred during the change of the permissions for '%s': %s", fullPath,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            synchronized (this) {
                if (changeRecursively) {
                    m_pathItemMap.clear();
                    m_pathItemPermissionsMap.clear();
                } else {
                    m_pathItemPermissionsMap.remove(fullPath);
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Deletes the given trash item
     *
     * @param item the trash item
     * @return true if the item was deleted, false otherwise
     * @throws CoreException if an error occurs
     */
    public boolean deleteTrashItem(final RecycleBinItem item) throws CoreException {
        // Reports a non-2xx answer as false instead of throwing; the caller decides how to react.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(m_authenticator.getRestAddress() + TRASH_LOCATION + item.getId());
            final Response response = client.delete();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    return false;
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return true;
    }

    /**
     * Gets the trash items
     *
     * @return deleted items
     * @throws CoreException if an error occurs
     */
    public List<RecycleBinItem> getTrashItems() throws CoreException {
        // A call arriving while another one runs returns an empty list at once; it returns before
        // the try block, so it does not clear the flag the running call still owns.
        if (m_updatingTrashItems.getAndSet(true)) {
            return Collections.emptyList();
        }
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // Each trash entry becomes one recycle bin item that lists the deleted item and, for
            // groups, all of its descendants. Any failure, including a null list, is wrapped in a
            // CoreException carrying this bundle's symbolic name.
            final TrashList trashList = updateTrashCache();
            return trashList.getTrashContent().stream()//
                .map(e -> {
                    final List<ServerItem> serverItems = getTrashedServerItems(e);
                    return new RecycleBinItem(e.getId(), e.getPath(), e.getPath(), e.getDeletingUser(),
                        e.getDeletionDate(), e.getOrigPath(),
                        new ServerItems(serverItems.toArray(new ServerItem[serverItems.size()])), new Permission());
                })//
                .collect(Collectors.toList());
        } catch (final Exception ex) {
            throw new CoreException(
                new org.eclipse.core.runtime.Status(IStatus.ERROR, FrameworkUtil.getBundle(this.getClass()).getSymbolicName(),
                    "An error occurred while fetching the deleted items: " + ex.getMessage(), ex));
        } finally {
            m_updatingTrashItems.set(false);
        }
    }

    /**
     * Fetches one trash entry deeply, so a deleted group arrives with its children.
     */
    public RecycleBinItem getTrashItemContent(final String id) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(m_authenticator.getRestAddress() + TRASH_LOCATION + id + DEEP);
            final TrashItem trashItem = client.get(TrashItem.class);
            final List<ServerItem> itemList = getTrashedServerItems(trashItem);
            return new RecycleBinItem(trashItem.getId(), trashItem.getPath(), trashItem.getPath(),
                trashItem.getDeletingUser(), trashItem.getDeletionDate(), trashItem.getOrigPath(),
                new ServerItems(itemList.toArray(new ServerItem[itemList.size()])), new Permission());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Names are made relative to the deleted item's parent: deleting "/a/g" with child "/a/g/wf"
     * gives the items "g" and "g/wf", since the parent part "/a/" is cut off. Data items carry
     * their size, other non-group types -1.
     */
    private static List<ServerItem> getTrashedServerItems(final TrashItem trashItem) {
        final List<ServerItem> itemList = new ArrayList<>();
        final RepositoryItem repoItem = trashItem.getDeletedItem();
        final String itemName = repoItem.getPath().substring(repoItem.getPath().lastIndexOf('/') + 1);
        switch (repoItem.getType()) {
            case Workflow:
                itemList.add(new WorkflowItem(itemName, trashItem.getOwner(), new Permission(), false));
                break;
            case WorkflowGroup:
                itemList.add(new WorkflowGroupItem(itemName, trashItem.getOwner(), new Permission()));
                if (((WorkflowGroup)repoItem).getChildren() != null) {
                    for (RepositoryItem child : ((WorkflowGroup)repoItem).getChildren()) {
                        addChildrenServerItem(child,
                            repoItem.getPath().substring(0, repoItem.getPath().length() - itemName.length()), itemList);
                    }
                }
                break;
            default:
                itemList.add(new DataItem(itemName, trashItem.getOwner(), new Permission(),
                    repoItem.getType() == Type.Data ? ((Data)repoItem).getSize() : -1));
                break;
        }
        return itemList;
    }

    /**
     * The same parent prefix is passed down, so deeper items stay relative to it, e.g.
     * "/a/g/sub/x" becomes "g/sub/x".
     */
    private static void addChildrenServerItem(final RepositoryItem repoItem, final String parentPath,
        final List<ServerItem> itemList) {
        final String path = repoItem.getPath().substring(parentPath.length());
        switch (repoItem.getType()) {
            case Workflow:
                itemList.add(new WorkflowItem(path, repoItem.getOwner(), new Permission(), false));
                break;
            case WorkflowGroup:
                itemList.add(new WorkflowGroupItem(path, repoItem.getOwner(), new Permission()));
                if (((WorkflowGroup)repoItem).getChildren() != null) {
                    for (RepositoryItem child : ((WorkflowGroup)repoItem).getChildren()) {
                        addChildrenServerItem(child, parentPath, itemList);
                    }
                }
                break;
            default:
                itemList.add(new DataItem(path, repoItem.getOwner(), new Permission(),
                    repoItem.getType() == Type.Data ? ((Data)repoItem).getSize() : -1));
                break;
        }
    }

    /**
     * Restores the given trash item to the given folder.
     *
     * @param item trash item to restore
     * @param destination destination folder
     * @param targetName name of the restored item
     * @return true if the item was restored, false otherwise
     * @throws CoreException if an error occurs
     */
    public boolean restoreTrashItem(final RecycleBinItem item, final WorkflowGroupItem destination,
        final String targetName) throws CoreException {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            final String destinationPath = destination.getPath().startsWith("/")
                ? HttpUtils.pathEncode(destination.getPath()).substring(1) : HttpUtils.pathEncode(destination.getPath());
            // The slash between destination and name is left out when the encoded destination
            // already ends in one or is empty, as for the root "/"; destination "/a" and name "wf"
            // give ".../repository/a/wf".
            final String address =
                m_authenticator.getRestAddress() + REPOSITORY_LOCATION + destinationPath
                    + (destinationPath.endsWith("/") || destinationPath.equals("") ? "" : "/")
                    + HttpUtils.pathEncode(targetName);
            client = createClient(address + RESTORE_FROM_TRASH + item.getId());
            final Response response = client.put(null);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    return false;
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            // Only after a successful restore is the entry removed from the trash.
            deleteTrashItem(item);
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return true;
    }

    /**
     * Deletes the repository item with the given path.
     *
     * @param path path of the item to delete
     * @param deletePermanently whether the item is deleted permanently
     */
    public void deleteRepositoryItem(final String path, final boolean deletePermanently) {
        // Here the leading slash is removed before encoding, and the query selects a permanent
        // delete; the cache is left for the next poll to update.
        WebClient client = null;
        final String filePath =
            path.startsWith("/") ? HttpUtils.pathEncode(path.substring(1)) : HttpUtils.pathEncode(path);
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client =
                createClient(getRestAddress() + REPOSITORY_LOCATION + filePath + DELETE_PERMANENTLY + deletePermanently);
            final Response response = client.delete();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("Could not delete repository item '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Deletes the workflow job with the given job id.
     *
     * @param jobId id of the job to delete
     */
    public void deleteWorkflowJob(final UUID jobId) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getExecutionAddress() + JOBS_LOCATION + jobId);
            final Response response = client.delete();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("Could not delete workflow job with id '%s': %s", jobId,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Deletes the scheduled job with the given job id.
     *
     * @param jobId id of the job to delete
     */
    public void deleteScheduledJob(final UUID jobId) {
        // After a successful delete the permission cache entry keyed by the job id is dropped as
        // well.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getExecutionAddress() + SCHEDULED_JOBS_LOCATION + jobId);
            final Response response = client.delete();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("Could not delete scheduled job with id '%s': %s", jobId,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            synchronized (this) {
                m_pathItemPermissionsMap.remove(jobId.toString());
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Creates a {@link WorkflowJob} execution job for a workflow or workflow group. A job configuration has to be
     * provided.
     *
     * @param path of the workflow or workflow group
     * @param configuration of the job
     * @return the created workflow job
     */
    public WorkflowJob createWorkflowJob(final String path, final JsonObject configuration) {
        // Posts {"configuration": ...} with the job load timeout, since creating a job may load
        // the workflow; returns the job the server created.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createNewExecutionClient(path, false);
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            Util.setReadTimeoutOnClient(client, m_jobLoadTimeout);
            final Response response = client.post(//
                Json.createObjectBuilder()//
                    .add("configuration", configuration)//
                    .build() //
            );
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg =
                        String.format("An error occurred during the creation of a job for '%s': %s", path,
                            response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }

                return response.readEntity(WorkflowJob.class);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Hub servers take job creation on the jobs or scheduled-jobs collection with a workflowUri
     * query, preferring the item's id from a cached full lookup over the encoded path; that lookup
     * throws NotFoundException for an unknown path. Other servers use <item>:jobs or
     * <item>:scheduled-jobs.
     */
    private WebClient createNewExecutionClient(final String path, final boolean scheduledJobs) {
        if (isHubServerContent()) {
            final WebClient client = createClient(getExecutionAddress() + (scheduledJobs ? SCHEDULED_JOBS_LOCATION : JOBS_LOCATION));
            final RepositoryItem wf = getFullRepositoryItem(path, true);
            client.query("workflowUri", wf.getItemId().orElse(HttpUtils.queryEncode(path)));
            return client;
        } else {
            final String address = getRestAddress() + REPOSITORY_LOCATION
                + (path.startsWith("/") ? HttpUtils.pathEncode(path.substring(1)) : HttpUtils.pathEncode(path));
            return createClient(address + (scheduledJobs ? SCHEDULED_JOBS : WORKFLOW_JOBS));
        }
    }

    /**
     * Executes the given job.
     *
     * @param job job to execute
     * @param reset Whether or not to reset the job before its execution.
     */
    public void executeWorkflowJob(final WorkflowJob job, final boolean reset) {
        // Two requests in order: a PUT stores the job as given, then a POST on
        // ?reset=<flag>&async=true starts it; if the first fails the second is never sent. The
        // first client is closed before the second is built, and the finally block closes the
        // second.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getExecutionAddress() + JOBS_LOCATION + job.getId());
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            Response response = client.put(job);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg =
                        String.format("An error occurred during the configuration of job '%s': %s", job.getName(),
                            response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            client.close();
            client = createClient(getExecutionAddress() + JOBS_LOCATION + job.getId() + RESET_JOB
                + reset + ASYNC_EXECUTION + "true");
            response = client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON).post("{}");
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format(
                        "An error occurred during the start of execution of job '%s': %s", job.getName(),
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Saves the given job to the given path.
     *
     * @param jobId id of the job to save
     * @param destination destination path
     */
    public void saveJobAsWorkflow(final UUID jobId, final String destination) {
        // Hub servers save through jobs/<id>/as-workflow with the destination as a query; other
        // servers use a PUT on the destination with :data?from-job=<id>.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            if (isHubServerContent()) {
                client = createClient(getExecutionAddress() + JOBS_LOCATION + jobId + "/as-workflow")//
                    .query("destination", destination);
                client.header(HEADER_CONTENT_TYPE, "application/json");
            } else {
                client = createClient(getRestAddress() + REPOSITORY_LOCATION + HttpUtils.pathEncode(destination)
                    + UPLOAD_FROM_JOB + jobId);
            }
            final Response response = client.put(null);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred during the saving of job '%s': %s", jobId,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Updates the cache for the repository and the workflow jobs.
     *
     * @param wait If true, this method waits for the contents being updated.
     */
    public void refresh(final boolean wait) {
        // Forced update of all three caches; with wait true it blocks until the repository, job
        // and schedule threads have each applied a full response.
        updateContentCache(true, wait, wait, wait);
    }

    /**
     * Creates a {@link ScheduledJobInfo} for a workflow or workflow group.
     *
     * @param path of the workflow or workflow group
     * @param info scheduled job information
     * @return the created scheduled job
     */
    public ScheduledJobInfo createScheduledJob(final String path, final ScheduledJobInfo info) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createNewExecutionClient(path, true);
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            // The body is either a JSON object with the artifact view applied or the info object
            // itself, as chosen by serializeScheduledJobInfo.
            final Response response = client.post(serializeScheduledJobInfo(info));
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg =
                        String.format("An error occurred during the creation of a job for '%s': %s", path,
                            response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }

                return response.readEntity(ScheduledJobInfo.class);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Uses the shared Jackson mapper with the ArtifactsView only when the info has a configuration
     * and the mapper can serialize its class, and re-reads the result as a JsonObject; in every
     * other case, including a serialization failure, the info object is returned for the client's
     * own JSON provider.
     */
    private static Object serializeScheduledJobInfo(final ScheduledJobInfo info) {
        var objectMapper = ObjectMapperUtil.getInstance().getObjectMapper();
        if (info.getConfiguration().isEmpty() || !objectMapper.canSerialize(info.getClass())) {
            return info;
        } else {
            try (JsonReader reader = Json.createReader(
                new StringReader(objectMapper.writerWithView(CoreConstants.ArtifactsView.class).writeValueAsString(info)))) {
                return reader.readObject();
            } catch (JsonProcessingException ex) {
                LOGGER.warn(
                    "Could not serialize representation of scheduled job info '" + info.getTargetName() + "'", ex);
                return info;
            }
        }
    }

    /**
     * Updates the scheduled job with the given id.
     *
     * @param id id of the scheduled job
     * @param info scheduled job information
     * @return the UUID of the updated scheduled job, or {@code null} if the server returned no location
     * @throws RuntimeException if the HTTP-response is not successful (404 NOT FOUND, 403 FORBIDDEN, ...)
     */
    public UUID updateScheduledJob(final UUID id, final ScheduledJobInfo info) {
        // Hub servers keep the id, so the given id is returned; other servers may send a Location
        // header whose last segment is parsed, e.g. ".../scheduled-jobs/<uuid>" gives that UUID,
        // and no header gives null. A last segment that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getExecutionAddress() + SCHEDULED_JOBS_LOCATION + id);
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            final Response response = client.put(serializeScheduledJobInfo(info));
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred during the update of schedule '%s': %s",
                        info.getTargetName(), response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                if (m_isHubServerContent) {
                    return id;
                }
                final String location = response.getHeaderString(HEADER_LOCATION);
                return StringUtils.isEmpty(location) //
                    ? null
                    : UUID.fromString(location.substring(location.lastIndexOf('/') + 1));
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Updates the given workflow job.
     *
     * @param updatedJob job information
     */
    public void updateJob(final WorkflowJob updatedJob) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getExecutionAddress() + JOBS_LOCATION + updatedJob.getId());
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            final Response response = client.put(updatedJob);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred during the update of job '%s': %s",
                        updatedJob.getId(), response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Resets a workflow job.
     *
     * @param jobId id of the job to be reset
     */
    public void resetJob(final UUID jobId) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // A PUT with an empty JSON object and reset=true resets the job without changing its
            // other settings.
            client = createClient(getExecutionAddress() + JOBS_LOCATION + jobId)//
                .query("reset", true)//
                .header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            final Response response = client.put(JsonValue.EMPTY_JSON_OBJECT);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while resetting the job '%s': %s", jobId,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Cancels the given workflow job.
     *
     * @param jobId id of the job to cancel
     * @param jobName name of the job, used in error messages
     */
    public void cancelWorkflowJob(final UUID jobId, final String jobName) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(getExecutionAddress() + JOBS_LOCATION + jobId + CANCEL_EXECUTION_SUFFIX);
            final Response response = client.delete();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred during the cancellation of job '%s': %s",
                        jobName, response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Creates a workflow group with given name and properties
     *
     * @param path the path of the new group
     * @param space the server representation of the future group
     */
    public void createWorkflowGroup(final String path, final Space space) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // Sends the space description as JSON in a PUT on the encoded group path.
            client = createClient(getRestAddress() + REPOSITORY_LOCATION + HttpUtils.pathEncode(path));
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            final Response response = client.put(space);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("Could not create workflow group '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Returns the snapshots for the given path. If the snapshots were not loaded yet, an empty list is returned.
     * Use {@link #loadSnapshots(String)} to update the snapshots for the given path.
     * @param path path of an item
     * @return list of snapshots
     */
    public synchronized List<Snapshot> getSnapshots(final String path) {
        // Reads only what loadSnapshots stored; never contacts the server.
        final SnapshotList snapshotList = m_pathSnapshotsMap.get(path);
        return snapshotList != null ? snapshotList.getSnapshots() : Collections.emptyList();
    }

    /**
     * Creates a snapshot of the given item.
     * @param path of an item to snapshot
     * @param comment for the snapshot
     * @return the created snapshot
     */
    public Snapshot createSnapshot(final String path, final String comment) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            final String file = getRestAddress() + REPOSITORY_LOCATION
                + (path.startsWith("/") ? HttpUtils.pathEncode(path).substring(1) : HttpUtils.pathEncode(path));
            // The comment is query-encoded into the URL and the POST has no body; the created
            // snapshot is returned from the answer.
            client = createClient(file + SNAPSHOTS + COMMENT + HttpUtils.queryEncode(comment));
            final Response response = client.post(null);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("Could create snapshot for '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                return response.readEntity(Snapshot.class);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Changes the given workflow or workflow group to the given snapshot.
     * @param path of workflow or workflow group
     * @param snapshot to restore
     * @see Snapshot#getPath()
     */
    public void restoreSnapshot(final String path, final String snapshot) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            final String address = getRestAddress() + REPOSITORY_LOCATION
                + (path.startsWith("/") ? HttpUtils.pathEncode(path).substring(1) : HttpUtils.pathEncode(path));
            // When the snapshot begins with a slash the first character of its query-encoded form
            // is dropped; otherwise a slash is put before the whole :data suffix.
            final String snap = snapshot.startsWith("/")
                ? (FROM_SNAPSHOT + HttpUtils.queryEncode(snapshot).substring(1))
                : ("/" + FROM_SNAPSHOT + HttpUtils.queryEncode(snapshot));
            client = createClient(address + snap);
            final Response response = client.put(null);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("Could restore snapshot for '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Loads the snapshot for the given workflow or workflow group and caches it inside of the {@link RestServerContent}.
     * @param path of workflow or workflow group
     */
    public synchronized void loadSnapshots(final String path) {
        // Fetches only when nothing is cached for the path, and holds the monitor during the
        // request, so other synchronized methods wait for it; tree refreshes and single-item
        // updates drop the entry, so the next call fetches again.
        SnapshotList snapshotList = m_pathSnapshotsMap.get(path);
        if (snapshotList == null) {
            WebClient client = null;
            try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                client =
                    createClient(m_authenticator.getRestAddress() + REPOSITORY_LOCATION + HttpUtils.pathEncode(path) + SNAPSHOTS);
                final Response response = client.get();
                try {
                    if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                        final String msg = String.format("An error occurred while loading snapshots for '%s': %s", path,
                            response.readEntity(String.class));
                        throw mapToException(response.getStatus(), msg);
                    }
                    m_pathSnapshotsMap.put(path, response.readEntity(SnapshotList.class));
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
    }

    /**
     * Returns the selected snapshot of the given path.
     * @param path the path of an item
     * @return an {@link Optional} of the snapshot or an empty if the snapshot is not among the loaded snapshots.
     */
    public Optional<Snapshot> getSnapshot(final String path) {
        // Snapshots are listed under their item, so the lookup uses the path without its last
        // segment: "/a/wf/s1" is searched in the list loaded for "/a/wf". The path must contain a
        // slash.
        return getSnapshots(path.substring(0, path.lastIndexOf('/')))//
            .stream()//
            .filter(e -> e.getPath().equals(path))//
            .findAny();
    }

    /**
     * Deletes the given snapshot of an item.
     * @param path of the snapshot
     */
    public void deleteSnapshot(final String path) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // A snapshot is deleted with a plain DELETE on its own path under the repository
            // location.
            client = createClient(m_authenticator.getRestAddress() + REPOSITORY_LOCATION + HttpUtils.pathEncode(path));
            final Response response = client.delete();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while deleting snapshot '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * @return the represented server's features
     */
    public ServerFeatures getServerFeatures() {
        return m_serverFeatures;
    }

    /**
     * Gets a JWT for the logged in user.
     * @return JWT if the logged in user is allowed to create a JWT token
     * @throws CoreException if the server does not support creating JWTs
     */
    public Optional<String> createJWT() throws CoreException  {
        // Returns the response body as the token; any non-2xx answer is mapped to an exception
        // instead of an empty Optional.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(m_authenticator.getRestAddress() + JWT_LOCATION);
            final Response response = client.get();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while obtaining JWT for user '%s': %s",
                        getUser(), response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                return Optional.ofNullable(response.readEntity(String.class));
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Refreshes one item, deep or not, and merges it into the cache without waiting for the next
     * tree poll. An update older than the last applied tree is dropped before and after the
     * request. Applying it sets m_singleItemUpdateTime so the repository thread discards older
     * trees. Listeners are notified only when the method reaches its end, not after the early
     * return or a failed request.
     */
    public void updateCacheForRepositoryItem(final String path, final boolean deep, final boolean notify) {
        WebClient client = null;
        final String encodedPath =
            path.startsWith("/") ? HttpUtils.pathEncode(path).substring(1) : HttpUtils.pathEncode(path);
        boolean acquired = false;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // Taken before acquiring the semaphore so that time spent waiting for another update
            // does not make this one look newer than a tree applied meanwhile.
            final long repoUpdateTime = System.currentTimeMillis();
            m_updateSingleItemSemaphore.acquire();
            acquired = true;
            if (repoUpdateTime < m_repoUpdateTime.get()) {
                return;
            }
            client = createClient(
                m_authenticator.getRestAddress() + REPOSITORY_LOCATION + encodedPath + (deep ? DEEP : ""));
            final RepositoryItem item;
            final Response response = client.get();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while accessing file '%s': %s", path,
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                item = response.readEntity(RepositoryItem.class);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            synchronized (RestServerContent.this) {
                // The old item is read before it is replaced, to find which children disappeared.
                final RepositoryItem oldItem = getRepositoryItem(path).orElse(null);
                if (repoUpdateTime >= m_repoUpdateTime.get()) {
                    m_singleItemUpdateTime.set(repoUpdateTime);
                    m_pathItemMap.put(path, item);
                    m_pathSnapshotsMap.remove(path);
                    m_pathItemPermissionsMap.remove(path);
                    m_pathDeletedWorkflowJobMap.clear();
                    m_pathFullItemSet.remove(path);
                    // Children present in the old group but not in the new one count as removed:
                    // for old children /g/a and /g/b and new child /g/a, /g/b and every cached
                    // path below /g/b are dropped together with their snapshots, full-item marks
                    // and permissions.
                    if (item instanceof WorkflowGroup && oldItem != null
                        && ((WorkflowGroup)oldItem).getChildren() != null) {
                        final Set<String> set =
                            new HashSet<>(((WorkflowGroup)oldItem).getChildren().stream().map(RepositoryItem::getPath)
                                .collect(Collectors.toSet()));
                        ((WorkflowGroup)item).getChildren().stream()//
                            .forEach(e -> set.remove(e.getPath()));
                        for (String deletedChild : set) {
                            //updates workflowjob cache as well
                            m_pathItemMap.keySet().removeIf(k -> k.equals(deletedChild)
                                || k.startsWith(deletedChild + "/"));
                            m_pathSnapshotsMap.remove(deletedChild);
                            m_pathFullItemSet.remove(deletedChild);
                            m_pathItemPermissionsMap.remove(deletedChild);
                            // Jobs of removed workflows are appended to the deleted-job list,
                            // which is built first if absent, so they show up as deleted before
                            // the next job poll.
                            getWorkflowJobs().stream()//
                                .filter(e -> e.getWorkflow().startsWith(deletedChild))//
                                .forEach(e -> getDeletedWorkflowJobs().add(e));
                        }
                    }
                }
                // A refresh of the mount root also replaces m_rootItem, so getRepositoryRoot
                // serves the new item.
                if (path.equals(m_mountPointRoot)) {
                    m_rootItem = (WorkflowGroup)item;
                }
            }
        } catch (InterruptedException ex) {
            // Interrupted while waiting for the semaphore: the flag is restored and, since nothing
            // was acquired, nothing is released.
            Thread.currentThread().interrupt();
        } finally {
            if (acquired) {
                m_updateSingleItemSemaphore.release();
            }
            if (client != null) {
                client.close();
            }
        }
        if (notify) {
            for (InfoChangeListener listener : m_infoChangeListener) {
                listener.infoChanged(null);
            }
        }
    }

    /**
     * Returns the property value for the given path and repository item property.
     *
     * @param fullPath the path of the item
     * @param property the property, whose value is fetched
     * @return the property value
     */
    public String getPropertyValue(final String fullPath, final RepositoryItemProperty property) {
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // The property name is query-encoded and the plain response body is returned as the
            // value.
            client = createClient(m_authenticator.getRestAddress() + REPOSITORY_LOCATION + HttpUtils.pathEncode(fullPath)
                + PROPERTY + NAME + HttpUtils.queryEncode(property.getName()));
            final Response response = client.get();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg =
                        String.format("An error occurred while accessing the property '%s' of '%s': %s",
                            property.getName(), fullPath, response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                return response.readEntity(String.class);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Sets the properties for the given repository item. If a property value is {@code null}, only the property name
     * is sent.
     *
     * @param fullPath the items path
     * @param properties the properties to set
     */
    public void changeProperties(final String fullPath, final Map<RepositoryItemProperty, String> properties) {
        // Builds the query by hand: the first property follows '?', later ones '&', and a null
        // value sends only the name, so {p1="x", p2=null} gives :properties?p1=x&p2 in the map's
        // iteration order; an empty map sends no query.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            final String address = m_authenticator.getRestAddress() + REPOSITORY_LOCATION
                + (fullPath.startsWith("/") ? HttpUtils.pathEncode(fullPath).substring(1) : HttpUtils.pathEncode(fullPath));
            final StringBuilder builder = new StringBuilder(address + PROPERTY);
            char seperator = '?';
            for (final Entry<RepositoryItemProperty, String> property : properties.entrySet()) {
                builder.append(seperator)//
                    .append(HttpUtils.queryEncode(property.getKey().getName()));
                if (property.getValue() != null) {
                    builder.append("=").append(HttpUtils.queryEncode(property.getValue()));
                }

                seperator = '&';
            }
            client = createClient(builder.toString());
            client.header(HEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);
            final Response response = client.put(null);
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg =
                        String.format("An error occurred while setting the properties for '%s': %s", fullPath,
                            response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Fetches the property information from the server
     *
     * @return the property information
     */
    public PropertyList getProperties() {
        // Reads the server-wide property definitions, not the values of one item.
        WebClient client = null;
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            client = createClient(m_authenticator.getRestAddress() + PROPERTIES);
            final Response response = client.get();
            try {
                if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while accessing the property information: %s",
                        response.readEntity(String.class));
                    throw mapToException(response.getStatus(), msg);
                }
                return response.readEntity(PropertyList.class);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Sets the given mountpoint root.
     * @param root mount point root, can be {@code null}
     */
    public void setMountPointRoot(final String root) {
        // Null or empty becomes "/", one trailing slash is removed except from "/" itself, so
        // "/team/" becomes "/team"; the encoded form is "" for "/" and otherwise the encoded root
        // without a leading slash, e.g. "/team" gives the encoding of "team".
        m_mountPointRoot = StringUtils.isEmpty(root) ? "/"
            : (root.endsWith("/") && root.length() > 1 ? root.substring(0, root.length() - 1) : root);
        m_mountPointRootEncoded = m_mountPointRoot.equals("/") ? ""
            : (StringUtils.startsWith(m_mountPointRoot, "/")) ? HttpUtils.pathEncode(m_mountPointRoot.substring(1))
                : HttpUtils.pathEncode(m_mountPointRoot);
    }

    /**
     * Only token authenticators can recognise an expired access token; for all others this is
     * false, so their error answers count as reasons to log out.
     */
    private boolean checkExpiredAccessToken(final WebClient client) {
        if (m_authenticator instanceof RestTokenAuthenticator) {
            return ((RestTokenAuthenticator)m_authenticator).checkExpiredAccessToken(client);
        } else {
            return false;
        }
    }

    /**
     * Sets whether this content is on a hub server or not.
     *
     * @param isHubServerContent whether this content is on a hub server
     */
    public void setIsHubServerContent(final boolean isHubServerContent) {
        m_isHubServerContent = isHubServerContent;
    }

    /**
     * @return whether the content is on a hub server or not
     */
    public boolean isHubServerContent() {
        return m_isHubServerContent;
    }

    /**
     * @return the timeout until time out on the client side occurs while connecting to a server.
     */
    public Optional<Duration> getConnectionTimeout() {
        return Optional.ofNullable(m_connectionTimeout);
    }

    /**
     * @return the timeout until a time out on the client occurs if there is no data available
     */
    public Optional<Duration> getReadTimeout() {
        return Optional.ofNullable(m_readTimeout);
    }

    /**
     * Returns the execution address used. For hub content the value of the system property
     * {@code com.talbetia.enterprise.execution.service.address} is used if it is set, otherwise the REST address.
     *
     * @return the execution address for this content
     */
    public String getExecutionAddress() {
        // Jobs and schedules go to this address while repository requests always use
        // getRestAddress().
        return isHubServerContent() && !StringUtils.isBlank(EXECUTION_SERVICE_ADDRESS) ? EXECUTION_SERVICE_ADDRESS
            : getRestAddress();
    }

    /**
     * A one-shot latch that the fetch threads can release and replace. getLatch hands out the
     * current latch and records that someone may be waiting on it. reset counts it down and
     * installs a fresh one only when getLatch was called since the last reset, so a fetch that
     * nobody waits for keeps the same latch. It has no locking of its own; updateContentCache,
     * dispose and the repository, job and schedule threads use it while holding the outer instance's
     * monitor.
     */
    private static final class ResetableCountDownLatch {

        /**
         * Count of one, so a single countDown in reset releases every thread waiting on this
         * latch.
         */
        private CountDownLatch m_latch = new CountDownLatch(1);

        /**
         * Set by getLatch and cleared by reset; while false, reset leaves the current latch in
         * place.
         */
        private boolean m_reset;

        ResetableCountDownLatch() {
        }

        CountDownLatch getLatch() {
            m_reset = true;
            return m_latch;
        }

        void reset() {
            if (m_reset) {
                m_latch.countDown();
                m_latch = new CountDownLatch(1);
                m_reset = false;
            }
        }
    }
}
