package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.client.api.schedulerbean.CancelSchedExecRequest;
import com.talbetia.enterprise.client.api.schedulerbean.ICancelSchedExecResponse;
import com.talbetia.enterprise.client.api.schedulerbean.IScheduleExecutionResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ScheduleExecutionRequest;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.utility.QueryUtils;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.InputStream;
import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.knime.core.node.dialog.ExternalNodeData;

/**
 * Eclipse FileSystem API representation of a workflow (represented by its parent location) and, optionally, a
 * scheduled execution of that workflow (if it has been scheduled using {@link #scheduleExecution} or if a schedule ID
 * was encoded in the provided {@link URI}).
 *
 *
 */
public class KnimeRemoteWorkflowScheduled extends FileStore {

    /**
     * The empty string marks "not scheduled yet"; the constructor never leaves this null.
     */
    private String m_id;

    private SchedulerBeanRemote m_schedulerBean;

    private final KnimeRemoteFileSystem m_fSystem;

    private final URI m_parentUri;

    /**
     * Creates a new scheduled workflow representation.
     *
     * @param fileSystem the remote file system
     * @param uri the URI identifying the workflow
     * @throws FileSystemCoreException if the URI contains an exec id
     */
    public KnimeRemoteWorkflowScheduled(final KnimeRemoteFileSystem fileSystem, final URI uri) throws FileSystemCoreException {
        m_fSystem = fileSystem;
        m_parentUri = m_fSystem.getWorkflowURI(uri.getPath());

        // URIs pointing at an in-memory instance are rejected; this store only represents
        // schedules.
        String execId = QueryUtils.getExecIDFromURI(uri);
        if (execId != null) {
            throw new FileSystemCoreException("Invalid URI with exec id found. Only schedule id expected.");
        } else {
            String scheduledID = QueryUtils.getScheduledIDFromURI(uri);
            if (scheduledID != null) {
                m_id = scheduledID;
            } else {
                // "" stands for "no schedule", which scheduleExecution() checks before creating
                // one.
                m_id = "";
            }
        }
    }

    /**
     * Fetched lazily. Unlike the executor bean, no reconnect step is needed.
     */
    private SchedulerBeanRemote getSchedulerBean() {
        if (m_schedulerBean == null) {
            m_schedulerBean = m_fSystem.getSchedulerBean();
        }
        return m_schedulerBean;
    }

