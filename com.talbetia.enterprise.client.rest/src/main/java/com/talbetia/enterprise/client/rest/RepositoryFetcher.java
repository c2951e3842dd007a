package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.client.rest.RestServerContent.SharedVariables;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem.Type;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup.WorkflowGroupBuilder;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.ent.SnapshotList;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.eclipse.core.runtime.IStatus;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.ThreadLocalHTTPAuthenticator.AuthenticationCloseable;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * The {@code RepositoryFetcher} is responsible for the retrieval of the repository structure and updates of the
 * content of a specific {@code WorkflowGroup}. See {@code RestServerContent} for the public high-level API that
 * provides access to the recently downloaded content.
 *
 * @see RestServerContent
 */
public class RepositoryFetcher extends AbstractFetcher {

    /**
     * Milliseconds that errors may continue after the first one before the connection counts as
     * lost.
     */
    private static final long MAX_ERROR_TIME = 30000;

    /**
     * One permit, so single item updates run one at a time.
     */
    private final Semaphore m_updateSingleItemSemaphore = new Semaphore(1);

    /**
     * Milliseconds of the last accepted full repository update, or -1 if there is none. Single
     * item, permission, snapshot and full-item results that started earlier are not cached.
     */
    private final AtomicLong m_repoUpdateTime = new AtomicLong(-1);

    /**
     * Milliseconds of the last single item update, or -1. A full repository response that started
     * earlier is discarded.
     */
    private final AtomicLong m_singleItemUpdateTime = new AtomicLong(-1);

    private boolean m_connectionLost;

    private WorkflowGroup m_rootItem;

    private long m_fetchInterval;

    /**
     * Paths whose entry in m_pathItemMap was fetched as a full item. A path not in this set may
     * hold only the item as it appears in the tree.
     */
    private final Set<String> m_pathFullItemSet = ConcurrentHashMap.newKeySet();

    // Cache to identify the loaded items per path.
    private final Map<String, RepositoryItem> m_pathItemMap = new ConcurrentHashMap<>();

    // For hub only, cache to identify the loaded items per id.
    private final Map<String, RepositoryItem> m_idItemMap = new ConcurrentHashMap<>();

    private final Map<String, RepositoryItemPermissions> m_pathItemPermissionsMap = new ConcurrentHashMap<>();

    private final JobFetcher m_jobFetcher;

    private final Map<String, SnapshotList> m_pathSnapshotsMap = new ConcurrentHashMap<>();

    /**
     * Collaboration parents created for hub content. They are in m_pathItemMap but never in
     * m_idItemMap, which getRepositoryItemById relies on.
     */
    private final List<RepositoryItem> m_mockedUserItems = new ArrayList<>();

    RepositoryFetcher(final RestServerContent content, final Supplier<WebClient> clientFactory,
        final JobFetcher fetcher, final SharedVariables sharedVariables) {

        super(content, clientFactory, sharedVariables);
        m_jobFetcher = fetcher;
    }

    @Override
    public void run() {

        final WebClient client = createClient();
        try {
            // Set the timeout for reading data on the established connection.
            Util.setReadTimeoutOnClient(client, m_fetchTimeout);

            // Fetch the repository
            fetchRepository(client);
        } finally {
            client.close();
        }
    }

