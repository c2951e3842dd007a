package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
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
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.knime.core.node.dialog.ExternalNodeData;

/**
 * Scheduled workflow execution to be viewed in a local easy-to-view way.
 *
 */
public class KnimeRemoteWorkflowScheduled extends FileStore {

    // ID of the scheduled task
    private String m_id;

    // scheduler proxy
    private SchedulerBeanRemote m_schedulerBean;

    // the corresponding remote file system
    private final KnimeRemoteFileSystem m_fSystem;

    // URI of the workflow
    private final URI m_parentUri;

    /**
     * Constructor for the file seen in the file system.
     *
     * @param fileSystem the file system
     * @param uri the URI this file is representing
     * @throws FileSystemCoreException if the URI has invalid form
     */
    public KnimeRemoteWorkflowScheduled(final KnimeRemoteFileSystem fileSystem,
            final URI uri) throws FileSystemCoreException {
        // m_parentUri is the workflow's URI, derived from the path of the scheduled URI.
        m_fSystem = fileSystem;
        m_parentUri = m_fSystem.getWorkflowURI(uri.getPath());
        // A URI naming a specific execution is rejected; only a schedule id may be present.
        if (QueryUtils.getExecIDFromURI(uri) != null) {
            throw new FileSystemCoreException(
                    "Invalid URI with exec id found. Only schedule id expected.");
        }

        String scheduledID = QueryUtils.getScheduledIDFromURI(uri);
        // A missing schedule id is stored as an empty string, which marks the instance as not yet
        // scheduled. scheduleExecution relies on this.
        if (scheduledID != null) {
            m_id = scheduledID;
        } else {
            m_id = "";
        }
    }

    /**
     * Accessing the schedule bean that is responsible for scheduling the
     * workflow execution.
     *
     * @return the scheduler bean
     */
    private SchedulerBeanRemote getSchedulerBean() {
        // The bean is fetched from the file system on first use and then reused for this instance.
        if (m_schedulerBean == null) {
            m_schedulerBean = m_fSystem.getSchedulerBean();
        }
        return m_schedulerBean;
    }

    /**
     * Schedules an execution of a workflow with the given schedule settings,
     * workflow variables and workflow credentials.
     *
     *
     * @param schedule the jobschedule
     * @param wFVars the workflow variables
     * @param credentials the workflow credentials
     * @param reset <code>true</code> if workflow should be reset when the server loads it
     * @param discard <code>true</code> if workflow should be discarded when the server finished loading it
     * @param customName the custom name of the job
     * @param inputParameters the input parameters
     * @throws FileSystemCoreException if the execution of the workflow could not be scheduled
     */
    public void scheduleExecution(final JobSchedule schedule,
            final List<WorkflowVariable> wFVars,
            final Map<String, WorkflowCredentials> credentials,
            final boolean reset,
            final boolean discard,
            final String customName,
            final Map<String, ExternalNodeData> inputParameters) throws FileSystemCoreException {
        // Delegates with no notification settings.
        this.scheduleExecution(schedule, wFVars, credentials, reset, discard, customName, null, inputParameters);
    }