    /**
     * Schedules one execution of this workflow instance, without input parameters.
     *
     * @param start the time of the execution
     * @param flowVars see {@link #scheduleExecution(JobSchedule, List, Map, boolean, boolean, String, Map)}
     * @param credentials see there
     * @param reset see there
     * @param discard see there
     * @param customName see there
     * @throws FileSystemCoreException if the server refuses the schedule
     */
    public void scheduleExecution(final Date start, final List<WorkflowVariable> flowVars,
        final Map<String, WorkflowCredentials> credentials, final boolean reset, final boolean discard,
        final String customName) throws FileSystemCoreException {
        scheduleExecution(new JobSchedule(ZonedDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault())),
            flowVars, credentials, reset, discard, customName, null);
    }

    /**
     * Schedules executions of this workflow instance from a time on, repeated after a fixed interval, without input
     * parameters.
     *
     * @param start the time of the first execution
     * @param interval the time between two executions in milliseconds
     * @param flowVars see {@link #scheduleExecution(JobSchedule, List, Map, boolean, boolean, String, Map)}
     * @param credentials see there
     * @param reset see there
     * @param discard see there
     * @param customName see there
     * @throws FileSystemCoreException if the server refuses the schedule
     */
    public void scheduleExecution(final Date start, final long interval, final List<WorkflowVariable> flowVars,
        final Map<String, WorkflowCredentials> credentials, final boolean reset, final boolean discard,
        final String customName) throws FileSystemCoreException {
        // the schedule of the largest unit that divides the interval exactly: days, else hours, else minutes
        final ZonedDateTime first = ZonedDateTime.ofInstant(start.toInstant(), ZoneId.systemDefault());
        final long day = 1000L * 60 * 60 * 24;
        final long hour = 1000L * 60 * 60;
        final JobSchedule schedule;
        if (interval <= 0) {
            schedule = new JobSchedule(first);
        } else if (interval % day == 0) {
            schedule = new RepeatByDayJobSchedule(first, null, ScheduleFilter.includeAll(), false, (int)(interval / day));
        } else if (interval % hour == 0) {
            schedule = new RepeatByHourJobSchedule(first, null, ScheduleFilter.includeAll(), false, interval / hour);
        } else {
            schedule = new RepeatByMinuteJobSchedule(first, null, ScheduleFilter.includeAll(), false,
                interval / (1000L * 60));
        }
        scheduleExecution(schedule, flowVars, credentials, reset, discard, customName, null);
    }

    /**
     * Schedules execution of this workflow instance.
     *
     * @param schedule The timers involved in the scheduling
     * @param flowVars flow variables to be set at execution time.
     * @param credentials credentials for accessing databases and external resources,
     *            mapped by credentials ID.
     * @param reset Reset all nodes after scheduling
     * @param discard Discard after scheduling
     * @param customName The custom name for the scheduled job
     * @param inputParams content for ExternalNodeInput nodes included in the workflow, keyed by the corresponding param
     *            string.
     * @throws FileSystemCoreException
     */
    public void scheduleExecution(final JobSchedule schedule,
                                  final List<WorkflowVariable> flowVars,
                                  final Map<String, WorkflowCredentials> credentials,
                                  final boolean reset,
                                  final boolean discard,
                                  final String customName,
                                  final Map<String, ExternalNodeData> inputParams) throws FileSystemCoreException {

        // Delegates with no notification settings and an empty action list.
        scheduleExecution(schedule, flowVars, credentials, reset, discard, customName, null, inputParams, Collections.<Action>emptyList());
    }

    /**
     * Schedules execution of this workflow instance.
     *
     * @param schedule The timers involved in the scheduling
     * @param flowVars flow variables to be set at execution time.
     * @param credentials credentials for accessing databases and external resources,
     *            mapped by credentials ID.
     * @param reset Reset all nodes after scheduling
     * @param discard Discard after scheduling
     * @param customName The custom name for the scheduled job
     * @param notifySettings notification settings or <code>null</code>.
     * @param inputParams content for ExternalNodeInput nodes included in the workflow, keyed by the corresponding param
     *            string.
     * @param actions Actions after job execution
     * @throws FileSystemCoreException
     */
    public void scheduleExecution(final JobSchedule schedule,
                                  final List<WorkflowVariable> flowVars,
                                  final Map<String, WorkflowCredentials> credentials,
                                  final boolean reset,
                                  final boolean discard,
                                  final String customName,
                                  final NotificationSettings notifySettings,
                                  final Map<String, ExternalNodeData> inputParams,
                                  final Collection<Action> actions) throws FileSystemCoreException {
        final String workflowPath = m_parentUri.getPath();
        final ExecutionInfo info =
                new ExecutionInfo(workflowPath, flowVars, credentials, reset, discard, discard, customName, schedule, inputParams);
        info.setNotificationSettings(notifySettings);
        // On servers without send-mail support, the given actions are silently dropped.
        if (m_fSystem.getServerFeatures().supportsSendMailAction()) {
            info.setActions(actions); // only passed on if the server supports send-mail actions
        }

        // A store can create only one schedule; once m_id is set, a second call fails with "Id
        // already set."
        if (m_id.isEmpty()) {
            final IScheduleExecutionResponse schedResult = getSchedulerBean().schedule(new ScheduleExecutionRequest(info, m_fSystem.getServerContext()));

            if (schedResult.success()) {
                // The server's schedule ID replaces the "" marker, so toURI() and fetchInfo() now
                // refer to this schedule.
                m_id = schedResult.getSchedJobID();
                m_fSystem.updateCache();
            } else {
                // Only the main server message is passed on; its details are dropped.
                throw new FileSystemCoreException(schedResult.getServerMessage().getMessage());
            }
        } else {
            throw new FileSystemCoreException("Id already set.");
        }
    }

    protected String getId() {
        return m_id;
    }

    @Override
    public void delete(final int options, final IProgressMonitor monitor) throws FileSystemCoreException {
        // Cancels by m_id, even when it is still ""; options and monitor are ignored and m_id is
        // not cleared.
        ICancelSchedExecResponse cancelResult =
                getSchedulerBean().cancelScheduledJob(new CancelSchedExecRequest(m_id, m_fSystem.getServerContext()));
        if (!cancelResult.success()) {
            throw new FileSystemCoreException(
                    "Error canceling scheduled job. Reason: " + cancelResult.getServerMessage().getMessage());
        }
        m_fSystem.updateCache();
    }

    @Override
    public KnimeRemoteWorkflowScheduledInfo fetchInfo(final int options, final IProgressMonitor monitor) throws CoreException {
        // The narrower return type matches the cast in getFullName(), which calls the inherited
        // no-argument fetchInfo().
        return new KnimeRemoteWorkflowScheduledInfo(m_fSystem, m_parentUri, m_id);
    }

    public String getFullName() {
        KnimeRemoteWorkflowScheduledInfo info = (KnimeRemoteWorkflowScheduledInfo)fetchInfo();
        return info.getName();
    }

    @Override
    public IFileStore getParent() {
        return m_fSystem.getStore(new Path(m_parentUri.getPath()));
    }

    @Override
    public InputStream openInputStream(final int options, final IProgressMonitor monitor) throws CoreException {
        // Unlike the in-memory workflow store, which returns null, this store throws on any read
        // attempt.
        throw new FileSystemCoreException(
                "Downloading of scheduled workflows is not supported.");
    }

    @Override
    public String toString() {
        return getFullName();
    }

    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fSystem;
    }

    @Override
    public URI toURI() {
        return m_fSystem.getScheduledWorkflowURI(m_parentUri.getPath(), m_id);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore getChild(final String name) {
        throw new UnsupportedOperationException(
                "KNIME remote file system doesn't support traversing by name");
    }


    @Override
    public String getName() {
        return KnimeRemoteFileSystem.lastSegment(getFullName());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String[] childNames(final int options, final IProgressMonitor monitor) throws CoreException {
        throw new FileSystemCoreException(
                "KNIME remote file system doesn't support traversing by name");
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore[] childStores(final int options, final IProgressMonitor monitor) throws CoreException {
        return new IFileStore[0];
    }

}
