/*
 * Keeps the server's state for one workflow job and gives it out only through views that hold a
 * lock. A read view takes the shared read lock and a write view takes the exclusive write lock,
 * both in the view's constructor. The caller must close each view, and closing releases the lock.
 * Closing a write view first raises both the job's own activity counter and the counter passed in
 * for the job list, so an opened and closed write view counts as a change even if no setter ran.
 */
package com.talbetia.enterprise.server.jobs;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.ReadWriteWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;

/**
 * A job of the {@link WorkflowJobManagerImpl}: what the server keeps of a workflow loaded into the executor. The
 * fields are read through the views and changed under the write lock; closing a write view counts a change.
 */
final class JobInstance implements WorkflowInstance {

    final UUID m_id;

    final String m_user;

    final String m_workflowPath;

    final Path m_jobDir;

    final String m_authToken;

    /**
     * Always a ConcurrentHashMap of its own, so later changes to the caller's map do not reach the
     * job.
     */
    final Map<String, WorkflowCredentials> m_credentials;

    final WorkflowExecutionMode m_mode;

    /**
     * Kept exactly as passed in, with no copy; the read view returns this same map.
     */
    final Map<RepositoryItemProperty, String> m_properties;

    final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    /**
     * Raised by changed() each time a write view closes; the view hands it out as the last
     * activity time.
     */
    final UpdateCounter m_activity = new UpdateCounter();

    final CompletableFuture<Void> m_loaded = new CompletableFuture<>();

    /**
     * The counter passed in by the creator; changed() raises it together with m_activity.
     */
    private final UpdateCounter m_jobsUpdate;

    final ZonedDateTime m_createdAt = ZonedDateTime.now();

    /** Where the executor loads the job from: the job's copy, or the repository's folder if it is not copied. */
    Path m_location;

    WorkflowState m_state = WorkflowState.LOADING;

    String m_name;

    NotificationSettings m_notifications = new NotificationSettings();

    /**
     * Stays null until setActions is called, so getActions can return an empty Optional.
     */
    Collection<Action> m_actions;

    /**
     * Starts as an empty immutable list, so readers get an empty collection rather than null
     * before any messages are set.
     */
    List<NodeMsg> m_messages = Collections.emptyList();

    Map<String, ExternalNodeData> m_inputs = Collections.emptyMap();

    Map<String, ExternalNodeData> m_outputs = Collections.emptyMap();

    /**
     * Stays null until execution starts; hasExecutionStarted tests exactly this, and
     * getStartedExecutionAt wraps it in an Optional.
     */
    ZonedDateTime m_startedAt;

    ZonedDateTime m_finishedAt;

    boolean m_outdated;

    boolean m_swapped;

    boolean m_report;

    boolean m_discardAfterExec;

    UUID m_schedulerId;

    /** Loaded for the job pool: kept in the pool instead of discarded while the pool has room. */
    boolean m_poolable;

    boolean m_inPool;

    /** Whether a page-wise job shows a page or has quickform inputs or pages ahead. */
    boolean m_morePages = true;

    JobInstance(final UUID id, final String user, final String workflowPath, final Path jobDir, final String authToken,
        final Map<String, WorkflowCredentials> credentials, final WorkflowExecutionMode mode,
        final Map<RepositoryItemProperty, String> properties, final UpdateCounter jobsUpdate) {
        m_id = id;
        m_user = user;
        m_workflowPath = workflowPath;
        m_jobDir = jobDir;
        m_authToken = authToken;
        // A null argument gives an empty map. A map holding null keys or values makes the
        // ConcurrentHashMap copy throw a NullPointerException.
        m_credentials = credentials == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(credentials);
        m_mode = mode;
        m_properties = properties;
        m_jobsUpdate = jobsUpdate;
        // The default custom name is the last path segment: "/a/b/Flow" gives "Flow". A path with
        // no '/' gives the whole path (-1 + 1 = 0), and a path ending in '/' gives an empty name.
        m_name = workflowPath.substring(workflowPath.lastIndexOf('/') + 1);
    }

