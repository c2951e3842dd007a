/*
 * Converts scheduled jobs between the stored execution data and the REST hypermedia form, in both
 * directions. translateItemToMason fills a reply builder from the item's execution info through
 * createScheduledJobInfo, then addCommonLinks adds the controls the current user may use.
 * translateItemFromMason goes the other way: the delay type picks a repeating schedule class, and
 * flow variables and credentials come from an existing ExecutionInfo because the REST form does
 * not carry them. The UriInfo and rights manager given to the constructor are used only to build
 * those links.
 */
package com.talbetia.enterprise.server.rest.impl.v4.schedule;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.scheduled.RepeatByDayJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByHourJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatingJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.RepositoryCacheScheduleItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ScheduledJob;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.server.rest.impl.v4.jobs.JobTranslator;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.JsonValue;
import javax.ws.rs.core.UriInfo;

import org.knime.core.node.dialog.ExternalNodeData;

/**
 * Translate {@link RepositoryCacheScheduleItem}s to responses in hypermedia format and back.
 */
public class ScheduledJobTranslator {

    /**
     * Request URI information; its base URI builder is used to form the self URI of each scheduled
     * job.
     */
    private final UriInfo m_uriInfo;

    /**
     * Queried for the current user's permissions on an item and on its parent, which decide which
     * controls the reply offers.
     */
    private final UserRightsManager m_rightsManager;

    /**
     * @param uriInfo
     * @param rightsManager
     */
    public ScheduledJobTranslator(final UriInfo uriInfo, final UserRightsManager rightsManager) {
        m_uriInfo = uriInfo;
        m_rightsManager = rightsManager;
    }

    /**
     * Builds a reply to a request to list a scheduled job.
     *
     * @param item the scheduled job.
     * @return the builder for the translated job including its links.
     */
    public ScheduledJobInfo.ScheduledJobInfoBuilder translateItemToMason(final RepositoryCacheScheduleItem item) {
        // The data is filled in first and the links added after; the builder comes back unbuilt,
        // so the caller has to call build itself.
        ScheduledJobInfo.ScheduledJobInfoBuilder builder = createScheduledJobInfo(item.getExecutionInfo());
        addCommonLinks(item, builder);

        return builder;
    }

