/*
 * Starts scheduled workflow runs on time from schedule items kept in the repository. Each item
 * sits under its workflow. An in-memory map holds each schedule's next date by id. A one-second
 * timer compares those dates with the current time and hands due runs to a pool of threads. Each
 * run loads the job through a rights check for the scheduling user, executes it, applies its
 * actions and stores its failure count. A set of running ids is shared between the timer and the
 * runs. The timer uses it to hold back a repeating run that must not overlap, and to delay
 * discarding a finished schedule until its last run ends.
 */
package com.talbetia.enterprise.server.jobs;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.jobactions.CallWorkflowAction;
import com.talbetia.enterprise.client.api.jobactions.SaveReportAction;
import com.talbetia.enterprise.client.api.jobactions.SendMailAction;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.server.admin.UserManager;
import com.talbetia.enterprise.server.application.AbstractUserRightsManager;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManager;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManagerImpl;
import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.ReadWriteWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

import io.jsonwebtoken.JwtBuilder;

/**
 * Keeps the scheduled jobs (children of their workflows in the repository tree) and starts them when they are due.
 * A timer looks at the schedules every second: when a schedule's next date has come, its workflow is loaded as a job
 * of the scheduler with the schedule's credentials and inputs, executed, the schedule's actions are applied and the
 * job is discarded if the schedule says so; then the next date is taken from the schedule. A schedule without a next
 * date is discarded.
 */