    /**
     * Schedules an execution of a workflow with the given schedule settings,
     * workflow variables and workflow credentials.
     *
     *
     * @param schedule the jobschedule
     * @param wFVars the workflow variables
     * @param credentials the workflow credentials
     * @param reset <code>true</code> if workflow should be reset when the server loads it
     * @param discard <code>true</code> if workflow should be discarded when the server finished loading it
     * @param customName the custom name of the job
     * @param notificationSettings the settings for notifications for this job
     * @param inputParameters the input parameters
     * @throws FileSystemCoreException if the execution of the workflow could not be scheduled
     */
    public void scheduleExecution(final JobSchedule schedule,
            final List<WorkflowVariable> wFVars,
            final Map<String, WorkflowCredentials> credentials,
            final boolean reset,
            final boolean discard,
            final String customName,
            final NotificationSettings notificationSettings,
            final Map<String, ExternalNodeData> inputParameters) throws FileSystemCoreException {
        String workflowPath = this.m_parentUri.getPath();
        ExecutionInfo info = new ExecutionInfo(workflowPath, wFVars, credentials, reset, discard, customName, schedule, inputParameters);
        info.setNotificationSettings(notificationSettings);

        // An instance can be scheduled only once. After a successful call m_id holds the job id,
        // so a second call throws and no request is sent.
        if (!m_id.isEmpty()) {
            throw new FileSystemCoreException("Id already set.");
        }
        IScheduleExecutionResponse schedResult = getSchedulerBean().schedule(
                new ScheduleExecutionRequest(info, m_fSystem.getServerContext()));
        // On success the id is kept and the file system cache is refreshed so the new schedule
        // becomes visible. On failure the server message becomes the exception text and m_id stays
        // empty.
        if (schedResult.success()) {
            m_id = schedResult.getSchedJobID();
            m_fSystem.updateCache();
        } else {
            throw new FileSystemCoreException(
                    schedResult.getServerMessage().getMessage());
        }
    }

    /**
     * Returns the id of this scheduled workflow, an empty string if it was not scheduled yet.
     *
     * @return the id
     */
    protected String getId() {
        return m_id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void delete(final int options, final IProgressMonitor monitor)
            throws FileSystemCoreException {
        // Cancels by the current m_id. An instance that was never scheduled sends the empty id.
        ICancelSchedExecResponse cancelResult =
                getSchedulerBean().cancelScheduledJob(
                        new CancelSchedExecRequest(m_id, m_fSystem.getServerContext()));

        if (!cancelResult.success()) {
            throw new FileSystemCoreException(
                "Error canceling scheduled job. Reason: "
                    + cancelResult.getServerMessage().getMessage());
        }
        // The cache is refreshed only after a successful cancel, since a failure throws first.
        m_fSystem.updateCache();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KnimeRemoteWorkflowScheduledInfo fetchInfo(final int options,
            final IProgressMonitor monitor) throws CoreException {
        // Builds a new info object on every call, so each name lookup queries the server item
        // again.
        return new KnimeRemoteWorkflowScheduledInfo(m_fSystem, m_parentUri, m_id);
    }

    /**
     * Returns the full name.
     *
     * @return the full file-system name of the scheduled execution
     */
    public String getFullName() {
        // Calls the override above directly; if the server item cannot be retrieved, the workflow
        // path is used as the name.
        KnimeRemoteWorkflowScheduledInfo info;
        try {
            info = fetchInfo(EFS.NONE, null);
        } catch (CoreException e) {
            return m_parentUri.getPath();
        }
        return info.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore getParent() {
        // The parent is the store of the workflow this schedule belongs to.
        return m_fSystem.getStore(new Path(m_parentUri.getPath()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream openInputStream(final int options,
            final IProgressMonitor monitor) throws CoreException {
        throw new FileSystemCoreException(
                "Downloading of scheduled workflows is not supported.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Goes through fetchInfo, so printing the store triggers a server item lookup.
        return getFullName();
    }

    /**
     * Returns the filesystem corresponding to this store.
     *
     * @return the filesystem
     */
    @Override
    public KnimeRemoteFileSystem getFileSystem() {
        return m_fSystem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI toURI() {
        // Combines the workflow path with the schedule id, which is still empty before scheduling.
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

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // The name is the last segment of the full name built by the info object.
        return KnimeRemoteFileSystem.lastSegment(getFullName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] childNames(final int options,
            final IProgressMonitor monitor) throws CoreException {
        throw new FileSystemCoreException(
                "KNIME remote file system doesn't support traversing by name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFileStore[] childStores(final int options,
            final IProgressMonitor monitor) throws CoreException {
        // Reports no children rather than throwing, unlike childNames.
        return new IFileStore[0];
    }
}