    /**
     * Translate the given scheduled job back to an {@link ExecutionInfo}.
     *
     * @param workflowPath the workflow path
     * @param infoAsMason the reply containing the scheduled job
     * @param existingExecInfo stuff you can't (yet?) set over REST, might be null for new jobs
     * @return the job
     */
    public ExecutionInfo translateItemFromMason(final String workflowPath, final ScheduledJobInfo infoAsMason,
            final ExecutionInfo existingExecInfo) {
        // Stays null when the request has no schedule, and that null is passed on to the new
        // ExecutionInfo unchanged.
        com.talbetia.enterprise.client.api.scheduled.JobSchedule jobSchedule = null;
        if (null != infoAsMason.getSchedule()) {
            ScheduleFilter filter = null;
            // Without a filter in the request, the filter stays null; with one, any missing
            // day-of-week, day or month set becomes an empty set, while times are passed as given.
            if (null != infoAsMason.getSchedule().getFilter()) {
                com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter masonFilter = infoAsMason.getSchedule().getFilter();
                filter =
                    ScheduleFilter.of(masonFilter.getTimes(),
                        masonFilter.getDaysOfWeek() != null ? masonFilter.getDaysOfWeek() : Collections.emptySet(),
                        masonFilter.getDays() != null ? masonFilter.getDays() : Collections.emptySet(),
                        masonFilter.getMonths() != null ? masonFilter.getMonths() : Collections.emptySet());
            }
            // A delay makes the schedule repeating, and its delay type picks the class; for
            // example delay 15 with type MINUTES gives a RepeatByMinuteJobSchedule that repeats
            // every 15 minutes.
            if (null != infoAsMason.getSchedule().getDelay()) {
                if (infoAsMason.getSchedule().getDelayType() == JobSchedule.DelayType.MINUTES) {
                    jobSchedule =
                        new RepeatByMinuteJobSchedule(infoAsMason.getSchedule().getStartTime(),
                            infoAsMason.getSchedule().getEndTime(), filter, infoAsMason.getSchedule()
                                .isSkipIfPreviousJobStillRunning(), infoAsMason.getSchedule().getDelay());
                } else if (infoAsMason.getSchedule().getDelayType() == JobSchedule.DelayType.HOURS) {
                    jobSchedule =
                        new RepeatByHourJobSchedule(infoAsMason.getSchedule().getStartTime(),
                            infoAsMason.getSchedule().getEndTime(), filter, infoAsMason.getSchedule()
                                .isSkipIfPreviousJobStillRunning(), infoAsMason.getSchedule().getDelay());
                } else if (infoAsMason.getSchedule().getDelayType() == JobSchedule.DelayType.DAYS) {
                    // The by-day schedule takes its delay as an int, so the value is narrowed with
                    // intValue here.
                    jobSchedule =
                        new RepeatByDayJobSchedule(infoAsMason.getSchedule().getStartTime(), infoAsMason.getSchedule()
                            .getEndTime(), filter, infoAsMason.getSchedule().isSkipIfPreviousJobStillRunning(),
                            infoAsMason.getSchedule().getDelay().intValue());
                } else {
                    // A delay together with any other delay type, including a missing one, is
                    // rejected; with no type the message ends in "null".
                    throw new IllegalArgumentException("Unsupported delay type: "
                        + infoAsMason.getSchedule().getDelayType());
                }
            } else {
                // With no delay the job runs once at the start time; end time, filter and the skip
                // flag from the request are not used in this case.
                jobSchedule = new com.talbetia.enterprise.client.api.scheduled.JobSchedule(infoAsMason.getSchedule()
                    .getStartTime());
            }
            // Applied after either branch, so a one-shot schedule can be disabled as well as a
            // repeating one.
            jobSchedule.setDisabled(infoAsMason.getSchedule().isDisabled());
        }

        // Flow variables and credentials cannot be sent over REST; they are taken from the
        // existing info, or stay null for a new job.
        List<WorkflowVariable> flowVars = null;
        Map<String, WorkflowCredentials> flowCredentials = null;
        if (existingExecInfo != null) {
            flowVars = existingExecInfo.getFlowVar();
            flowCredentials = existingExecInfo.getCredentials();
        }
        ExecutionInfo info =
                new ExecutionInfo(workflowPath, flowVars, flowCredentials, infoAsMason.isReset(),
                    infoAsMason.isDiscardAfterSuccessfulExec(), infoAsMason.isDiscardAfterFailedExec(),
                    infoAsMason.getTargetName(), jobSchedule,
                    convertInputMap(infoAsMason.getInputParameters()));
        // Configuration is always copied, even when null; notifications and actions are only set
        // when the request carries them, otherwise the new info keeps its own defaults.
        info.setConfiguration(infoAsMason.getConfiguration());
        if (infoAsMason.getNotifications() != null) {
            info.setNotificationSettings(JobTranslator.translateNotifications(infoAsMason.getNotifications()));
        }
        if (infoAsMason.getActions().isPresent()) {
            info.setActions(JobTranslator.translateActionsInternal(infoAsMason.getActions().orElse(null)));
        }
        return info;
    }

