/*
 * Keeps the server's jobs in a concurrent map keyed by id and drives each one on the executor that
 * the executor manager runs. A load copies the repository workflow into the job's folder,
 * registers the job and its token, and loads it on a worker pool; every later operation first
 * passes through loaded(), which waits for that load and brings a swapped-out job back into the
 * executor. Calls to the executor run on the pool, so a caller waits no longer than its timeout.
 * State events from the executor queue on one thread and lead to refresh(), which copies the job's
 * state under its write lock and counts the change. Discarding either returns a job to its
 * workflow's pool or removes it, and an executor restart marks every loaded job as swapped, so its
 * next use reloads it from its folder.
 */
package com.talbetia.enterprise.server.jobs;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.server.executor.ExecutorManager;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.slave.api.IQuickFormController;
import com.talbetia.enterprise.slave.api.IReportExecutor;
import com.talbetia.enterprise.slave.api.IWebResourceManager;
import com.talbetia.enterprise.slave.api.IWorkflowExecutor;
import com.talbetia.enterprise.slave.api.events.AbstractJobEventListener;
import com.talbetia.enterprise.slave.api.events.IJobEventService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.core.util.report.ReportingConstants.RptOutputOptions;

/**
 * The server's jobs: each is a copy of a repository workflow in its own job folder (below
 * <code>&lt;data&gt;/jobs</code>), loaded into the executor that the {@link ExecutorManager} runs. The executor tells
 * each state change of a job; the server then reads the job's state, messages and values from it.
 */
