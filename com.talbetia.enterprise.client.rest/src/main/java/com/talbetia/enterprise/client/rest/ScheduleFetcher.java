package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.ThreadLocalHTTPAuthenticator.AuthenticationCloseable;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * The fetcher that retrieves the schedules from the server
 *
 */
public class ScheduleFetcher extends AbstractFetcher {

    private static final Pattern REPOSITORY_REGEX = Pattern.compile(".*\\/repository");

    //The list of schedules for the current schedules of this fetcher
    private ScheduledJobList m_scheduledJobList;

    //Map between paths and the schedules for this path
    private final Map<String, Collection<ScheduledJobInfo>> m_pathScheduledJobMap = new ConcurrentHashMap<>();

    //Map between ids and the schedules for this id
    private final Map<String, Collection<ScheduledJobInfo>> m_idScheduledJobMap = new ConcurrentHashMap<>();

    private final JobFetcher m_jobFetcher;

    /**
     * @param serverContent
     * @param clientFactory
     * @param jobFetcher
     * @param sharedVariables
     */
    ScheduleFetcher(final RestServerContent serverContent, final Supplier<WebClient> clientFactory,
        final JobFetcher jobFetcher, final RestServerContent.SharedVariables sharedVariables) {
        super(serverContent, clientFactory, sharedVariables);
        m_jobFetcher = jobFetcher;
    }

    @Override
    public void run() {
        WebClient client = createClient();
        try {
            Util.setReadTimeoutOnClient(client, m_fetchTimeout);
            fetchSchedules(client);
        } finally {
            client.close();
        }
    }