    /**
     * Create {@link ScheduledJobInfo} from {@link ServerExecutionInfo}.
     *
     * @param item The item from the database
     * @return the builder with details filled in
     */
    private ScheduledJobInfo.ScheduledJobInfoBuilder createScheduledJobInfo(final ServerExecutionInfo item) {

        // set the schedule settings
        JobSchedule.JobScheduleBuilder jobScheduleBuilder = new JobSchedule.JobScheduleBuilder();
        // The start time is always set; the next execution is null when the schedule has no
        // further run.
        jobScheduleBuilder.startTime(item.getSchedule().getStart());
        // the next execution time
        jobScheduleBuilder.nextScheduledExecution(item.getSchedule().getNext().orElse(null));

        // set the disabled flag
        jobScheduleBuilder.disabled(item.getSchedule().isDisabled());

        // End time, skip flag, filter and delay only exist on repeating schedules, so a one-shot
        // schedule leaves them unset in the reply.
        if (item.getSchedule() instanceof RepeatingJobSchedule) {
            RepeatingJobSchedule repeatingSchedule = (RepeatingJobSchedule)item.getSchedule();
            jobScheduleBuilder.endTime(repeatingSchedule.getEnd().orElse(null));
            jobScheduleBuilder.skipIfPreviousJobStillRunning(repeatingSchedule.skipIfPreviousJobStillRunning());
            if (repeatingSchedule.getFilter() != null) {
                // The stored filter's sets are copied into a REST filter; a repeating schedule
                // without a filter sends none.
                com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter filter =
                    new com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduleFilter(repeatingSchedule
                        .getFilter().getTimes(), repeatingSchedule.getFilter().getDaysOfWeekAsSet(),
                        repeatingSchedule.getFilter().getMonthsAsSet(), repeatingSchedule.getFilter()
                            .getDaysOfMonthAsSet());
                jobScheduleBuilder.filter(filter);
            }
            // The delay is given in the unit named by the delay type; for example a by-hour
            // schedule with a three-hour delay reports delay 3 and type HOURS, and a by-day delay
            // is read through getDays.
            if (item.getSchedule() instanceof RepeatByMinuteJobSchedule) {
                jobScheduleBuilder.delayType(JobSchedule.DelayType.MINUTES);
                jobScheduleBuilder.delay(((RepeatByMinuteJobSchedule)repeatingSchedule).getDelay().toMinutes());
            } else if (item.getSchedule() instanceof RepeatByHourJobSchedule) {
                jobScheduleBuilder.delayType(JobSchedule.DelayType.HOURS);
                jobScheduleBuilder.delay(((RepeatByHourJobSchedule)repeatingSchedule).getDelay().toHours());
            } else if (item.getSchedule() instanceof RepeatByDayJobSchedule) {
                jobScheduleBuilder.delayType(JobSchedule.DelayType.DAYS);
                jobScheduleBuilder.delay(Long.valueOf(((RepeatByDayJobSchedule)repeatingSchedule).getDelay().getDays()));
            }
        }


        ScheduledJobInfo.ScheduledJobInfoBuilder scheduledJobBuilder = new ScheduledJobInfo.ScheduledJobInfoBuilder();
        scheduledJobBuilder.schedule(jobScheduleBuilder.build());
        // The stored id must be a valid UUID string; UUID.fromString throws
        // IllegalArgumentException otherwise.
        scheduledJobBuilder.id(UUID.fromString(item.getId()));
        scheduledJobBuilder.user(item.getScheduler());
        scheduledJobBuilder.numFailures(item.getNumFailures());
        scheduledJobBuilder.workflowPath(item.getWorkflowPath());

        scheduledJobBuilder.reset(item.isReset());
        scheduledJobBuilder.discardAfterSuccessfulExec(item.isDiscardAfterSuccessfulExec());
        scheduledJobBuilder.discardAfterFailedExec(item.isDiscardAfterFailedExec());
        scheduledJobBuilder.targetName(item.getTargetName());
        scheduledJobBuilder.configuration(item.getConfiguration());

        scheduledJobBuilder.notifications(JobTranslator.translateNotifications(item.getNotificationSettings()));
        // Missing actions are passed to the translator as null.
        scheduledJobBuilder.setActions(JobTranslator.translateActions(item.getActions().orElse(null)));

        // Only parameters that hold a JSON value are sent; entries whose JSON value is null are
        // left out of the reply.
        for (Map.Entry<String, ExternalNodeData> e : item.getInputParameters().entrySet()) {
            if (e.getValue().getJSONValue() != null) {
                scheduledJobBuilder.addInputParameter(e.getKey(), e.getValue().getJSONValue());
            }
        }

        return scheduledJobBuilder;
    }

    /**
     * The self control is always added; edit (PUT) needs EXECUTE on the parent, and delete needs
     * WRITE on the item itself, so a user may be allowed one without the other.
     */
    private ScheduledJobInfo.ScheduledJobInfoBuilder addCommonLinks(final RepositoryCacheScheduleItem item,
        final ScheduledJobInfo.ScheduledJobInfoBuilder builder) {
        Permission parentPerms = m_rightsManager.getUserPermission(item.getParent(), true);
        Permission itemPerms = m_rightsManager.getUserPermission(item, true);

        // The path template of the ScheduledJob resource is filled with the job id, so self, edit
        // and delete all share this one URI.
        URI selfURI = m_uriInfo.getBaseUriBuilder().path(ScheduledJob.class).build(item.getExecutionInfo().getId());

        builder.addControl(Control.builder(Relation.SELF, selfURI).build());

        if (parentPerms.can(Permission.Right.EXECUTE)) {
            builder.addControl(
                Control.builder(Relation.EDIT, selfURI).method("PUT").title("Edit scheduled job").build());
        }

        if (itemPerms.can(Permission.Right.WRITE)) {
            builder.addControl(Control.builder(KnimeRelations.DELETE, selfURI).method("DELETE").build());
        }

        return builder;
    }

    /**
     * Take the map of JSON inputs and convert it to external node data.
     *
     * @param inputData
     * @return JSON input as external node data wrappers for internal API
     */
    protected static Map<String, ExternalNodeData> convertInputMap(final Map<String, JsonValue> inputData) {
        // Each key becomes both the map key and the name of the ExternalNodeData that wraps its
        // JSON value; for example {"a": 1} maps "a" to node data named "a" holding 1.
        return inputData.entrySet().stream()
            .collect(Collectors.toMap(e -> e.getKey(),
                e -> ExternalNodeData.builder(e.getKey()).jsonValue(e.getValue()).build()));
    }

}