    /** Counts a change of the job and of the job list. */
    void changed() {
        m_activity.increment();
        m_jobsUpdate.increment();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UUID getID() {
        return m_id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUser() {
        return m_user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Path getLocalJobDir() {
        return m_jobDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadOnlyWorkflowInstanceView openReadView() {
        // Blocks while a write view is open; several read views may be open at the same time.
        return new View(m_lock.readLock(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReadWriteWorkflowInstanceView openWriteView() {
        // Blocks until no read or write view is open, so the fields change while no reader can see
        // them.
        return new View(m_lock.writeLock(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return m_id + " (" + m_workflowPath + ")";
    }

    /**
     * One class serves both views, and the boolean decides whether close counts a change. Callers
     * must open and close a view on the same thread.
     */
    private final class View implements ReadWriteWorkflowInstanceView {

        private final Lock m_heldLock;

        private final boolean m_write;

        View(final Lock lock, final boolean write) {
            m_heldLock = lock;
            m_write = write;
            // The lock is taken last, after the fields are set, so the view is usable from the end
            // of construction until close.
            lock.lock();
        }

        @Override
        public UUID getID() {
            return m_id;
        }

        @Override
        public String getWorkflowName() {
            // Returns the full workflow path, not the display name; getCustomName gives the
            // display name.
            return m_workflowPath;
        }

        @Override
        public String getUser() {
            return m_user;
        }

        @Override
        public WorkflowState getState() {
            return m_state;
        }

        @Override
        public String getCustomName() {
            return m_name;
        }

        @Override
        public NotificationSettings getNotificationSettings() {
            return m_notifications;
        }

        @Override
        public Collection<NodeMsg> getNodeMessages() {
            return m_messages;
        }

        @Override
        public boolean isOutDated() {
            return m_outdated;
        }

        @Override
        public boolean isSwappedOut() {
            return m_swapped;
        }

        @Override
        public boolean isInPool() {
            return m_inPool;
        }

        @Override
        public boolean isReportFlowJob() {
            return m_report;
        }

        @Override
        public Optional<ZonedDateTime> getCreatedAt() {
            // The creation time is set when the job is built and is never null, so Optional.of is
            // used here where the other dates use ofNullable.
            return Optional.of(m_createdAt);
        }

        @Override
        public Optional<ZonedDateTime> getStartedExecutionAt() {
            return Optional.ofNullable(m_startedAt);
        }

        @Override
        public Optional<ZonedDateTime> getFinishedExecutionAt() {
            return Optional.ofNullable(m_finishedAt);
        }

        @Override
        public Optional<UUID> getSchedulerId() {
            return Optional.ofNullable(m_schedulerId);
        }

        @Override
        public boolean isDiscardAfterExec() {
            return m_discardAfterExec;
        }

        @Override
        public Optional<Collection<Action>> getActions() {
            return Optional.ofNullable(m_actions);
        }

        @Override
        public UpdateCounter getLastActivityTime() {
            return m_activity;
        }

        @Override
        public Map<String, ExternalNodeData> getInputParameters() {
            return m_inputs;
        }

        @Override
        public Map<String, ExternalNodeData> getJobOutput() {
            return m_outputs;
        }

        @Override
        public Map<RepositoryItemProperty, String> getProperties() {
            return m_properties;
        }

        @Override
        public WorkflowExecutionMode getExecutionMode() {
            return m_mode;
        }

        @Override
        public boolean hasMoreQuickformInputNodes() {
            // Starts true and is read straight from m_morePages.
            return m_morePages;
        }

        @Override
        public boolean hasExecutionStarted() {
            return m_startedAt != null;
        }

        @Override
        public void setCustomName(final String name) {
            // A null name is ignored, so the previous name stays (at first, the last path
            // segment).
            if (name != null) {
                m_name = name;
            }
        }

        @Override
        public void setNotificationSettings(final NotificationSettings settings) {
            m_notifications = settings;
        }

        @Override
        public void setActions(final Collection<Action> actions) {
            // The collection is copied, so later changes to the caller's collection do not reach
            // the job. Passing null clears the actions.
            m_actions = actions == null ? null : new ArrayList<>(actions);
        }

        @Override
        public void setDiscardAfterExec(final boolean discard) {
            m_discardAfterExec = discard;
        }

        @Override
        public void setSchedulerId(final UUID schedulerId) {
            m_schedulerId = schedulerId;
        }

        @Override
        public void close() {
            if (m_write) {
                // The change is counted while the write lock is still held, so a reader who locks
                // afterwards sees the new count and the new fields together.
                changed();
            }
            // Closing the same view twice unlocks a lock that is no longer held, and
            // ReentrantReadWriteLock throws IllegalMonitorStateException.
            m_heldLock.unlock();
        }
    }
}
