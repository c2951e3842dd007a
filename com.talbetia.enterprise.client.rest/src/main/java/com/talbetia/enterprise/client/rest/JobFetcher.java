package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.JobList;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Fetches the workflow jobs under a given mount point regularly.
 *
 */
public class JobFetcher extends AbstractFetcher {

    /** All jobs on the server */
    private final Map<UUID, WorkflowJob> m_allJobs = new ConcurrentHashMap<>();

    /** Workflow paths and the executed jobs */
    private final Map<String, Collection<WorkflowJob>> m_pathJobMap = new ConcurrentHashMap<>();

    /** Workflow ids and the executed jobs */
    private final Map<String, Collection<WorkflowJob>> m_workflowIdJobMap = new ConcurrentHashMap<>();

    /** True if jobs where fetched from the server */
    private final AtomicBoolean m_fetchedJobs = new AtomicBoolean(false);

    /** Workflow paths and the orphaned jobs */
    private final Map<String, Collection<WorkflowJob>> m_pathOrphanedJobMap = new ConcurrentHashMap<>();

    /** All orphaned jobs */
    private volatile Collection<WorkflowJob> m_orphanedJobs;


    JobFetcher(final RestServerContent content, final Supplier<WebClient> clientFactory,
               final RestServerContent.SharedVariables sharedVariables) {
        super(content, clientFactory, sharedVariables);
    }

    @Override
    public void run() {
        // One client is used for the thread's whole life and is closed when the loop ends.
        WebClient client = createClient();
        try {
            Util.setReadTimeoutOnClient(client, m_fetchTimeout);
            fetchJobs(client);
        } finally {
            client.close();
        }
    }

    private void fetchJobs(final WebClient client) {
        boolean triggerLogoutOnError;
        boolean newContent;
        while (!m_disposed) {
            newContent = false;
            triggerLogoutOnError = false;

            try {
                // An interrupt while not disposed only cuts the wait short and fetches now. An
                // interrupt after dispose restores the flag and exits.
                Thread.sleep(m_fetchWaitingTime.get());
            } catch (final InterruptedException e) {
                if (m_disposed) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Popups are suppressed so background polling never opens login dialogs. The response
            // is closed on every cycle.
            try (ThreadLocalHTTPAuthenticator.AuthenticationCloseable a =
                    ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    Response response = doGet(client)) {
                // A response arriving after dispose is dropped unread.
                if (m_disposed) {
                    break;
                } else if (response.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode()
                        && response.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
                    // 401 and 404 skip this whole block: no error, no cache update, and the wait
                    // still returns to default. Any other non-2xx status except 304 is raised into
                    // the catch below.
                    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL
                            && response.getStatus() != Response.Status.NOT_MODIFIED.getStatusCode()) {

                        // no logout for an expired access token or temporary gateway errors
                        triggerLogoutOnError = !isAccessTokenExpired(client) && //
                                response.getStatus() != Response.Status.BAD_GATEWAY.getStatusCode() && //
                                response.getStatus() != Response.Status.SERVICE_UNAVAILABLE.getStatusCode() && //
                                response.getStatus() != Response.Status.GATEWAY_TIMEOUT.getStatusCode();

                        // The body text goes into the message. The catch below only logs it unless
                        // logout was flagged.
                        throw new RuntimeException(
                                "Error occurred while fetching workflow jobs: " + response.readEntity(String.class));
                    }
                    // 304 keeps the cached jobs and ETag unchanged.
                    if (response.getStatus() != Response.Status.NOT_MODIFIED.getStatusCode()) {
                        final JobList l = response.readEntity(JobList.class);
                        // Shares the lock with clearCache, getJobs and getOrphanedJobs(String), so
                        // those never see a half-rebuilt cache.
                        synchronized (this) {
                            // check after synchronizing
                            if (Thread.currentThread().isInterrupted()) {
                                if (m_disposed) {
                                    return;
                                } else {
                                    setFetchWaitingTime(0L);
                                }
                            }

                            // No listener notification while the shared first-fetch flag is set.
                            newContent = !m_sharedVariables.m_isFirstTimeFetching;

                            m_orphanedJobs = null; // cache needs to be recalculated from fetch to fetch.
                            m_pathOrphanedJobMap.clear(); // cache needs to be recalculated from fetch to fetch.
                            m_pathJobMap.clear();
                            m_workflowIdJobMap.clear();

                            // Sent back as If-None-Match on the next request. It is null when the
                            // header is absent.
                            m_eTag = response.getHeaderString("ETag");

                            // Any successful job fetch clears the shared first-error time.
                            m_sharedVariables.m_firstErrorTime.set(-1); // reset

                            prefillJobCache(l);
                            m_fetchedJobs.set(true);
                            // Waiters are released only after the new cache is complete.
                            m_countdownLatch.reset();
                        }
                    }
                }

                // Also reached for 401 and 404. When a backoff had raised the wait above
                // DEFAULT_WAIT, other fetchers are interrupted to refresh now.
                final long oldWaitTime = setFetchWaitingTime(DEFAULT_WAIT);
                if (oldWaitTime > DEFAULT_WAIT) {
                    m_serverContent.interruptFetchers(true, true, false);
                }

                // Listeners are notified outside the lock.
                if (newContent) {
                    m_serverContent.notifyCacheUpdateListeners();
                }
            } catch (Exception e) {
                // getAndSet on the shared flag lets only the first logout-worthy error across all
                // fetchers notify listeners. Other exceptions, such as I/O failures, are only
                // logged.
                if (triggerLogoutOnError && !m_sharedVariables.m_triggeredLogout.getAndSet(true)) {
                    m_serverContent.notifyUpdateFailListeners(e);
                }

                m_logger.debug(e);
            }
        }
    }