public class WorkflowJobManagerImpl implements WorkflowJobManager, AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(WorkflowJobManagerImpl.class.getName());

    /**
     * Read and written by request threads, loading threads and the event thread; the map itself
     * also serves as the monitor under which pooled jobs are taken and returned, so two requests
     * cannot pick the same pooled job.
     */
    private final Map<UUID, JobInstance> m_jobs = new ConcurrentHashMap<>();

    /**
     * Holds the token of each registered job: added in loadWorkflow, removed in removeJob. Since
     * it is a set, a token held by two jobs leaves when either of them is removed.
     */
    private final Set<String> m_jobTokens = ConcurrentHashMap.newKeySet();

    /**
     * Counts additions and removals of jobs; the same counter is also handed to each new
     * JobInstance.
     */
    private final UpdateCounter m_lastUpdate = new UpdateCounter();

    private final ServerConfig m_config;

    private final WorkflowRepositoryManager m_repository;

    private final ExecutorManager<?> m_executors;

    /**
     * Runs every executor call, each job load and each background discard, so a caller can stop
     * waiting after its timeout while the call goes on; daemon threads do not keep the JVM alive.
     */
    private final ExecutorService m_calls = Executors.newCachedThreadPool(r -> daemon(r, "Job executor call"));

    /**
     * One thread, so state events are handled one at a time in the order they arrive, and the
     * executor's callback returns at once.
     */
    private final ExecutorService m_events = Executors.newSingleThreadExecutor(r -> daemon(r, "Job events"));

    /**
     * Created at the first executor start and reused on each later start; close() disposes it.
     */
    private AbstractJobEventListener m_listener;

    /**
     * @param config the server's settings
     * @param repository the repository
     * @param executors the executor manager
     */
    public WorkflowJobManagerImpl(final ServerConfig config, final WorkflowRepositoryManager repository,
        final ExecutorManager<?> executors) {
        m_config = config;
        m_repository = repository;
        m_executors = executors;
        // executorStarted receives the manager itself and wires up events and swap marking for the
        // jobs.
        executors.addStartListener(this::executorStarted);
    }

    private static Thread daemon(final Runnable r, final String name) {
        final Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** After a (re)start: listen to its events; jobs the executor held before are gone, they load from their folder. */
    private void executorStarted(final ExecutorManager<?> executors) {
        try {
            // Created only once, so each restart registers the same object and close() has just
            // one listener to dispose.
            if (m_listener == null) {
                m_listener = new AbstractJobEventListener() {
                    @Override
                    public void stateChanged(final UUID id, final WorkflowState state) {
                        // Hands the event to the event thread, because refresh makes several
                        // remote calls that should not block the executor's callback thread.
                        m_events.execute(() -> onStateChanged(id, state));
                    }
                };
            }
            // If this fails, only a warning is logged: jobs then get no event-driven refresh, but
            // operations that refresh themselves still update them.
            executors.get(IJobEventService.class).addListener(m_listener);
        } catch (RemoteException | ExecutorException ex) {
            LOGGER.log(Level.WARNING, "No job events from the executor: " + ex.getMessage(), ex);
        }
        // A restarted executor no longer holds any job, so each loaded job (load errors aside) is
        // marked swapped and loaded() restores it from its folder; jobs still loading are left to
        // finish.
        for (JobInstance job : m_jobs.values()) {
            if (job.m_loaded.isDone() && (job.m_state != WorkflowState.LOAD_ERROR)) {
                update(job, () -> job.m_swapped = true);
            }
        }
    }

    private void onStateChanged(final UUID id, final WorkflowState state) {
        final JobInstance job = m_jobs.get(id);
        // Events are ignored for unknown ids, for jobs still loading (load() refreshes them itself
        // once loading completes) and for swapped jobs, which the executor does not hold.
        if ((job == null) || !job.m_loaded.isDone() || job.m_swapped) {
            return;
        }
        // A failed refresh is only logged at FINE; the job keeps its last known state until the
        // next event or operation.
        try {
            refresh(job);
        } catch (ExecutorException | RemoteException | NoSuchElementException ex) {
            LOGGER.log(Level.FINE, "Job " + job + " not refreshed: " + ex.getMessage(), ex);
        }
    }

    /** Changes a job under its write lock and counts the change. */
    private static void update(final JobInstance job, final Runnable change) {
        // job.changed() runs in the finally block, so a change is counted even when the Runnable
        // throws, and the lock is released after counting.
        job.m_lock.writeLock().lock();
        try {
            change.run();
        } finally {
            job.changed();
            job.m_lock.writeLock().unlock();
        }
    }

    /** Reads the job's state, messages and values from the executor; discards it if it finished and says so. */
    private void refresh(final JobInstance job) throws ExecutorException, RemoteException {
        // All remote reads happen before the write lock is taken, so the lock is held only while
        // the fields are assigned.
        final IWorkflowExecutor exec = m_executors.get(IWorkflowExecutor.class);
        final WorkflowState state = exec.getState(job.m_id);
        final List<NodeMsg> messages = exec.getNodeMessages(job.m_id);
        final Map<String, ExternalNodeData> inputs = exec.getExternalInput(job.m_id);
        final Map<String, ExternalNodeData> outputs = exec.getExternalOutput(job.m_id);
        // REGULAR jobs short-circuit and make no web calls; other modes have more pages while a
        // page lies ahead or is shown, or while the job still has quick form inputs.
        final boolean morePages = (job.m_mode != WorkflowExecutionMode.REGULAR) && (pageAhead(job.m_id, true)
            || !m_executors.get(IQuickFormController.class).getQuickFormInElements(job.m_id).isEmpty());
        // A one-element array, because a local variable assigned inside the lambda would have to
        // be effectively final.
        final boolean[] finished = new boolean[1];
        update(job, () -> {
            // A job counts as finished only on a change away from EXECUTING: EXECUTING then
            // EXECUTED sets m_finishedAt and the flag, while EXECUTED then EXECUTED does neither.
            if ((job.m_state == WorkflowState.EXECUTING) && (state != WorkflowState.EXECUTING)) {
                job.m_finishedAt = ZonedDateTime.now();
                finished[0] = true;
            }
            job.m_state = state;
            job.m_messages = messages;
            job.m_inputs = inputs;
            job.m_outputs = outputs;
            job.m_morePages = morePages;
        });
        // Runs after the lock is released; discard may also return the job to its pool instead of
        // removing it.
        if (finished[0] && job.m_discardAfterExec) {
            discard(job.m_id);
        }
    }

    /**
     * Lets lambdas throw checked exceptions such as RemoteException; it is submitted to the pool
     * as a Callable through c::run.
     */
    private interface ExecutorCall<T> {
        T run() throws Exception;
    }

    /** Runs a call to the executor, waiting at most the timeout (it goes on after a timeout). */
    private <T> T call(final Duration timeout, final ExecutorCall<T> c) throws ExecutorException, TimeoutException {
        // The future is not cancelled when the timeout passes, so the executor call keeps running
        // in the background.
        final Future<T> f = m_calls.submit(c::run);
        try {
            return f.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            final Throwable cause = ex.getCause();
            // ExecutorException and runtime exceptions such as NoSuchElementException are rethrown
            // unchanged; every other cause, RemoteException and errors included, is wrapped.
            if (cause instanceof ExecutorException) {
                throw (ExecutorException)cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new ExecutorException("Executor call failed: " + cause.getMessage(), cause);
        } catch (TimeoutException ex) {
            // A new TimeoutException that states the waited milliseconds replaces the pool's one.
            throw new TimeoutException("The executor did not answer within " + timeout.toMillis() + " ms");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that Future.get cleared before the exception is
            // reported.
            Thread.currentThread().interrupt();
            throw new ExecutorException("Interrupted while waiting for the executor", ex);
        }
    }

    /**
     * Uses the configured job load timeout and turns a timeout into an ExecutorException, so
     * methods without a timeout parameter only declare ExecutorException.
     */
    private <T> T call(final ExecutorCall<T> c) throws ExecutorException {
        try {
            return call(Duration.ofMillis(m_config.getDefaultJobLoadTimeout()), c);
        } catch (TimeoutException ex) {
            throw new ExecutorException(ex.getMessage(), ex);
        }
    }

    /**
     * Also used on its own to check an id, so an unknown id gives NoSuchElementException before
     * anything else happens.
     */
    private JobInstance job(final UUID id) {
        final JobInstance job = m_jobs.get(id);
        if (job == null) {
            throw new NoSuchElementException("No job with id '" + id + "' exists");
        }
        return job;
    }

    /** The job, loaded into the executor: waits for its loading, loads it from its folder if it is swapped out. */
    private JobInstance loaded(final UUID id) throws ExecutorException {
        final JobInstance job = job(id);
        try {
            // Waits at most the job load timeout: a failed load becomes an ExecutorException
            // carrying the cause's message, while a timeout or interrupt reports the job as still
            // loading.
            job.m_loaded.get(m_config.getDefaultJobLoadTimeout(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            throw new ExecutorException("Job '" + id + "' could not be loaded: " + ex.getCause().getMessage(), ex);
        } catch (TimeoutException | InterruptedException ex) {
            throw new ExecutorException("Job '" + id + "' is still loading", ex);
        }
        m_executors.get(IWorkflowExecutor.class); // (re)starts it first, which swaps out the jobs a dead one held
        // Synchronized on the job, so two requests cannot restore the same job twice; swapJob
        // holds the same monitor while it swaps.
        synchronized (job) {
            if (job.m_swapped) {
                restoreWorkflowFromSwap(job);
            }
        }
        return job;
    }

    private void restoreWorkflowFromSwap(final JobInstance job) throws ExecutorException {
        // Checked first, because the restore adds one more job to the executor.
        checkCapacity();
        // Prefers the workflow that swapJob saved into the job's flow folder; without one,
        // m_location is used, as for a job run in the repository's own folder.
        final Path stored = firstEntry(job.m_jobDir.resolve("flow"));
        final Path location = stored != null ? stored : job.m_location;
        call(() -> {
            final IWorkflowExecutor exec = m_executors.get(IWorkflowExecutor.class);
            exec.restoreWorkflowFromSwap(job.m_id, new WorkflowContext(location.toFile()));
            // The executor lost the job's credentials with the job, so the ones kept in
            // m_credentials are sent again.
            if (!job.m_credentials.isEmpty()) {
                exec.setWorkflowCredentials(job.m_id, job.m_credentials.values().toArray(new WorkflowCredentials[0]));
            }
            update(job, () -> {
                job.m_location = location;
                job.m_swapped = false;
            });
            // The job is marked as present before refresh reads its state from the executor.
            refresh(job);
            return null;
        });
    }

    /**
     * Returns null when the folder is missing or empty, otherwise the first entry in directory
     * order; a job's flow folder holds its single workflow folder.
     */
    private static Path firstEntry(final Path dir) throws ExecutorException {
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path p : entries) {
                return p;
            }
            return null;
        } catch (IOException ex) {
            throw new ExecutorException(ex);
        }
    }

    /** Refuses a further job when the executor holds the most jobs that the settings allow. */
    private void checkCapacity() throws ExecutorException {
        final String max = m_config.get(KnimeServerConstants.SYSPROPERTY_KNIME_RMI_MAX_INSTANCES);
        // An empty setting gives 0, which means no limit; a value that is not a number throws
        // NumberFormatException to the caller.
        final int limit = max.isEmpty() ? 0 : Integer.parseInt(max);
        // Counts jobs that are neither swapped nor pooled, jobs still loading included. With a
        // limit of 3, two active jobs and one pooled job give a count of 2, so one more is
        // allowed.
        if ((limit > 0) && (m_jobs.values().stream().filter(j -> !j.m_swapped && !j.m_inPool).count() >= limit)) {
            throw new ExecutorException("The executor already holds " + limit + " jobs ("
                + KnimeServerConstants.SYSPROPERTY_KNIME_RMI_MAX_INSTANCES + "); swap or discard one first");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<WorkflowInstance> getAllWorkflowInstances() {
        // A snapshot, so callers can iterate it while jobs are added or removed.
        return new ArrayList<>(m_jobs.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<WorkflowInstance> getWorkflowInstance(final UUID id) {
        // Returns the job at once, even while it is still loading.
        return Optional.ofNullable(m_jobs.get(id));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateCounter getLastJobUpdate() {
        return m_lastUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean authTokenBelongsToJob(final String token) {
        return m_jobTokens.contains(token);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int markJobsOutDated(final String workflowPath) {
        int count = 0;
        for (JobInstance job : m_jobs.values()) {
            // Jobs already outdated are skipped and not counted: with three jobs of the path, one
            // of them already outdated, 2 is returned.
            if (workflowPath.equals(job.m_workflowPath) && !job.m_outdated) {
                update(job, () -> job.m_outdated = true);
                count++;
                // Outdated pooled jobs are removed, because the pool lookup in loadWorkflow never
                // hands out outdated jobs; outdated jobs in use stay until discard, which then
                // removes them instead of pooling them.
                if (job.m_inPool) {
                    removeJob(job);
                }
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance loadWorkflow(final String workflowPath, final String user,
        final Map<String, WorkflowCredentials> credentials, final String authToken, final WorkflowExecutionMode mode,
        final boolean usePool, final Duration timeout, final JsonObject configuration, final boolean asyncLoading)
        throws ExecutorException, TimeoutException {
        if (usePool) {
            final JobInstance pooled;
            // Only a job of the same workflow and the same user qualifies, and it leaves the pool
            // inside the lock.
            synchronized (m_jobs) { // a pooled job is taken by one request only
                pooled = m_jobs.values().stream().filter(j -> j.m_inPool && !j.m_outdated
                    && j.m_workflowPath.equals(workflowPath) && j.m_user.equals(user)).findFirst().orElse(null);
                if (pooled != null) {
                    update(pooled, () -> pooled.m_inPool = false);
                }
            }
            if (pooled != null) {
                // The reset and credentials happen outside the lock; a pooled job keeps its own
                // token, mode and loading, so authToken, mode, timeout, configuration and
                // asyncLoading are not used for it.
                reset(pooled.m_id);
                if ((credentials != null) && !credentials.isEmpty()) {
                    setWorkflowCredentials(pooled.m_id, credentials.values().toArray(new WorkflowCredentials[0]));
                }
                return pooled;
            }
        }
        m_executors.checkTakesJobs();
        // Checked before a folder is created or a file copied.
        checkCapacity();
        final UUID id = UUID.randomUUID();
        // The job's folder is &lt;data root&gt;/jobs/&lt;job id&gt;.
        final Path jobDir = m_config.getDataRoot().resolve("jobs").resolve(id.toString());
        final JobInstance job;
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem item = view.find(workflowPath);
            // A missing path or an item that is not a workflow throws NoSuchElementException,
            // which the IOException handler below does not catch.
            if (!(item instanceof RepositoryCacheWorkflowItem)) {
                throw new NoSuchElementException("Workflow '" + workflowPath + "' does not exist");
            }
            // The repository item's properties are copied into a new map for the job.
            job = new JobInstance(id, user, item.getFullPath(), jobDir, authToken, credentials, mode,
                new HashMap<>(((RepositoryCacheWorkflowItem)item).getProperties()), m_lastUpdate);
            job.m_poolable = usePool;
            job.m_report = ((RepositoryCacheWorkflowItem)item).isReport();
            // With this setting the job runs on the repository's own folder, which then lies
            // outside the job folder: removeJob's deletion does not touch it, and swapJob saves
            // into the job folder instead of in place.
            if (Boolean.parseBoolean(m_config.get(KnimeServerConstants.SYSPROPERTY_DONT_COPY_WORKFLOW_ON_EXEC))) {
                job.m_location = item.getLocation();
            } else {
                // The copy goes to &lt;job folder&gt;/flow/&lt;workflow name&gt;, where swapJob
                // and restoreWorkflowFromSwap also look.
                job.m_location = jobDir.resolve("flow").resolve(item.getName());
                FileUtils.copyDirectory(item.getLocation().toFile(), job.m_location.toFile());
            }
        } catch (IOException ex) {
            throw new ExecutorException("The workflow could not be copied for the job: " + ex.getMessage(), ex);
        }
        // Registered before loading starts, so the job is visible and can be discarded while it
        // loads; load() notices such a discard through this map.
        m_jobs.put(id, job);
        m_jobTokens.add(authToken);
        m_lastUpdate.increment();
        final Future<Void> loading = m_calls.submit(() -> load(job, configuration));
        if (asyncLoading) {
            return job;
        }
        try {
            loading.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return job;
        } catch (ExecutionException | TimeoutException | InterruptedException ex) {
            // Removes the job from the registry, token set and disk; after a timeout the load goes
            // on, and load() then finds the job gone and discards it on the executor.
            removeJob(job);
            if (ex instanceof TimeoutException) {
                throw new TimeoutException("Loading '" + workflowPath + "' took longer than " + timeout.toMillis()
                    + " ms");
            }
            // An InterruptedException has no cause, so it is wrapped itself; an ExecutorException
            // from the load is rethrown unchanged.
            final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            throw cause instanceof ExecutorException ? (ExecutorException)cause
                : new ExecutorException("Loading '" + workflowPath + "' failed: " + cause.getMessage(), cause);
        }
    }

    private Void load(final JobInstance job, final JsonObject configuration) throws Exception {
        try {
            final IWorkflowExecutor exec = m_executors.get(IWorkflowExecutor.class);
            // The job's credentials are passed with the load.
            exec.loadWorkflow(job.m_id, new WorkflowContext(job.m_location.toFile()), job.m_credentials, false);
            // removeJob only asks the executor to discard loaded jobs, so a job discarded during
            // its load is removed from the executor here.
            if (!m_jobs.containsKey(job.m_id)) { // discarded while loading
                exec.discard(job.m_id);
                return null;
            }
            if ((configuration != null) && !configuration.isEmpty()) {
                final Map<String, ExternalNodeData> input = new HashMap<>();
                // Each top-level key of the JSON object becomes one input of the same name holding
                // that value.
                configuration.forEach((k, v) -> input.put(k, ExternalNodeData.builder(k).jsonValue(v).build()));
                exec.setExternalInput(job.m_id, input);
            }
            final boolean report = m_executors.get(IReportExecutor.class).hasReportNodes(job.m_id);
            // A job counts as a report if the repository item says so or the loaded workflow has
            // report nodes.
            update(job, () -> job.m_report |= report);
            // Completed before refresh, so later events and waiting operations see the job as
            // loaded.
            job.m_loaded.complete(null);
            refresh(job);
            return null;
        } catch (Exception ex) {
            // The job stays registered with state LOAD_ERROR and the exception's message, so an
            // asynchronous loader can still read why it failed.
            update(job, () -> {
                job.m_state = WorkflowState.LOAD_ERROR;
                job.m_messages = Collections.singletonList(new NodeMsg(job.m_workflowPath, NodeMsg.MsgType.ERROR,
                    ex.getMessage()));
            });
            job.m_loaded.completeExceptionally(ex);
            // Rethrown so that a waiting loadWorkflow receives it through ExecutionException.
            throw ex;
        }
    }

    /** Takes the job out of the registry and deletes its folder; the executor is not asked. */
    private void removeJob(final JobInstance job) {
        // A second call for the same job finds nothing and returns, so the token and the counter
        // change only once.
        if (m_jobs.remove(job.m_id) == null) {
            return;
        }
        m_jobTokens.remove(job.m_authToken);
        m_lastUpdate.increment();
        // The executor is asked only when it holds the job; the discard runs on the pool and a
        // failure is only logged at FINE.
        if (job.m_loaded.isDone() && !job.m_swapped && (job.m_state != WorkflowState.LOAD_ERROR)) {
            m_calls.execute(() -> {
                try {
                    m_executors.get(IWorkflowExecutor.class).discard(job.m_id);
                } catch (RemoteException | ExecutorException ex) {
                    LOGGER.log(Level.FINE, "Job " + job + " not discarded on the executor: " + ex.getMessage(), ex);
                }
            });
        }
        // deleteQuietly never throws, so a folder that cannot be deleted does not stop the
        // removal.
        FileUtils.deleteQuietly(job.m_jobDir.toFile());
    }

    /**
     * {@inheritDoc} A job loaded for the pool stays in the pool while the workflow's {@link
     * RepositoryItemProperty#JOB_POOL} size allows.
     */
    @Override
    public void discard(final UUID id) throws ExecutorException {
        final JobInstance job = job(id);
        // Only poolable jobs that are current, loaded and free of load errors can return to the
        // pool; the size is read from the repository before the lock is taken.
        if (job.m_poolable && !job.m_outdated && job.m_loaded.isDone() && (job.m_state != WorkflowState.LOAD_ERROR)) {
            final int size = poolSize(job.m_workflowPath);
            synchronized (m_jobs) {
                // Pooled jobs of the workflow are counted for all users: with a JOB_POOL size of 2
                // and one pooled job, 2 > 1 and the job is pooled and stays in the executor; with
                // two pooled jobs it is removed.
                if (size > m_jobs.values().stream()
                    .filter(j -> j.m_inPool && j.m_workflowPath.equals(job.m_workflowPath)).count()) {
                    update(job, () -> job.m_inPool = true);
                    return;
                }
            }
        }
        removeJob(job);
    }

    private int poolSize(final String workflowPath) {
        // A workflow that no longer exists gives 0, and so does a size that is not a number after
        // trimming; 0 or less means nothing is pooled.
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem item = view.find(workflowPath);
            if (item instanceof RepositoryCacheWorkflowItem) {
                final String size = ((RepositoryCacheWorkflowItem)item).getProperties()
                    .getOrDefault(RepositoryItemProperty.JOB_POOL, RepositoryItemProperty.JOB_POOL.getDefaultValue());
                return Integer.parseInt(size.trim());
            }
            return 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(final UUID id) throws ExecutorException {
        final JobInstance job = loaded(id);
        // The reset, the cleared times and the refresh run as one call under the default timeout.
        call(() -> {
            m_executors.get(IWorkflowExecutor.class).resetWorkflow(id);
            update(job, () -> {
                job.m_startedAt = null;
                job.m_finishedAt = null;
            });
            refresh(job);
            return null;
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(final UUID id, final Map<String, ExternalNodeData> input) throws ExecutorException {
        // An empty input only checks that the job exists: it neither waits for loading nor calls
        // the executor.
        if (input.isEmpty()) {
            job(id);
            return;
        }
        final JobInstance job = loaded(id);
        call(() -> {
            m_executors.get(IWorkflowExecutor.class).setExternalInput(id, input);
            refresh(job);
            return null;
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(final UUID id, final String inputId, final String fileName, final InputStream content)
        throws ExecutorException {
        final JobInstance job = loaded(id);
        call(() -> {
            // The stream is exported as a remote stream the executor reads from; the call waits
            // under the default timeout.
            m_executors.get(IWorkflowExecutor.class).setExternalInput(id, inputId,
                new SimpleRemoteInputStream(content).export());
            refresh(job);
            return null;
        });
    }

    private void started(final JobInstance job) {
        // Set before the run starts, so that refresh sees the change away from EXECUTING when the
        // run ends and sets m_finishedAt.
        update(job, () -> {
            job.m_state = WorkflowState.EXECUTING;
            job.m_startedAt = ZonedDateTime.now();
            job.m_finishedAt = null;
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void asyncExec(final UUID id) throws ExecutorException {
        final JobInstance job = loaded(id);
        started(job);
        try {
            call(() -> {
                // a workflow with nothing left to run starts no run, so no event will tell its state
                if (m_executors.get(IWorkflowExecutor.class).execute(id) != WorkflowState.EXECUTING) {
                    refresh(job);
                }
                return null;
            });
        } catch (ExecutorException ex) {
            // no event may follow a failed call: read the job's real state from the executor
            m_events.execute(() -> onStateChanged(id, job.m_state));
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void syncExec(final UUID id, final Duration timeout) throws ExecutorException, TimeoutException {
        final JobInstance job = loaded(id);
        started(job);
        try {
            call(timeout, () -> {
                // Runs until the workflow is done, after which refresh sees the change away from
                // EXECUTING, sets m_finishedAt and may discard the job; a timeout is not caught
                // below, so the run goes on and a later event refreshes the job.
                m_executors.get(IWorkflowExecutor.class).executeAndWaitUntilDone(id);
                refresh(job);
                return null;
            });
        } catch (ExecutorException ex) {
            // no refresh follows a failed call: read the job's real state from the executor
            m_events.execute(() -> onStateChanged(id, job.m_state));
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelExecution(final UUID id) throws ExecutorException {
        final JobInstance job = loaded(id);
        call(() -> {
            m_executors.get(IWorkflowExecutor.class).cancelExecution(id);
            refresh(job);
            return null;
        });
    }

    /**
     * {@inheritDoc} Forward, the job has a page while it shows one or one lies ahead.
     */
    @Override
    public boolean hasPage(final UUID id, final boolean forward) throws ExecutorException {
        loaded(id);
        return call(() -> pageAhead(id, forward));
    }

    private boolean pageAhead(final UUID id, final boolean forward) throws ExecutorException, RemoteException {
        final IWebResourceManager web = m_executors.get(IWebResourceManager.class);
        // Forward, a shown page also counts: on the last page with nothing after it, hasPage is
        // false but the current page is non-null, so the result is true; backward, only hasPage
        // counts.
        return web.hasPage(id, forward) || (forward && (web.getCurrentPage(id) != null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentPage(final UUID id, final Duration timeout) throws ExecutorException, TimeoutException {
        loaded(id);
        final String page = call(timeout, () -> m_executors.get(IWebResourceManager.class).getCurrentPage(id));
        // A job that shows no page gives an ExecutorException.
        if (page == null) {
            throw new ExecutorException("No current wizard page for job '" + id + "'");
        }
        return page;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> executeToNextPage(final UUID id, final String input, final boolean initial,
        final boolean async, final Duration timeout) throws ExecutorException, TimeoutException {
        final JobInstance job = loaded(id);
        // Only the first step sets the start time.
        if (job.m_startedAt == null) {
            update(job, () -> job.m_startedAt = ZonedDateTime.now());
        }
        final ExecutorCall<Void> step = () -> {
            // The first step sends no input and false; later steps send the input and true.
            m_executors.get(IWebResourceManager.class).executeToNextPage(id, initial ? null : input, !initial);
            refresh(job);
            return null;
        };
        if (async) {
            // Runs without a timeout, and nobody waits for the result.
            m_calls.execute(() -> {
                try {
                    step.run();
                } catch (Exception ex) { // NOSONAR nobody waits for the step: its failure is logged
                    LOGGER.log(Level.WARNING, "Job " + job + " did not reach its next page: " + ex.getMessage(), ex);
                }
            });
        } else {
            call(timeout, step);
        }
        return Optional.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetToPreviousPage(final UUID id, final Duration timeout) throws ExecutorException, TimeoutException {
        final JobInstance job = loaded(id);
        call(timeout, () -> {
            m_executors.get(IWebResourceManager.class).resetToPreviousPage(id);
            refresh(job);
            return null;
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderReport(final UUID id, final RptOutputFormat format, final Duration timeout)
        throws ExecutorException, TimeoutException {
        loaded(id);
        return call(timeout, () -> {
            final IReportExecutor reports = m_executors.get(IReportExecutor.class);
            // Running and rendering are one call, so the timeout covers both.
            final URI document = reports.runReport(id);
            return reports.renderReport(id, document, format, new RptOutputOptions());
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void streamOutput(final UUID id, final String resourceId, final OutputStream out, final Duration timeout)
        throws ExecutorException, TimeoutException, IOException {
        loaded(id);
        // Only obtaining the remote stream is under the timeout; the copy into out has no time
        // limit, and out stays open.
        try (InputStream in = RemoteInputStreamClient.wrap(
            call(timeout, () -> m_executors.get(IWorkflowExecutor.class).getExternalOutput(id, resourceId)))) {
            in.transferTo(out);
        }
    }

    /**
     * {@inheritDoc} The resources (<code>&lt;bundle&gt;/&lt;path&gt;</code>) are read from the bundles of the
     * executor's install.
     */
    @Override
    public void collectAvailableWebResources(final UUID id, final Path destination, final Duration timeout)
        throws ExecutorException, TimeoutException, IOException {
        loaded(id);
        final Map<String, String> resources =
            call(timeout, () -> m_executors.get(IWebResourceManager.class).getAvailableWebResources());
        // The keys are relative paths of the form &lt;bundle&gt;/&lt;path&gt;; the map's values
        // are not used.
        for (String key : resources.keySet()) {
            final Path target = destination.resolve(key).normalize();
            // Keys that leave the destination after normalization are skipped: "../x" resolves
            // beside the destination and is not copied.
            if (target.startsWith(destination)) {
                Files.createDirectories(target.getParent());
                try (InputStream in = m_executors.openBundleEntry(key)) {
                    // Existing files are replaced.
                    Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void swapJob(final UUID id, final Duration timeout) throws ExecutorException, TimeoutException {
        final JobInstance job = loaded(id);
        // Same monitor as loaded()'s restore, so a swap and a restore of one job cannot overlap;
        // executing jobs are refused.
        synchronized (job) {
            if (job.m_state == WorkflowState.EXECUTING) {
                throw new ExecutorException("Job '" + id + "' is executing and cannot be swapped");
            }
            // The save goes to &lt;job folder&gt;/flow/&lt;workflow name&gt;, where
            // restoreWorkflowFromSwap looks first.
            final Path target = job.m_jobDir.resolve("flow").resolve(job.m_location.getFileName());
            call(timeout, () -> {
                final IWorkflowExecutor exec = m_executors.get(IWorkflowExecutor.class);
                // A copied job is saved in place; a job that ran on the repository's folder is
                // saved into its job folder, so the repository's workflow is left alone.
                if (target.equals(job.m_location)) {
                    exec.save(id);
                } else {
                    exec.saveAs(id, target.toFile());
                }
                // Discarded only after saving; a swapped job no longer counts toward the capacity
                // limit.
                exec.discard(id);
                update(job, () -> {
                    job.m_location = target;
                    job.m_swapped = true;
                });
                return null;
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryCacheWorkflowItem saveAs(final UUID id, final String path, final String user,
        final Duration timeout) throws ExecutorException, TimeoutException, InvalidNameException, IOException {
        loaded(id);
        // The name is the text after the last '/': "/a/b/c" gives "c" and the group path "/a/b/";
        // a path without '/' keeps all of it as the name.
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final Path temp = Files.createDirectories(m_config.getTempRoot()).resolve("save-" + UUID.randomUUID());
        try {
            Files.createDirectories(temp);
            call(timeout, () -> {
                m_executors.get(IWorkflowExecutor.class).saveAs(id, temp.resolve(name).toFile());
                return null;
            });
            // The executor saves into the temporary folder first, so the repository is only opened
            // for writing once the save has worked.
            try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
                final RepositoryCacheItem existing = view.find(path);
                final RepositoryCacheItem group;
                final WorkflowPermission permissions;
                // An existing workflow keeps its group and permissions, and the jobs loaded from
                // it become outdated.
                if (existing != null) {
                    group = existing.getParent();
                    permissions = existing.getPermissions();
                    markJobsOutDated(existing.getFullPath());
                } else {
                    // Missing groups are created with the user as their owner, and the new
                    // workflow gets permissions that inherit from its group.
                    group = view.createWorkflowGroups(path.substring(0, path.lastIndexOf('/') + 1), user);
                    permissions = WorkflowRepositoryManager.inheritingPermissions(user);
                }
                if (!(group instanceof RepositoryCacheWorkflowGroupItem)) {
                    throw new InvalidNameException("'" + path + "' is not in a workflow group");
                }
                return (RepositoryCacheWorkflowItem)view.addItem((RepositoryCacheWorkflowGroupItem)group,
                    temp.resolve(name), name, permissions, true);
            }
        } finally {
            // The temporary folder is deleted whether the save worked or not.
            FileUtils.deleteQuietly(temp.toFile());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, WorkflowCredentials> getCredentials(final Path workflowDir) throws ExecutorException {
        // No job is involved: the executor reads the workflow folder directly under the default
        // timeout.
        return call(() -> m_executors.get(IWorkflowExecutor.class).getCredentials(workflowDir.toFile()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkflowVariable> getWorkflowVariables(final UUID id) throws ExecutorException {
        loaded(id);
        return call(() -> m_executors.get(IWorkflowExecutor.class).getWorkflowVariables(id));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowVariables(final UUID id, final WorkflowVariable[] variables) throws ExecutorException {
        final JobInstance job = loaded(id);
        call(() -> {
            m_executors.get(IWorkflowExecutor.class).setWorkflowVariables(id, variables);
            refresh(job);
            return null;
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkflowCredentials> getWorkflowCredentials(final UUID id) throws ExecutorException {
        loaded(id);
        return call(() -> m_executors.get(IWorkflowExecutor.class).getWorkflowCredentials(id));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowCredentials(final UUID id, final WorkflowCredentials[] credentials)
        throws ExecutorException {
        final JobInstance job = loaded(id);
        call(() -> {
            m_executors.get(IWorkflowExecutor.class).setWorkflowCredentials(id, credentials);
            // Stored by name, replacing earlier ones of the same name, so restoreWorkflowFromSwap
            // can send them again after a swap or restart; no refresh follows.
            for (WorkflowCredentials c : credentials) {
                job.m_credentials.put(c.getName(), c);
            }
            return null;
        });
    }

    /**
     * {@inheritDoc} The executor has no call for generic requests, so every request is refused.
     */
    @Override
    public byte[] sendGenericRequest(final UUID id, final String protocol, final byte[] request,
        final Duration timeout, final boolean async) {
        // Checks the id first, so an unknown job gives NoSuchElementException instead of
        // UnsupportedOperationException.
        job(id);
        throw new UnsupportedOperationException(
            "The executor does not answer generic requests (protocol '" + protocol + "')");
    }

    /**
     * Stops listening to the executor's events and ends the manager's threads; the jobs end with the executor.
     */
    @Override
    public void close() {
        // shutdownNow interrupts running calls and drops queued ones, events included, before the
        // listener is disposed.
        m_calls.shutdownNow();
        m_events.shutdownNow();
        if (m_listener != null) {
            try {
                m_listener.dispose();
            } catch (RemoteException ex) {
                LOGGER.log(Level.FINE, ex.getMessage(), ex);
            }
        }
    }
}
