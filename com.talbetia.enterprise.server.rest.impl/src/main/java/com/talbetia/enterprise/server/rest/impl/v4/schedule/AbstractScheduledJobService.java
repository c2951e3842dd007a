package com.talbetia.enterprise.server.rest.impl.v4.schedule;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.jobs.ScheduledJobManager;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;

import javax.json.Json;
import javax.mail.internet.InternetAddress;

import org.knime.core.util.report.ReportingConstants;

/**
 * Abstract rest endpoint to provide services for the scheduled job API.
 */
public abstract class AbstractScheduledJobService extends AbstractRESTService {
    /**
     * Example job description filled with sample values. It is built once at class load, so its
     * start and end times reflect when the class was first initialized.
     */
    protected static final ScheduledJobInfo SCHEDULED_JOB_INFO_TEMPLATE;

    static {
        // The sample schedule runs every 5 hours from load time until 10 days later, and its
        // filter admits every hour, weekday, month and day of month.
        SCHEDULED_JOB_INFO_TEMPLATE = ScheduledJobInfo.builder() //
            .user("user_name")
            .addInputParameter("parameter_name",
                Json.createObjectBuilder().add("sample_json", "sample_data").build()) //
            .targetName("target_name") //
            .schedule(JobSchedule.builder() //
                .delay(5l) //
                .delayType(JobSchedule.DelayType.HOURS) //
                .startTime(ZonedDateTime.now()) //
                .endTime(ZonedDateTime.now().plusDays(10)) //
                .filter(new ScheduleFilter(com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.WHOLE_DAY,
                    com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_DAYS_OF_WEEK,
                    com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_MONTHS,
                    com.talbetia.enterprise.client.api.scheduled.ScheduleFilter.ALL_DAYS_OF_MONTH))
                .build()) //
            .setActions(getActionsTemplate())
            .build();

    }

    /**
     * Builds a sample mail action followed by a sample save-report action. If building throws, the
     * actions added so far are returned, so the result holds zero, one or two entries.
     */
    private static final Collection<Action> getActionsTemplate() {
        Collection<Action> actions = new ArrayList<>();

        SendMailAction.MailActionBuilder mailBuilder = SendMailAction.builder();
        try {
            // predefined send mail action
            mailBuilder.addRecipient(new InternetAddress("recipient@mail.example"))
                .setReportFormats(Collections.singleton(ReportingConstants.RptOutputFormat.PDF)) //
                .onSuccess(true) //
                .customName("my mail action");
            // The mail action is added first, so it comes first in the collection.
            actions.add(mailBuilder.build());

            // predefined save report action
            actions.add( //
                new SaveReportAction("my report action", //
                    "/reports/weekly-report", //
                    Collections.singleton(ReportingConstants.RptOutputFormat.PDF), //
                    true));
        } catch (Exception e) {
            return actions;
        }
        return actions;
    }

    /**
     * Schedule manager.
     */
    protected final ScheduledJobManager m_scheduleManager =
        ApplicationContext.getDefault().getService(ScheduledJobManager.class);

    /**
     * Creates a new scheduled workflow job.
     * 
     * @param workflowPath path of the target workflow
     * @param info ScheduledJobInfo with information about the scheduled job to create
     * @param existingExecInfo the ExecutionInfo of the deleted job that is to be restored
     * @param uniqueId unique identifier to be set in the ExecutionInfo, for the new created job
     * @return the repository item representing the created scheduled workflow job
     * @throws IllegalArgumentException if the parameters for scheduling the job are malformed, for example the
     *             workflowPath or username are wrong, preventing the schedule manager from finding the target
     *             workflow, or user.
     * @throws IOException if an unknown error occurred while scheduling the job
     * @throws PermissionException if the user does not have the required execute rights to schedule a job with the
     *             requested workflow/parameters/etc
     * @throws NoSuchElementException if no workflow could be found on the given path
     */
    protected RepositoryCacheScheduleItem schedule(final String workflowPath, final ScheduledJobInfo info,
        final ExecutionInfo existingExecInfo, final String uniqueId)
        throws IllegalArgumentException, IOException, PermissionException, NoSuchElementException {
        // Both the info and its schedule are required because the checks below and the translator
        // read the schedule.
        if (info == null || info.getSchedule() == null) {
            throw new IllegalArgumentException("Scheduled job info not provided or malformed.");
        }

        // Delay and delay type must be given together or both left out. Leaving both out is
        // accepted.
        if (info.getSchedule().getDelay() != null || info.getSchedule().getDelayType() != null) {
            if (info.getSchedule().getDelay() == null) {
                throw new IllegalArgumentException("Delay field must be specified along with Delay Type");
            }
            if (info.getSchedule().getDelayType() == null) {
                throw new IllegalArgumentException("Delay Type field must be specified along with Delay");
            }
        }

        final ScheduledJobTranslator translator = new ScheduledJobTranslator(m_uriInfo, m_userRightsManager);
        // When modifying a job, existingExecInfo is the deleted job's info and is handed to the
        // translator with the new request.
        final ExecutionInfo execInfo = translator.translateItemFromMason(workflowPath, info, existingExecInfo);
        // Setting the path after translation makes the workflowPath argument the final value,
        // whatever the translation produced.
        execInfo.setWorkflowPath(workflowPath);
        return schedule(workflowPath, execInfo, uniqueId);
    }