    private Response doGet(final WebClient client) throws CouldNotAuthorizeException {
        m_serverContent.getAuthenticator().authorizeClient(client);
        // Sends an empty value when no ETag is known.
        client.replaceHeader(HttpHeaders.IF_NONE_MATCH, StringUtils.stripToEmpty(m_eTag));
        return client.get();
    }

    /** Only called from {@link #fetchJobs(WebClient)} while holding the lock. */
    private void prefillJobCache(final JobList jobList) {
        final HashMap<String, List<WorkflowJob>> jobCachMap = new HashMap<>();
        final HashMap<String, List<WorkflowJob>> idCacheMap = new HashMap<>();
        final HashMap<UUID, WorkflowJob> jobs = new HashMap<>();

        final String mountPointRoot = m_serverContent.getMountPointRoot();
        // Example: root "/Users/a" becomes "/Users/a/", which excludes "/Users/ab/wf" and a
        // workflow exactly at the root.
        final String root = mountPointRoot.endsWith("/") ? mountPointRoot : mountPointRoot + "/";

        // only keep jobs of workflows below the mount point root
        jobList.getJobs().stream().filter(j -> j.getWorkflow().startsWith(root)).forEach(j -> {
                    // Jobs without a workflow id are cached by path and id but are absent from the
                    // workflow-id map.
                    jobCachMap.computeIfAbsent(j.getWorkflow(), k -> new ArrayList<>()).add(j);
                    jobs.put(j.getId(), j);

                    final Optional<String> wfId = j.getWorkflowId();
                    if (wfId.isPresent()) {
                        idCacheMap.computeIfAbsent(wfId.get(), k -> new ArrayList<>()).add(j);
                    }
                });
        // replace the content with the new data -> remove the outdated jobs
        m_pathJobMap.clear();
        // Built in local maps first, then swapped in, so jobs missing from this response are
        // dropped.
        m_pathJobMap.putAll(jobCachMap);

        m_workflowIdJobMap.clear();
        m_workflowIdJobMap.putAll(idCacheMap);

        m_allJobs.clear();
        m_allJobs.putAll(jobs);
    }

    @Override
    public synchronized void clearCache() {
        // Locked so clearing cannot interleave with a rebuild. hasFetchedJobs reports false until
        // the next successful fetch.
        super.clearCache();
        m_allJobs.clear();
        m_fetchedJobs.set(false);
        m_pathJobMap.clear();
        m_workflowIdJobMap.clear();
        m_pathOrphanedJobMap.clear();
        m_orphanedJobs = null;
    }