    private void fetchRepository(final WebClient client) {

        while (true) {
            if (m_disposed) {
                return;
            }

            boolean logout = false;

            try {
                // An interrupt only cuts the wait short. Unless disposed, the fetch proceeds at
                // once.
                Thread.sleep(m_fetchWaitingTime.get());
            } catch (InterruptedException e) {
                if (m_disposed) {
                    // Restore the interrupted status (interrupted status is cleared when an InterruptedException was
                    // thrown, see Thread#sleep)
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            // Starts as true after a lost connection, so listeners are notified on recovery even
            // when the server answers 304.
            boolean newContent = m_connectionLost;

            Response response = null;
            try {
                try (final AuthenticationCloseable ac = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
                    m_serverContent.getAuthenticator().authorizeClient(client);
                    // Sends the last ETag so that an unchanged repository comes back as 304. With
                    // no ETag yet the header is empty.
                    client.replaceHeader(HttpHeaders.IF_NONE_MATCH, StringUtils.stripToEmpty(m_eTag));

                    // Repeats the request after a successful reconnect on 401, or when the
                    // response was already outdated. It is left only by break, return or an
                    // exception.
                    while (true) {

                        if (m_disposed) {
                            return;
                        }

                        // The timestamp is taken before the request is sent. A single item update
                        // stamped later than this makes the response stale, and the response is
                        // then dropped at the checks below.
                        final long updateTime = System.currentTimeMillis();

                        // a new response is obtained for each call
                        response = client.get();

                        if (response.getStatus() == Status.UNAUTHORIZED.getStatusCode()) {
                            // Only a RestSession can reconnect by itself. For other
                            // authenticators, logout happens only if the token has not expired.
                            if (!(m_serverContent.getAuthenticator() instanceof RestSession)) {
                                logout = !isAccessTokenExpired(client);
                                throw new RuntimeException("Could not automatically reconnect to server.");
                            } else {
                                IStatus reconnectStatus = ((RestSession)m_serverContent.getAuthenticator()).reconnect();
                                if (!reconnectStatus.isOK()) {
                                    logout = true;
                                    throw new RuntimeException(
                                        "Could not reconnect to server: " + reconnectStatus.getMessage());
                                }
                                // Closed before the retry because the next client.get() replaces
                                // this response and the finally block would only close the new
                                // one.
                                response.close();
                                m_serverContent.getAuthenticator().authorizeClient(client);
                            }

                        } else if (response.getStatus() == Status.NOT_FOUND.getStatusCode()) {
                            // log out only if this is the first time fetching
                            logout = m_sharedVariables.m_isFirstTimeFetching;
                            throw new RuntimeException(
                                "Received status NOT FOUND, service might be temporarily not available.");
                        } else {
                            // At this point we have a proper response but it may already be outdated and therefore
                            // should be skipped. "updateTime >= m_singleItemUpdateTime" is essential and has to
                            // be checked every time!
                            if (updateTime < m_singleItemUpdateTime.get()) {
                                response.close();
                                continue;
                            }

                            final int status = response.getStatus();
                            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL
                                && status != Status.NOT_MODIFIED.getStatusCode()) {
                                // Log out only if the token is not expired and the server is not just unavailable
                                logout = !isAccessTokenExpired(client) && (status != Status.BAD_GATEWAY.getStatusCode()
                                    && status != Status.SERVICE_UNAVAILABLE.getStatusCode()
                                    && status != Status.GATEWAY_TIMEOUT.getStatusCode());
                                final String entity = (String)response.readEntity(String.class);
                                throw new RuntimeException("Error occurred while fetching content: " + entity);
                            }

                            if (status != Status.NOT_MODIFIED.getStatusCode()) {
                                final WorkflowGroup repositoryItem = response.readEntity(WorkflowGroup.class);
                                // Swapping the root and rebuilding the caches happen under the
                                // same lock as the synchronized readers, so they never see a
                                // half-built cache.
                                synchronized (this) {
                                    // An interrupt without dispose means "fetch again soon", so
                                    // the waiting time drops to 0. The flag stays set, which makes
                                    // the next sleep throw at once and clear it.
                                    if (Thread.currentThread().isInterrupted()) {
                                        if (m_disposed) {
                                            return;
                                        } else {
                                            setFetchWaitingTime(0L);
                                        }
                                    }
                                    // Checked again under the lock because a single item update
                                    // can finish between the first check and here. Without this
                                    // check, a newer single item result would be overwritten by an
                                    // older full tree.
                                    if (updateTime < m_singleItemUpdateTime.get()) {
                                        // There was a single item update before this update was finished
                                        // => ignore it
                                        response.close();
                                        continue;
                                    }
                                    m_repoUpdateTime.set(updateTime);
                                    newContent = true;
                                    m_rootItem = repositoryItem;
                                    m_pathItemMap.clear();
                                    m_idItemMap.clear();
                                    m_mockedUserItems.clear();

                                    // clean jobs that are stored in a path that no longer exists
                                    m_jobFetcher.clearOrphanedJobs();

                                    // Extract and save the latest ETag value from the response
                                    m_eTag = response.getHeaderString(HttpHeaders.ETAG);
                                    // Rebuilds the path and id caches from the new tree after they
                                    // were cleared above.
                                    fillPathItemCache(m_rootItem, true);
                                    m_pathSnapshotsMap.clear();
                                    m_pathItemPermissionsMap.clear();
                                    m_pathFullItemSet.clear();
                                    m_countdownLatch.reset();
                                    // Reset the timer for the first error that happened
                                    m_sharedVariables.m_firstErrorTime.set(-1);
                                }
                            }
                            // we know now that the web client is valid, change the flag
                            m_sharedVariables.m_isFirstTimeFetching = false;
                            m_connectionLost = false;
                            final long waitAfterConnectionRecover = 2000;
                            // A successful poll waits 2000 ms before the next one. If
                            // setFetchWaitingTime returns more than the fetch interval,
                            // interruptFetchers is called.
                            if (setFetchWaitingTime(waitAfterConnectionRecover) > m_fetchInterval) {
                                m_serverContent.interruptFetchers(false, true, true);
                            }
                            if (newContent) {
                                m_serverContent.notifyCacheUpdateListeners();
                            }
                            break;
                        }
                    }
                }

            } catch (final Exception ex) {
                // Only one fetcher performs the logout: getAndSet lets the first caller notify the
                // listeners and stop. Any other fetcher falls through to the backoff below.
                if ((logout || ex.getCause() instanceof CouldNotAuthorizeException) //
                    && !m_sharedVariables.m_triggeredLogout.getAndSet(true)) {
                    m_logger.error("Error while fetching repository for '" + m_serverContent.getServerAddress()
                        + "', logging out.", ex);
                    m_serverContent.notifyUpdateFailListeners(ex);
                    return;
                }
                m_logger.debug("Error while fetching repository for '" + m_serverContent.getServerAddress() + "'.", ex);
                // Each failure lengthens the wait before the next poll.
                m_serverContent.increaseFetcherWaitingTime();

                long firstErrorTime = m_sharedVariables.m_firstErrorTime.get();
                // Make sure that the first error is marked only in one place
                if ((firstErrorTime > 0 && System.currentTimeMillis() - firstErrorTime > MAX_ERROR_TIME)
                    || ex.getCause() instanceof ConnectException) {
                    // Connection is considered lost if an error occurred at least
                    // MAX_ERROR_TIME milliseconds ago
                    m_connectionLost = true;
                    // Listeners are notified so they can react to the lost connection.
                    m_serverContent.notifyCacheUpdateListeners();
                } else if (firstErrorTime == -1) {
                    // Only the first error of a series is stamped. A successful full update resets
                    // the stamp to -1.
                    m_sharedVariables.m_firstErrorTime.set(System.currentTimeMillis());
                }

            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    /**
     * deep is passed as a query parameter. notify controls whether listeners hear about the
     * change.
     */
    void updateCacheForRepositoryItem(final String path, final boolean deep, final boolean notify) {
        final String encodedPath = HttpUtils.pathEncode(RestServerContent.removePrecedingSlash(path));
        boolean acquired = false;
        try (final AuthenticationCloseable ac = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups()) {
            // Stamped before waiting for the semaphore. If a full refresh completed after this
            // call began, the item is already current and no request is made.
            final long updateTime = System.currentTimeMillis();
            m_updateSingleItemSemaphore.acquire();
            acquired = true;
            if (updateTime < m_repoUpdateTime.get()) {
                // The data was actually already updated, no longer necessary to update this item
                return;
            }

            final WebClient client =
                m_serverContent.createClient(m_serverContent.getRepositoryPath() + encodedPath).query("deep", deep);
            RepositoryItem newItem;
            try (final Response response = client.get()) {
                if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                    final String msg = String.format("An error occurred while accessing file '%s': %s", path,
                        response.readEntity(String.class));
                    throw RestServerContent.mapToException(response.getStatus(), msg);
                }
                newItem = response.readEntity(RepositoryItem.class);
            } finally {
                client.close();
            }

            final RepositoryItem oldItem = m_serverContent.getRepositoryItem(path).orElse(null);
            // Stamping the single item time makes every repository fetch that started before
            // updateTime discard its response. The caches are written only if no full refresh was
            // stamped after this call began.
            if (m_singleItemUpdateTime.updateAndGet(t -> updateTime) >= m_repoUpdateTime.get()) {
                m_pathItemMap.put(path, newItem);
                newItem.getItemId().ifPresent(itemId -> m_idItemMap.put(itemId, newItem));
                m_pathSnapshotsMap.remove(path);
                m_pathItemPermissionsMap.remove(path);

                // clean jobs that are stored in a path that no longer exists
                m_jobFetcher.clearOrphanedJobs();

                // newItem may not be the full item, so the path must be fetched again on request.
                m_pathFullItemSet.remove(path);

                // We need to find the "orphaned" child items that need to be removed from the caches
                if (newItem instanceof WorkflowGroup && oldItem != null
                    && ((WorkflowGroup)oldItem).getChildren() != null) {
                    final Set<String> orphanedChildrenPaths = new HashSet<>(((WorkflowGroup)oldItem).getChildren()
                        .stream().map(RepositoryItem::getPath).collect(Collectors.toSet()));

                    ((WorkflowGroup)newItem).getChildren().stream()
                        .forEach(c -> orphanedChildrenPaths.remove(c.getPath()));

                    for (String path2 : orphanedChildrenPaths) {
                        // Ids are found through the path map, so they have to be removed before
                        // the path entries below. For orphan "/a/b" this covers "/a/b" and
                        // "/a/b/c" but not "/a/bc".
                        if (!m_idItemMap.isEmpty()) {
                            m_pathItemMap.entrySet().stream().filter(e -> (e.getKey().equals(path2)
                                || e.getKey().startsWith(path2 + "/")) && e.getValue().getItemId().isPresent())
                                .map(e -> e.getValue().getItemId().orElse("")).forEach(m_idItemMap::remove);
                        }

                        m_pathItemMap.keySet()
                            .removeIf(key -> key.equals(path2) || key.startsWith(path2 + "/"));

                        m_pathSnapshotsMap.remove(path2);
                        m_pathFullItemSet.remove(path2);
                        m_pathItemPermissionsMap.remove(path2);

                        // clean jobs that are stored in a path that no longer exists
                        m_jobFetcher.clearOrphanedJobs();
                    }
                }
            }

            // Only the mount point root replaces m_rootItem. The cast requires the root to be a
            // WorkflowGroup.
            if (path.equals(m_serverContent.getMountPointRoot())) {
                // if a root item was updated, make sure that the cache is up-to-date (the root is always already part
                // of the cache, namely such that child-parent mockups are correctly updated too)
                m_rootItem = (WorkflowGroup)newItem;
            }
        } catch (InterruptedException e) {
            // The interrupted status is restored because catching the exception cleared it.
            Thread.currentThread().interrupt();
        } finally {
            if (acquired) {
                m_updateSingleItemSemaphore.release();
            }
        }
        // Listeners are notified after the semaphore has been released.
        if (notify) {
            m_serverContent.notifyCacheUpdateListeners();
        }
    }

    @Override
    void dispose() {
        super.dispose();
        // Resets the state so that a later run starts without a lost connection or old timestamps,
        // and polls without waiting.
        m_connectionLost = false;
        setFetchWaitingTime(0L);
        m_singleItemUpdateTime.set(-1);
        m_repoUpdateTime.set(-1);
    }

    @Override
    public synchronized void clearCache() {
        super.clearCache();
        m_rootItem = null;
        m_pathFullItemSet.clear();
        m_pathItemMap.clear();
        m_mockedUserItems.clear();
        m_idItemMap.clear();
        m_pathItemPermissionsMap.clear();
        m_pathSnapshotsMap.clear();
    }

    boolean isConnectionLost() {
        return m_connectionLost;
    }

    WorkflowGroup getRepositoryRoot() {
        return m_rootItem;
    }

    void setFetchInterval(final long interval) {
        m_fetchInterval = interval;
    }

    RepositoryItem getFullRepositoryItem(final String path) {
        final RepositoryItem cachedItem = m_pathItemMap.get(path);
        if (m_pathFullItemSet.contains(path) && cachedItem != null) {
            return cachedItem;
        }

        // Paths outside the repository root with exactly two slashes, such as "/x/y", are never
        // fetched. They are served from the cache only, or rejected with 404.
        if (path.startsWith(getRepositoryRoot().getPath()) || StringUtils.countMatches(path, "/") != 2) {
            // If there is a cached item for the path, also the children should be there (and if not, this is ok too,
            // because both are only a subset of the loaded content)
            final long updateTime = System.currentTimeMillis();
            final RepositoryItem item = m_serverContent.fetchRepositoryItem(path);
            synchronized (this) {
                // Cached only if no full refresh was accepted since the request began. The fetched
                // item is returned either way.
                if (updateTime >= m_repoUpdateTime.get()) {
                    // Otherwise the data has already been fetched again in the meantime
                    m_pathFullItemSet.add(path);
                    m_pathItemMap.put(path, item);
                }
            }
            return item;
        }

        if (cachedItem == null) {
            throw RestServerContent.mapToException(404, String.format("No item for path '%s' found", path));
        } else {
            // At this point cachedItem is neither null nor the full item
            // because we know it is a mounted root
            return cachedItem;
        }
    }

    /**
     * Walks the tree depth first and puts every descendant into the path and id caches. The group
     * itself is not added.
     */
    private void fillPathItemCache(final WorkflowGroup group, final boolean isRoot) {
        final List<RepositoryItem> children =
            group.getChildren() != null ? group.getChildren() : Collections.emptyList();
        children.stream().forEach(item -> {
            m_pathItemMap.put(item.getPath(), item);
            item.getItemId().ifPresent(itemId -> m_idItemMap.put(itemId, item));
            if (item instanceof WorkflowGroup) {
                fillPathItemCache((WorkflowGroup)item, false);
            }
        });
        // Only for the hub root: children owned by someone other than the root owner get one
        // synthetic parent per distinct owner. owners.add rejects repeat owners. A child "/x/y"
        // yields the parent "/x".
        if (isRoot && m_serverContent.isHubServerContent()) {
            final HashSet<String> owners = new HashSet<>();
            children.stream().//
                filter(c -> !c.getOwner().equals(group.getOwner()) && owners.add(c.getOwner())).
                map(c -> createCollaborationParent(c, group)).forEach(i -> {
                m_pathItemMap.put(i.getPath(), i);
                m_mockedUserItems.add(i);
            });
        }
    }

    private static WorkflowGroup createCollaborationParent(final RepositoryItem collaborationSpace,
        final WorkflowGroup root) {
        final WorkflowGroup collaborationGroup = (WorkflowGroup)collaborationSpace;
        // Example: "/x/y" gives "/x". The parent collects every root child under "/x/". If no
        // owner account id is present, a placeholder is used.
        final String parentPath = StringUtils.substringBeforeLast(collaborationSpace.getPath(), "/");
        final WorkflowGroupBuilder<?> parentGroup = WorkflowGroup.builder(parentPath)//
            .owner(collaborationGroup.getOwner()).
            // no root update is required in order to enable download button
            addControl(Control.builder(KnimeRelations.DOWNLOAD, "").build()).//
            // use placeholder since the space is created per user and can be resolved later
            ownerAccountId(collaborationSpace.getOwnerAccountId().orElse("account:user:placeholder"));
        root.getChildren().stream()//
            .filter(i -> i.getPath().startsWith(parentPath + "/"))//
            .forEach(parentGroup::addChild);
        return parentGroup.build();
    }

    synchronized Optional<RepositoryItem> getRepositoryItem(final String path) {
        final WorkflowGroup rootItem = getRepositoryRoot();
        if (rootItem != null && path.equals(rootItem.getPath())) {
            // Repository root item
            return Optional.ofNullable(rootItem);
        } else if (rootItem == null) {
            // The root item has not been downloaded yet
            return Optional.empty();
        } else if (!path.startsWith(m_serverContent.getMountPointRoot())) {
            // the path belongs to a different mount point
            return Optional.empty();
        }

        RepositoryItem item = m_pathItemMap.get(path);
        if (item != null) {
            return Optional.of(item);
        }

        // resolve the item via its parent
        final int idx = path.lastIndexOf('/');
        // The parent is resolved recursively: "/a/b" gives "/a", and "/a" gives "/". A child found
        // this way is cached under its path.
        String parentPath = idx > 0 ? path.substring(0, idx) : "/";
        Optional<RepositoryItem> parent = getRepositoryItem(parentPath);
        if (parent.isPresent() && (parent.get().getType() == Type.WorkflowGroup)) {
            // Search for the requested item within the children of the parent
            item = ((WorkflowGroup)parent.get()).getChildren().stream()//
                .filter(e -> e.getPath().equals(path))//
                .findFirst()//
                .orElse(null);
            if (item != null) {
                m_pathItemMap.put(path, item);
            }
            return Optional.ofNullable(item);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Looks up a cached repository item by its id (see {@link RepositoryItem#getItemId()}); hub only.
     *
     * @param id Server-side ID of the repository item
     * @return The item with the specified id or an empty optional if it is not in the cache.
     */
    synchronized Optional<RepositoryItem> getRepositoryItemById(final String id) {
        if (!m_serverContent.isHubServerContent()) {
            return Optional.empty();
        }
        // If every cached item has an id, the id map holds exactly the path map minus the mocked
        // items. Example: 10 paths with 2 mocks need 8 ids. Any other count triggers a rebuild.
        if (m_idItemMap.size() != m_pathItemMap.size() - m_mockedUserItems.size()) {
            // Either empty or some items were added into the cache
            m_idItemMap.clear();
            m_pathItemMap.values()
                .forEach(i -> i.getItemId().ifPresent(itemId -> m_idItemMap.put(itemId, i)));
        }
        return Optional.ofNullable(m_idItemMap.get(id));
    }

    void changePermissions(final String path, final RepositoryItemPermissions permission,
        final boolean changeRecursively, final boolean changeOwner) {
        final String restAddress = m_serverContent.getRepositoryPath();
        final String address = restAddress + HttpUtils.pathEncode(RestServerContent.removePrecedingSlash(path));
        final WebClient client = m_serverContent.createClient(address + ":permissions");
        client.query("recursive", changeRecursively).query("changeOwner", changeOwner);
        client.header("Content-Type", MediaType.APPLICATION_JSON);

        try (final AuthenticationCloseable ac = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                final Response response = client.post(permission)) {

            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                final String msg = String.format(
                    "An error occurred during the change of the permissions for '%s': %s", path,
                    response.readEntity(String.class));
                throw RestServerContent.mapToException(response.getStatus(), msg);
            }

            // due to the recursive changing caches need to be cleared
            if (changeRecursively) {
                synchronized (this) {
                    // clear the whole item cache
                    m_pathItemMap.clear();
                    m_pathItemPermissionsMap.clear();
                }
            } else {
                // remove path
                m_pathItemPermissionsMap.remove(path);
            }
        } finally {
            client.close();
        }
    }

    RepositoryItemPermissions getPermissions(final String path) {
        RepositoryItemPermissions permissions = m_pathItemPermissionsMap.get(path);
        if (permissions != null) {
            return permissions;
        }

        final long updateTime = System.currentTimeMillis();
        final WebClient client =
            m_serverContent.createClient(m_serverContent.getRepositoryPath()
                + HttpUtils.pathEncode(RestServerContent.removePrecedingSlash(path)) + ":permissions");
        try (final AuthenticationCloseable ac = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                Response response = client.get()) {

            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                final String msg = String.format("An error occurred while getting permissions for '%s': %s", path,
                    response.readEntity(String.class));
                throw RestServerContent.mapToException(response.getStatus(), msg);
            }

            permissions = response.readEntity(RepositoryItemPermissions.class);
            synchronized (this) {
                // Cached only if no full refresh was accepted since the request began. The fetched
                // permissions are returned either way.
                if (updateTime >= m_repoUpdateTime.get()) {
                    // Otherwise the data has already been fetched again in the meantime
                    m_pathItemPermissionsMap.put(path, permissions);
                }
            }
            return permissions;
        } finally {
            client.close();
        }
    }

    /**
     * Returns only what loadSnapshots has cached. If nothing is cached, the result is empty.
     */
    List<Snapshot> getSnapshots(final String path) {
        final SnapshotList snapshotList = m_pathSnapshotsMap.get(path);
        if (snapshotList != null) {
            return snapshotList.getSnapshots();
        } else {
            return Collections.emptyList();
        }
    }

    void loadSnapshots(final String path) {
        SnapshotList snapshotList = m_pathSnapshotsMap.get(path);
        if (snapshotList != null) {
            return;
        }

        final long update = System.currentTimeMillis();
        final WebClient client =
            m_serverContent.createClient(m_serverContent.getRepositoryPath()
                + HttpUtils.pathEncode(RestServerContent.removePrecedingSlash(path)) + ":snapshots");
        try (final AuthenticationCloseable ac = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                Response response = client.get()) {

            if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
                final String msg = String.format("An error occurred while loading snapshots for '%s': %s", path,
                    response.readEntity(String.class));
                throw RestServerContent.mapToException(response.getStatus(), msg);
            }

            synchronized (this) {
                // If a full refresh happened in the meantime, the body is not read and nothing is
                // cached. getSnapshots stays empty until loadSnapshots is called again.
                if (update >= m_repoUpdateTime.get()) {
                    // Otherwise the data has already been fetched again in the meantime
                    m_pathSnapshotsMap.put(path, response.readEntity(SnapshotList.class));
                }
            }
        } finally {
            client.close();
        }
    }

}