    /**
     * Creates a new scheduled workflow job.
     * 
     * @param workflowPath path of the target workflow
     * @param execInfo execution info of the scheduled job to create
     * @param uniqueId unique identifier to be set in the ExecutionInfo, for the new created job
     * @return the repository item representing the created scheduled workflow job
     * @throws IllegalArgumentException if the parameters for scheduling the job are malformed, for example the
     *             workflowPath or username are wrong, preventing the schedule manager from finding the target
     *             workflow, or user.
     * @throws IOException if an unknown error occurred while scheduling the job
     * @throws PermissionException if the user does not have the required execute rights to schedule a job with the
     *             requested workflow/parameters/etc
     * @throws NoSuchElementException if no workflow could be found on the given path
     */
    protected RepositoryCacheScheduleItem schedule(final String workflowPath, final ExecutionInfo execInfo,
        final String uniqueId)
        throws IllegalArgumentException, IOException, PermissionException, NoSuchElementException {

        final RepositoryCacheItem workflow;
        // The view is only held for the lookup; the found item is still used after the view is
        // closed.
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            workflow = view.find(workflowPath);
        }
        // Must run before the cast below: it guarantees a non-null RepositoryCacheWorkflowItem and
        // the EXECUTE right for the current user.
        validateWorkflow(workflow, workflowPath, Permission.Right.EXECUTE);

        // A new token for the current user is stored with the job along with the username.
        final String authToken = m_userRightsManager.getAuthTokenBuilder().compact();
        final RepositoryCacheScheduleItem createdItem;
        try {
            createdItem = m_scheduleManager.schedule(((RepositoryCacheWorkflowItem)workflow), execInfo,
                m_userRightsManager.getUsername(), authToken, uniqueId);
        } catch (InvalidNameException e) {
            // A bad target name is reported as malformed input rather than as an I/O failure.
            throw new IllegalArgumentException("Target name cannot contains invalid characters.", e);
        } catch (IOException e) {
            // Logged here and rethrown unchanged, so callers still get the original IOException.
            m_logger.log(Level.SEVERE,
                "Error while creating scheduled job for workflow :  " + workflowPath + ": " + e.getMessage());
            throw e;
        }

        // The manager can return an item that is already discarded. This is reported as bad input
        // instead of returning a job that will never run.
        if (createdItem.isDiscarded()) {
            throw new IllegalArgumentException("Scheduled job could not be created, "
                + "possibly the last scheduled execution time has already passed.");
        }

        return createdItem;
    }

    /**
     * Deletes the scheduled job.
     * 
     * @param uuid unique-id of the job to delete
     * @throws NoSuchElementException if no job with this id could be found
     * @throws PermissionException if the user lacks required permissions
     * @throws IOException if deletion failed
     */
    protected void delete(final UUID uuid) throws NoSuchElementException, PermissionException, IOException {
        // The lookup comes before the permission check, so an unknown id gives
        // NoSuchElementException whatever the user's rights. uuid must not be null.
        final RepositoryCacheScheduleItem scheduleItem = m_scheduleManager
            .findScheduledJob(uuid.toString())
            .orElseThrow(() -> new NoSuchElementException("No schedule found with ID: " + uuid.toString()));

        // Logged before the permission check, so refused requests are recorded too.
        m_logger.info(
                "Cancelation of scheduled job '" + uuid.toString() + "' requested by user: " + m_userRightsManager.getUsername());

        // WRITE is required on the job item itself, not on its workflow.
        if (!m_userRightsManager.getUserPermission(scheduleItem, true).can(Permission.Right.WRITE)) {
            throw new PermissionException("No write access for user '" + m_userRightsManager.getUsername()
                + "' on job '" + uuid.toString() + "'");
        }

        try {
            m_scheduleManager.cancel(scheduleItem);
        } catch (IOException ex) {
            m_logger.log(Level.SEVERE,
                "Error while canceling scheduled job with id " + uuid.toString() + ": " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Checks the workflow's existence and whether the current user has the {@code requiredRight} on it.
     * 
     * @param workflow the workflow to check
     * @throws IllegalArgumentException if the item at {@code workflowPath} is not a workflow
     * @throws PermissionException if the current user does not have required right on the workflow
     * @throws NoSuchElementException if no workflow could be found on the given path
     */

    protected void validateWorkflow(RepositoryCacheItem workflow, String workflowPath, Permission.Right requiredRight)
            throws IllegalArgumentException, PermissionException, NoSuchElementException {
        // Checks run in order of existence, then type, then right, so each exception type maps to
        // a single cause.
        if (workflow == null) {
            throw new NoSuchElementException("No workflow found at: " + workflowPath);
        }
        if (!(workflow instanceof RepositoryCacheWorkflowItem)) {
            throw new IllegalArgumentException("'" + workflowPath + "' is not a workflow");
        }
        if (!m_userRightsManager.getUserPermission(workflow, true).can(requiredRight)) {
            throw new PermissionException("No " + requiredRight.getDisplayName() +" access for user '"
                + m_userRightsManager.getUsername() + "' to item '" + workflowPath + "'");
        }
    }
}