    private void fetchSchedules(final WebClient client) {
        while (!m_disposed) {
            try {
                // The loop waits before every request, including the first. An interrupt while not
                // disposed only cuts the wait short.
                Thread.sleep(m_fetchWaitingTime.get());
            } catch (InterruptedException e1) {
                if (m_disposed) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            boolean logout = false;
            try (final AuthenticationCloseable c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups();
                    final Response response = doGet(client)) {

                // A reply that arrives after dispose is dropped.
                if (m_disposed) {
                    return;
                }

                final int status = response.getStatus();
                boolean newContent = false;
                // A 401 or 404 neither throws nor requests a logout. The previous list stays in
                // place and the loop polls again after the normal wait.
                if (status == Status.UNAUTHORIZED.getStatusCode() || status == Status.NOT_FOUND.getStatusCode()) {
                    logout = false;
                } else if (response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL
                    && status != Status.NOT_MODIFIED.getStatusCode()) {
                    // A logout is requested only for a non-2xx, non-304 reply when the access
                    // token has not expired. 502, 503 and 504 are treated as passing gateway
                    // trouble.
                    logout = !isAccessTokenExpired(client) && status != Status.BAD_GATEWAY.getStatusCode()
                        && status != Status.SERVICE_UNAVAILABLE.getStatusCode()
                        && status != Status.GATEWAY_TIMEOUT.getStatusCode();
                    // Throwing hands the error to the catch block, which does the logout
                    // notification and the logging.
                    throw new RuntimeException(
                        "Error occurred while fetching workflow jobs: " + response.readEntity(String.class));
                } else if (status != Status.NOT_MODIFIED.getStatusCode()) {
                    final ScheduledJobList list = response.readEntity(ScheduledJobList.class);
                    synchronized (ScheduleFetcher.this) {
                        // The interrupt is checked under the lock so that a dispose racing with
                        // this update cannot see a freshly stored list.
                        if (Thread.currentThread().isInterrupted()) {
                            if (m_disposed) {
                                //If thread was interrupted, because the content becomes disposed, then don't set
                                //the content
                                return;
                            } else {
                                //Interrupted while waiting (e.g. for an exponential back-off): reset the waiting
                                //time, regardless of how often the fetch request failed.
                                setFetchWaitingTime(0);
                            }
                        }
                        // On the first fetch the listeners are not notified, because the whole
                        // cache is being filled rather than changed.
                        newContent = !m_sharedVariables.m_isFirstTimeFetching;
                        //we must not notify the listeners in the case the cache was new (full refresh)
                        m_scheduledJobList = list;
                        // Both lookup maps were derived from the old list. The path map is then
                        // rebuilt lazily and the id map is rebuilt right below.
                        m_pathScheduledJobMap.clear();
                        m_idScheduledJobMap.clear();
                        m_jobFetcher.clearOrphanedJobs();
                        // This ETag is sent back as If-None-Match. A 304 reply then keeps the
                        // current list untouched.
                        m_eTag = response.getHeaderString(HttpHeaders.ETAG);
                        m_countdownLatch.reset();
                        m_sharedVariables.m_firstErrorTime.set(-1);
                        prefillCache(list);
                    }
                }
                // A value above 2000 ms here means the wait had been raised after failures. The
                // other fetchers are interrupted so they can stop waiting as well.
                if (setFetchWaitingTime(DEFAULT_WAIT) > DEFAULT_WAIT) {
                    m_serverContent.interruptFetchers(true, false, true);
                }
                if (newContent) {
                    m_serverContent.notifyCacheUpdateListeners();
                }
            } catch (final Exception ex) {
                // getAndSet lets only the first failure across the shared fetchers notify the fail
                // listeners, until the flag is reset.
                if (logout && !m_sharedVariables.m_triggeredLogout.getAndSet(true)) {
                    m_serverContent.notifyUpdateFailListeners(ex);
                }
                m_logger.debug(ex);
            }
        }
    }

    /**
     * Only the id map is filled eagerly. Schedules without a workflow id never appear in it.
     */
    private void prefillCache(final ScheduledJobList list) {
        list.getScheduledJobs() //
            .stream() //
            .forEach(
                s -> s.getWorkflowId().ifPresent(
                    id -> m_idScheduledJobMap.computeIfAbsent(id, k -> new ArrayList<>()).add(s)));
    }

    private Response doGet(final WebClient client) throws CouldNotAuthorizeException {
        m_serverContent.getAuthenticator().authorizeClient(client);
        // With no ETag yet, an empty If-None-Match header is sent.
        client.replaceHeader(HttpHeaders.IF_NONE_MATCH, StringUtils.stripToEmpty(m_eTag));
        return client.get();
    }

    /**
     * Resets all caches associated with this fetcher
     */
    @Override
    public synchronized void clearCache() {
        super.clearCache();
        m_scheduledJobList = null;
        m_pathScheduledJobMap.clear();
        m_idScheduledJobMap.clear();
    }

    ScheduledJobList getScheduledJobList() {
        return m_scheduledJobList;
    }

    /**
     * Returns a list of all schedules for the same workflow than the workflow on the given path.
     *
     * @param path - the path of the workflow for which schedules must be fetched
     * @return the list of schedules (can be empty)
     */
    synchronized Collection<ScheduledJobInfo> getScheduledJobs(final String path) {
        ScheduledJobList jobList = m_scheduledJobList;
        if (jobList == null) {
            return List.of();
        }
        // Results are cached per path even when empty, until the next new list clears the map.
        Collection<ScheduledJobInfo> jobs = m_pathScheduledJobMap.get(path);
        if (jobs == null) {
            // Hub paths may carry a prefix up to the last "/repository", which is removed on both
            // sides before comparing.
            final boolean hub = m_serverContent.isHubServerContent();
            final String workflowPath = hub ? REPOSITORY_REGEX.matcher(path).replaceFirst("") : path;
            jobs = jobList.getScheduledJobs() //
                .stream() //
                .filter(e -> (hub ? REPOSITORY_REGEX.matcher(e.getWorkflowPath()).replaceFirst("")
                    : e.getWorkflowPath()).equals(workflowPath)) //
                .collect(Collectors.toList());
            m_pathScheduledJobMap.put(path, jobs);
        }
        return jobs;
    }

    /**
     * Returns a list of all schedules for the workflow with the given id.
     *
     * @param id - the id of the workflow for which schedules must be fetched
     * @return the list of schedules (can be empty)
     */
    synchronized Collection<ScheduledJobInfo> getScheduledJobsById(final String id) {
        Collection<ScheduledJobInfo> schedules = m_idScheduledJobMap.get(id);
        // The stored collection itself is returned, not a copy.
        return schedules == null ? List.of() : schedules;
    }
}