public class ScheduledJobManager implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ScheduledJobManager.class.getName());

    /** How long a scheduled job may run. */
    private static final Duration RUN_TIMEOUT = Duration.ofHours(24);

    private final WorkflowRepositoryManager m_repository;

    /** The next date of each known schedule (by id); empty if it has none. */
    private final Map<String, Optional<ZonedDateTime>> m_due = new ConcurrentHashMap<>();

    /**
     * Holds ids whose run was handed to m_runner and has not ended. The timer adds an id before
     * submitting the run, and run removes it in its finally block.
     */
    private final Set<String> m_running = ConcurrentHashMap.newKeySet();

    /**
     * A single daemon thread, so checks never overlap each other and the timer does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService m_timer = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread t = new Thread(r, "Schedule timer");
        t.setDaemon(true);
        return t;
    });

    /**
     * A cached pool gives each due run its own thread, so a run lasting hours delays neither the
     * timer nor other schedules.
     */
    private final ExecutorService m_runner = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "Scheduled job");
        t.setDaemon(true);
        return t;
    });

    /**
     * Creates the manager and starts its timer.
     *
     * @param repository the repository
     */
    public ScheduledJobManager(final WorkflowRepositoryManager repository) {
        m_repository = repository;
        // The first check comes one second after construction. Each later check starts one second
        // after the previous one ends, so a slow check pushes back the next one.
        m_timer.scheduleWithFixedDelay(this::checkSchedules, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * @param id a scheduled job's id
     * @return the scheduled job, if it exists
     */
    public Optional<RepositoryCacheScheduleItem> findScheduledJob(final String id) {
        // Scans every schedule on each call; a null id throws a NullPointerException.
        return findAll().stream().filter(s -> id.equals(s.getExecutionInfo().getId())).findAny();
    }

    private List<RepositoryCacheScheduleItem> findAll() {
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            // Collects every schedule item found below the item for the empty path, inside one
            // read view.
            return view.find(view.find(""), RepositoryCacheScheduleItem.class).stream()
                .map(RepositoryCacheScheduleItem.class::cast).collect(Collectors.toList());
        }
    }

    /**
     * Schedules a workflow. A schedule that has no next date is discarded at once.
     *
     * @param workflow the workflow
     * @param info what is executed and when
     * @param user who schedules it
     * @param authToken the token the job signs in with
     * @param id the scheduled job's id, <code>null</code> for a new one
     * @return the scheduled job
     * @throws InvalidNameException if the job's target name is invalid
     * @throws IOException if the schedule cannot be stored
     */
    public RepositoryCacheScheduleItem schedule(final RepositoryCacheWorkflowItem workflow, final ExecutionInfo info,
        final String user, final String authToken, final String id) throws InvalidNameException, IOException {
        final ServerExecutionInfo serverInfo = new ServerExecutionInfo(info,
            id != null ? id : UUID.randomUUID().toString(), user, authToken);
        serverInfo.setWorkflowPath(workflow.getFullPath());
        // The next date is taken before storing, because a schedule without one is removed again
        // inside the same write view.
        final Optional<ZonedDateTime> next = serverInfo.getSchedule().getNext();
        final RepositoryCacheScheduleItem item;
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            item = view.addSchedule(workflow, serverInfo);
            if (next.isEmpty()) {
                view.removeItem(item, true, user);
                // The removed item is still returned to the caller.
                return item;
            }
        }
        // The put holds the m_due lock so it cannot land between the timer's findAll and
        // retainAll. If it did, retainAll would drop the entry and the date would later be
        // recomputed from the schedule.
        synchronized (m_due) {
            m_due.put(serverInfo.getId(), next);
        }
        LOGGER.info(() -> "Scheduled job " + serverInfo.getId() + " by " + user + ": " + serverInfo);
        return item;
    }

    /**
     * Cancels a scheduled job.
     *
     * @param item the scheduled job
     * @throws IOException if the schedule cannot be removed
     */
    public void cancel(final RepositoryCacheScheduleItem item) throws IOException {
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            // Removed in the name of the schedule's own scheduler, not the caller.
            view.removeItem(item, true, item.getExecutionInfo().getScheduler());
        }
        // Dropping the date is enough to stop the timer; a run already submitted still finishes.
        m_due.remove(item.getExecutionInfo().getId());
    }

    /**
     * Stops the timer and waits a little for runs that are going on.
     */
    @Override
    public void close() {
        // shutdownNow interrupts the timer and any runs going on, and no new runs start after it.
        m_timer.shutdownNow();
        m_runner.shutdownNow();
        try {
            // a run still going would use the services of whatever server the process starts next
            m_runner.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the due schedules, takes their next dates and discards those that have none. */
    private void checkSchedules() {
        try {
            final List<RepositoryCacheScheduleItem> schedules;
            synchronized (m_due) { // a schedule made meanwhile keeps the next date it was made with
                schedules = findAll();
                m_due.keySet()
                    .retainAll(schedules.stream().map(s -> s.getExecutionInfo().getId()).collect(Collectors.toSet()));
            }
            final ZonedDateTime now = ZonedDateTime.now();
            for (RepositoryCacheScheduleItem s : schedules) {
                final String id = s.getExecutionInfo().getId();
                final JobSchedule schedule = s.getExecutionInfo().getSchedule();
                // Uses the date stored for this id if there is one, and otherwise asks the
                // schedule for its next date.
                final Optional<ZonedDateTime> due = m_due.computeIfAbsent(id, k -> schedule.getNext());
                if (due.isEmpty()) {
                    // Disabled schedules with no next date are kept. A schedule whose last run is
                    // still going is discarded on a later check, after run removes its id from
                    // m_running.
                    if (!schedule.isDisabled() && !m_running.contains(id)) {
                        LOGGER.info(() -> "Scheduled job " + id + " has no more executions and is discarded");
                        cancel(s);
                    }
                } else if (!due.get().isAfter(now)) {
                    // Only a repeating schedule with skipIfPreviousJobStillRunning holds back a
                    // run while its previous run is still in m_running. Any other schedule can run
                    // several times at once.
                    final boolean skip = (schedule instanceof RepeatingJobSchedule)
                        && ((RepeatingJobSchedule)schedule).skipIfPreviousJobStillRunning() && m_running.contains(id);
                    if (!schedule.isDisabled() && !skip) {
                        m_running.add(id);
                        m_runner.execute(() -> run(s));
                    }
                    // The next date is taken even when the run was disabled or skipped, so at most
                    // one run starts per date passed and missed runs do not pile up.
                    m_due.put(id, schedule.getNext());
                }
            }
        } catch (RuntimeException | IOException ex) {
            // The exception is caught here because a task that throws stops all later runs under
            // scheduleWithFixedDelay, which would end every schedule.
            LOGGER.log(Level.SEVERE, "Checking the scheduled jobs failed: " + ex.getMessage(), ex);
        }
    }

    /** Runs a scheduled job once and counts its failures in a row. */
    private void run(final RepositoryCacheScheduleItem item) {
        final ServerExecutionInfo info = item.getExecutionInfo();
        try {
            // A job manager is built for this one run, which checks rights as the user who made
            // the schedule.
            final PermissionAwareWorkflowJobManager jobs = new PermissionAwareWorkflowJobManagerImpl(m_repository,
                ApplicationContext.getDefault().getService(WorkflowJobManager.class),
                new SchedulerRights(info.getScheduler()));
            // The schedule item's parent is the workflow it runs.
            final boolean ok = runJob(jobs, new JobSpec(item.getParent().getFullPath(), info), info.getAuthToken());
            // Counts failures in a row: a success resets the count to 0, and a failure after 2
            // failures makes it 3.
            info.setNumFailures(ok ? 0 : (info.getNumFailures() + 1));
            try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
                // A schedule cancelled or discarded during the run is not written back.
                if (!item.isDiscarded()) {
                    view.updateSchedule(item);
                }
            }
        } catch (RuntimeException | IOException ex) {
            LOGGER.log(Level.SEVERE, "Scheduled job " + info.getId() + " failed: " + ex.getMessage(), ex);
        } finally {
            // The id is removed in finally so that an exception does not block a later run or the
            // discarding of the schedule.
            m_running.remove(info.getId());
        }
    }

    /** What a job of a schedule or of a call-workflow action is made of. */
    private static final class JobSpec {
        private final String m_path;

        private final Map<String, WorkflowCredentials> m_credentials;

        private final Map<String, ExternalNodeData> m_inputs;

        private final List<WorkflowVariable> m_flowVars;

        private final boolean m_reset;

        private final String m_name;

        private final Collection<Action> m_actions;

        private final boolean m_discardOnSuccess;

        private final boolean m_discardOnFailure;

        private final javax.json.JsonObject m_configuration;

        private final UUID m_schedulerId;

        JobSpec(final String path, final ServerExecutionInfo info) {
            m_path = path;
            // Throws IllegalArgumentException if the schedule id is not in UUID form; run catches
            // it as a RuntimeException.
            m_schedulerId = UUID.fromString(info.getId());
            m_credentials = info.getCredentials();
            m_inputs = info.getInputParameters();
            m_flowVars = info.getFlowVar();
            m_reset = info.isReset();
            m_name = info.getTargetName();
            // A schedule without actions gets an empty list, so runJob can loop over it without a
            // null check.
            m_actions = info.getActions().orElse(List.of());
            m_discardOnSuccess = info.isDiscardAfterSuccessfulExec();
            m_discardOnFailure = info.isDiscardAfterFailedExec();
            m_configuration = info.getConfiguration();
        }

        JobSpec(final CallWorkflowAction a) {
            m_path = a.getLocation();
            // Jobs started by an action are not linked to any schedule.
            m_schedulerId = null;
            m_credentials = new HashMap<>();
            // At most one credential is passed, keyed by its own name; with none, the map stays
            // empty.
            if (a.getDefaultCredentials() != null) {
                m_credentials.put(a.getDefaultCredentials().getName(), a.getDefaultCredentials());
            }
            m_inputs = Map.of();
            m_flowVars = List.of();
            m_reset = a.isReset();
            m_name = a.getCustomJobName();
            m_actions = a.getActions();
            m_discardOnSuccess = a.isDiscardAfterSuccessfulExec();
            m_discardOnFailure = a.isDiscardAfterFailedExec();
            m_configuration = a.getConfiguration();
        }
    }

    /**
     * Loads, runs and finishes a job: applies the actions and discards it if asked.
     *
     * @return <code>true</code> if the job executed successfully
     */
    private boolean runJob(final PermissionAwareWorkflowJobManager jobs, final JobSpec spec, final String token) {
        WorkflowInstance wi = null;
        boolean ok = false;
        try {
            wi = jobs.loadWorkflow(spec.m_path, spec.m_credentials, token, WorkflowExecutionMode.REGULAR, false,
                Duration.ofMillis(config().getDefaultJobLoadTimeout()), spec.m_configuration, false);
            final UUID id = wi.getID();
            // Closing this write view counts as a change of the job and of the job list.
            try (ReadWriteWorkflowInstanceView view = wi.openWriteView()) {
                if ((spec.m_name != null) && !spec.m_name.isEmpty()) {
                    view.setCustomName(spec.m_name);
                }
                view.setSchedulerId(spec.m_schedulerId);
            }
            if (!spec.m_flowVars.isEmpty()) {
                // Workflow variables are set through the shared job manager directly, not through
                // the rights-checking manager.
                ApplicationContext.getDefault().getService(WorkflowJobManager.class).setWorkflowVariables(id,
                    spec.m_flowVars.toArray(new WorkflowVariable[0]));
            }
            if (!spec.m_inputs.isEmpty()) {
                jobs.setInput(id, spec.m_inputs);
            }
            if (spec.m_reset) {
                jobs.reset(id);
            }
            jobs.syncExec(id, RUN_TIMEOUT);
            final WorkflowState state = wi.readLocked(ReadOnlyWorkflowInstanceView::getState);
            // Only EXECUTED and EXECUTION_FINISHED count as success. Any other end state, or any
            // exception, leaves ok false.
            ok = (state == WorkflowState.EXECUTED) || (state == WorkflowState.EXECUTION_FINISHED);
            LOGGER.info(() -> "Scheduled job " + id + " of '" + spec.m_path + "' ended in state " + state);
        } catch (Exception ex) { // NOSONAR every failure to load or execute is a failed run
            LOGGER.log(Level.WARNING, "Scheduled job of '" + spec.m_path + "' failed: " + ex.getMessage(), ex);
        }
        // Actions run in their listed order after every run, failed or not. Each action itself
        // decides whether a failure triggers it.
        for (Action a : spec.m_actions) {
            try {
                applyAction(jobs, wi, spec.m_path, a, ok, token);
            } catch (Exception ex) { // NOSONAR a failing action leaves the others and the job's result
                LOGGER.log(Level.WARNING, "Action '" + a.getCustomName() + "' of a job of '" + spec.m_path
                    + "' failed: " + ex.getMessage(), ex);
            }
        }
        // A job that never loaded has nothing to discard. Otherwise the run's result chooses which
        // discard flag applies.
        if ((wi != null) && (ok ? spec.m_discardOnSuccess : spec.m_discardOnFailure)) {
            final UUID id = wi.getID();
            try {
                jobs.discard(id);
            } catch (Exception ex) { // NOSONAR the run's result stays
                LOGGER.log(Level.WARNING, "Discarding job " + id + " failed: " + ex.getMessage(), ex);
            }
        }
        return ok;
    }

    /** Applies an action after a run; the job is <code>null</code> if the workflow could not be loaded. */
    private void applyAction(final PermissionAwareWorkflowJobManager jobs, final WorkflowInstance wi,
        final String path, final Action action, final boolean ok, final String token) throws Exception {
        // A report is saved only after a successful run. Mail and call-workflow actions follow
        // their own success and failure flags. A called workflow runs through runJob with the same
        // manager and token, so its own actions can call further workflows, and its result does
        // not change the caller's result.
        if (action instanceof SendMailAction) {
            final SendMailAction a = (SendMailAction)action;
            if (ok ? a.isOnSuccess() : a.isOnFailure()) {
                sendMail(jobs, wi, path, a, ok);
            }
        } else if ((action instanceof SaveReportAction) && ok) {
            saveReport(jobs, wi, (SaveReportAction)action);
        } else if (action instanceof CallWorkflowAction) {
            final CallWorkflowAction a = (CallWorkflowAction)action;
            if (ok ? a.isOnSuccess() : a.isOnFailure()) {
                runJob(jobs, new JobSpec(a), token);
            }
        }
    }

    private void sendMail(final PermissionAwareWorkflowJobManager jobs, final WorkflowInstance wi, final String path,
        final SendMailAction action, final boolean ok) throws Exception {
        final Properties props = new Properties();
        // Every server setting whose key starts with "mail." is passed to JavaMail, for example
        // mail.smtp.host.
        config().getConfigMap().forEach((k, v) -> {
            if (k.startsWith("mail.")) {
                props.setProperty(k, v);
            }
        });
        final MimeMessage msg = new MimeMessage(Session.getInstance(props));
        // setFrom with no argument lets JavaMail take the sender from the session properties or
        // the local address.
        msg.setFrom();
        for (javax.mail.internet.InternetAddress r : action.getRecipients()) {
            msg.addRecipient(Message.RecipientType.TO, r);
        }
        final StringBuilder text = new StringBuilder();
        // When the workflow failed to load, the mail says so instead of reporting a state.
        if (wi == null) {
            text.append("Workflow '").append(path).append("' could not be loaded.\n");
        } else {
            try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
                text.append("Job ").append(view.getID()).append(" of workflow '").append(path)
                    .append("' ended in state ").append(view.getState()).append(".\n");
                if (action.isAppendNodeMessages()) {
                    for (NodeMsg m : view.getNodeMessages()) {
                        text.append('\n').append(m);
                    }
                }
            }
        }
        msg.setSubject("Scheduled job of '" + path + "' " + (ok ? "finished" : "failed"));
        final MimeMultipart content = new MimeMultipart();
        final MimeBodyPart body = new MimeBodyPart();
        body.setText(text.toString());
        content.addBodyPart(body);
        // ok is true only after a successful load, so wi is not null here.
        if (ok && wi.readLocked(ReadOnlyWorkflowInstanceView::isReportFlowJob)) {
            for (RptOutputFormat f : action.getReportFormats()) {
                final MimeBodyPart report = new MimeBodyPart();
                report.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    jobs.renderReport(wi.getID(), f, reportTimeout()), f.getMimeType())));
                report.setFileName("report." + f.getExtension());
                content.addBodyPart(report);
            }
        }
        msg.setContent(content);
        Transport.send(msg);
    }

    private void saveReport(final PermissionAwareWorkflowJobManager jobs, final WorkflowInstance wi,
        final SaveReportAction action) throws Exception {
        // Does nothing for a job that is not a report job.
        if (!wi.readLocked(ReadOnlyWorkflowInstanceView::isReportFlowJob)) {
            return;
        }
        final String user = wi.getUser();
        final int slash = action.getLocation().lastIndexOf('/');
        // The file name is the last segment of the location, with an optional underscore and local
        // date-time added. Each format then adds "." and its extension.
        final String name = action.getLocation().substring(slash + 1)
            + (action.isAppendTimeStamp() ? new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss").format(new Date()) : "");
        for (RptOutputFormat f : action.getReportFormats()) {
            final byte[] report = jobs.renderReport(wi.getID(), f, reportTimeout());
            final Path tmp = Files.createTempFile(config().getTempRoot(), "report", "." + f.getExtension());
            try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
                Files.write(tmp, report);
                // The location must contain '/'. Without one, slash is -1 and substring(0, -1)
                // throws.
                final String groupPath = action.getLocation().substring(0, slash);
                final RepositoryCacheItem existing = view.findDeepestExistingItem(groupPath);
                // Write permission is checked on the deepest folder that already exists, because
                // the target folders may not exist yet.
                if (!new SchedulerRights(user).getUserPermission(existing, true).can(Permission.Right.WRITE)) {
                    throw new IOException("User '" + user + "' may not write into '" + existing.getFullPath() + "'");
                }
                // Creates any missing folders on the path as the job's user.
                final RepositoryCacheItem group = view.createWorkflowGroups(groupPath, user);
                view.addItem((RepositoryCacheWorkflowGroupItem)group, tmp, name + "." + f.getExtension(),
                    WorkflowRepositoryManager.inheritingPermissions(user), true);
            } finally {
                // The temporary file is deleted whether or not storing or the permission check
                // succeeds.
                Files.deleteIfExists(tmp);
            }
        }
    }

    private static ServerConfig config() {
        return ApplicationContext.getDefault().getService(ServerConfig.class);
    }

    private static Duration reportTimeout() {
        return Duration.ofMillis(config().getDefaultReportTimeout());
    }

    /** The rights of a scheduler, whose jobs run outside any request. */
    private static final class SchedulerRights extends AbstractUserRightsManager {
        private final String m_user;

        SchedulerRights(final String user) {
            m_user = user;
        }

        @Override
        public String getUsername() {
            return m_user;
        }

        @Override
        public boolean isUserInGroup(final String groupName) {
            try {
                // A group counts as matching when the user has a role of that name. An unknown
                // user, or a failed database lookup, gives false.
                return ApplicationContext.getDefault().getService(UserManager.class).getUser(m_user)
                    .map(u -> u.getRoles().stream().anyMatch(r -> r.getName().equals(groupName))).orElse(false);
            } catch (SQLException ex) {
                LOGGER.log(Level.WARNING, "Groups of '" + m_user + "' are unknown: " + ex.getMessage(), ex);
                return false;
            }
        }

        @Override
        public JwtBuilder getAuthTokenBuilder() {
            // Always throws, because scheduled jobs sign in only with the token stored with their
            // schedule.
            throw new IllegalStateException("A scheduled job signs in with the token stored with its schedule");
        }
    }
}