    /**
     * Returns the cached jobs for the given workflow path.
     */
    Collection<WorkflowJob> getJobsForWorkflow(final String path) {
        return m_pathJobMap.getOrDefault(path, Collections.emptyList());
    }

    /**
     * Returns the cached jobs for the given workflow id.
     */
    Collection<WorkflowJob> getJobsForWorkflowById(final String id) {
        return m_workflowIdJobMap.getOrDefault(id, Collections.emptyList());
    }

    /**
     * Filters for jobs that point to repository items that are not in the cache anymore, thus have been deleted.
     *
     * <br>Happens in the following scenario:
     * <ul>
     * <li>User "A" executes workflow named "Bla" and there is an associated job on the server.</li>
     * <li>User "B" deletes workflow "Bla".
     * <li>Calling this function lists the job.
     * </ul>
     *
     * @return all jobs pointing to repository items that have been deleted.
     */
    private Collection<WorkflowJob> getOrphanedJobs() {
        // Cached until clearOrphanedJobs or the next fetch. A copy is returned so callers cannot
        // alter the cache.
        Collection<WorkflowJob> deletedJobs = m_orphanedJobs;
        if (deletedJobs == null) {
            // On a hub, a job is orphaned only if it has a workflow id that no longer resolves, so
            // jobs without an id never count. Elsewhere, a job is orphaned when its workflow path
            // no longer resolves.
            deletedJobs = m_serverContent.isHubServerContent()
                ? m_pathJobMap.values().stream() //
                    .flatMap(Collection::stream) //
                    .filter(j -> { //
                        Optional<String> workflowId = j.getWorkflowId(); //
                        if (workflowId.isPresent() && ((HubContent)m_serverContent) //
                            .getRepositoryItemById(workflowId.get()).isEmpty()) { //
                            return true; //
                        } //
                        return false; //
                    }).collect(Collectors.toList()) //
                : m_pathJobMap.entrySet().stream() //
                    .filter(e -> !m_serverContent.getRepositoryItem(e.getKey()).isPresent()) //
                    .flatMap(e -> e.getValue().stream()) //
                    .collect(Collectors.toList());
            m_orphanedJobs = deletedJobs;
        }
        return new ArrayList<>(deletedJobs);
    }

    /**
     * @param path to query for jobs
     * @return {@link #getOrphanedJobs() orphaned jobs} that can be found at or in the given path.
     */
    synchronized Collection<WorkflowJob> getOrphanedJobs(final String path) {
        // "/" stands for all orphaned jobs.
        if (path.equals("/")) {
            return getOrphanedJobs();
        }

        Collection<WorkflowJob> jobs = m_pathOrphanedJobMap.get(path);
        if (jobs == null) {
            // Narrows from the parent level, e.g. "/a/b/c" from "/a/b" from "/a" from "/". Each
            // level is cached. The filter keeps the path itself and its descendants but not
            // "/a/bc".
            jobs = path.lastIndexOf('/') == 0 ? getOrphanedJobs("/") :
                getOrphanedJobs(path.substring(0, path.lastIndexOf('/')));
            jobs = jobs.stream() //
                    .filter(e -> StringUtils.startsWith(e.getWorkflow(), path + "/") || e.getWorkflow().equals(path)) //
                    .collect(Collectors.toList());
            m_pathOrphanedJobMap.put(path, jobs);
        }
        return jobs;
    }

    /** @return A flag which is "true" when the jobs have been fetched from the server once before. */
    boolean hasFetchedJobs() {
        return m_fetchedJobs.get();
    }

    /** Converts the map values into a list. */
    synchronized List<WorkflowJob> getJobs() {
        // Copy, so callers see a snapshot unaffected by later fetches.
        return new ArrayList<>(m_allJobs.values());
    }

    /** Returns the cached job with the given id, if any. */
    Optional<WorkflowJob> getJob(final UUID jobId) {
        return Optional.ofNullable(m_allJobs.get(jobId));
    }

    /**
     * Trigger orphaned job cache rebuild next time {@link #getOrphanedJobs()} is called.
     */
    public void clearOrphanedJobs() {
        // The next getOrphanedJobs call recomputes both the full list and the per-path lists.
        m_orphanedJobs = null;
        m_pathOrphanedJobMap.clear();
    }
}
