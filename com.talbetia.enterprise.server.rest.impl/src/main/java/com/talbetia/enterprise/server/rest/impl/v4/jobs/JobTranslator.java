/*
 * Converts between server-side job state and the REST WorkflowJob entity. translateJob reads a
 * view into a builder: plain fields, hypermedia controls chosen by state, write permission and
 * execution mode, then outputs, inputs and properties. The WorkflowInstance overload opens and
 * closes a read view itself and always includes controls. The static methods map notification
 * settings and job actions in both directions. JobImpl.modifyJob uses the REST-to-internal
 * direction to store edits.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.jobactions.SaveReportAction;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Job;
import com.talbetia.enterprise.server.rest.api.v4.jobs.NextPage;
import com.talbetia.enterprise.server.rest.api.v4.jobs.OutputResources;
import com.talbetia.enterprise.server.rest.api.v4.jobs.PreviousPage;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Reports;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Swap;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;
import com.talbetia.enterprise.server.rest.api.v4.repository.Jobs;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.utility.WorkflowState;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.json.JsonValue;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.core.UriInfo;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants;

/**
 * Translates job instances into rest entities ({@link WorkflowJob}) and back.
 */
public class JobTranslator {

    /**
     * This is the base for every control URI the translator builds.
     */
    private final UriInfo m_uriInfo;
    /**
     * It is consulted only for the WRITE right, which decides whether the edit and delete controls
     * are offered.
     */
    private final UserRightsManager m_userRightsManager;

    /**
     * @param uriInfo the URI Info used to create URI controls
     * @param userRightsManager used to check the user's permissions on a job
     */
    public JobTranslator(final UriInfo uriInfo, final UserRightsManager userRightsManager) {
        m_uriInfo = uriInfo;
        m_userRightsManager = userRightsManager;
    }

    /**
     *
     * @param wi workflow instance from which to build job
     * @return workflow job builder
     */
    public WorkflowJob.JobBuilder translateJob(final WorkflowInstance wi) {
        // The view is closed once the builder is filled, and controls are never omitted on this
        // path.
        try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
            return translateJob(view, false);
        }
    }

    /**
     * @param view workflow instance from which to build job
     * @param omitControls if controls should be omitted
     * @return workflow job builder
     */
    public WorkflowJob.JobBuilder translateJob(final ReadOnlyWorkflowInstanceView view,
        boolean omitControls) {
        // Absent Optional timestamps and the scheduler ID become null. Absent actions reach
        // translateActions as null and come back as null.
        final WorkflowJob.JobBuilder builder = WorkflowJob.builder(view.getID())
            .notifications(translateNotifications(view.getNotificationSettings()))
            .name(view.getCustomName())
            .addMessages(view.getNodeMessages()).isOutdated(view.isOutDated()).isSwapped(view.isSwappedOut())
            .state(view.getState()).hasReport(view.isReportFlowJob()).owner(view.getUser())
            .workflow(view.getWorkflowName()).createdAt(view.getCreatedAt().orElse(null))
            .startedExecutionAt(view.getStartedExecutionAt().orElse(null))
            .finishedExecutionAt(view.getFinishedExecutionAt().orElse(null)).schedulerId(view.getSchedulerId().orElse(null))
            .discard(view.isDiscardAfterExec()).setActions(translateActions(view.getActions().orElse(null)));

        // selfUri fills the Job resource's path template with the job ID. The self, edit, delete
        // and execute controls all use it.
        final URI selfUri = m_uriInfo.getBaseUriBuilder().path(Job.class)
            .build(view.getID());
        final URI jobsListUri = m_uriInfo.getBaseUriBuilder()
            .path(Jobs.class).build(view.getWorkflowName(), false).normalize();

        // Self, collection, workflow and save-as controls are added whenever controls are wanted;
        // edit (PUT, JSON) and delete need the WRITE right.
        if(!omitControls) {
            builder.addControl(Control.builder(Relation.SELF, selfUri).build())
            .addControl(Control.builder(Relation.COLLECTION, jobsListUri).build());

            if (m_userRightsManager.getUserPermission(view).can(Permission.Right.WRITE)) {
                builder.addControl(Control.builder(Relation.EDIT, selfUri)
                    .method("PUT")
                    .encoding(Control.Encoding.Json)
                    .build());
                builder.addControl(Control.builder(KnimeRelations.DELETE, selfUri)
                    .method("DELETE")
                    .build());
            }

            URI workflowUri = m_uriInfo.getBaseUriBuilder().path(Repository.class)
                    .build(view.getWorkflowName(), false);
            builder.addControl(Control.builder(KnimeRelations.WORKFLOW, workflowUri).build());
            // build is given a placeholder and the literal "{path}:data" is swapped in afterwards.
            // This keeps the template variable out of build's encoding, so clients see a usable
            // URI template.
            final URI saveAsUri = m_uriInfo.getBaseUriBuilder().path(Repository.class)
                    .queryParam("from-job", view.getID())
                    .build("***replace***");
            final String saveAsTemplate = saveAsUri.toString().replace("***replace***", "{path}:data");
            builder.addControl(Control.builder(KnimeRelations.UPLOAD, saveAsTemplate)
                .method("PUT").build());
        }

        final WorkflowState state = view.getState();
        Map<String, ExternalNodeData> inputParameters = view.getInputParameters();
        // use a button control (rather than a link) to execute, this shows the possible input values.
        if (!omitControls && (state == WorkflowState.CONFIGURED || state == WorkflowState.IDLE ||
            (state == WorkflowState.EXECUTED && !inputParameters.isEmpty()))) {
            // This control is offered for CONFIGURED or IDLE jobs, and for EXECUTED jobs only when
            // they take input parameters. The URI template adds the optional reset, async and
            // timeout query parameters.
            final Control.ControlBuilder cb = Control.builder(KnimeRelations.EXECUTE_JOB,
                    selfUri.toString() + "{?reset,async,timeout}")
                .method("POST").output("application/json");
            if (!inputParameters.isEmpty()) {
                // If any parameter carries a resource, the control expects raw multipart form
                // data. Otherwise it gets a JSON template of the current values, preferring the
                // JSON value over the string. Parameters with neither are left out, which also
                // keeps null values away from Collectors.toMap.
                if (inputParameters.values().stream().anyMatch(data -> data.getResource() != null)) {
                    cb.encoding(Control.Encoding.Raw);
                    cb.accept("multipart/form-data");
                } else {
                    cb.template(inputParameters.entrySet().stream()
                        // only values that have JSON or string content
                        .filter(data -> data.getValue().getJSONValue() != null
                            || data.getValue().getStringValue() != null)
                        // map to simple map from parameter name to value
                        .collect(Collectors.toMap(
                            data -> data.getKey(),
                            data -> data.getValue().getJSONValue() != null
                                ? data.getValue().getJSONValue() : data.getValue().getStringValue()))
                        )
                        .encoding(Control.Encoding.Json);
                }
            }
            builder.addControl(cb.build());
        }
        // regardless on the state, we need to add output values
        for (Map.Entry<String, ExternalNodeData> out : view.getJobOutput().entrySet()) {
            // there may be a json value and a resource
            if(out.getValue().getJSONValue() != null) {
                // An output can add both a JSON value and a resource name. One with none of JSON,
                // resource or string appears as JSON null, while a string-only output adds nothing
                // here.
                builder.addOutputValue(out.getKey(), out.getValue().getJSONValue());
            }
            if(out.getValue().getResource() != null) {
                // Only the last path segment is kept: "/tmp/out/result.csv" gives "result.csv".
                // With no slash, lastIndexOf returns -1, so the start index is 0 and the whole
                // path is kept.
                String resourceName = out.getValue().getResource().getPath();
                // cut off everything before "/"
                resourceName = resourceName.substring(resourceName.lastIndexOf('/')+1);
                builder.addOutputResource(out.getKey(), resourceName);
                // The download control appears only for EXECUTED jobs. One is added for each
                // resource output, all with the same {resourceId} template.
                if (!omitControls && state == WorkflowState.EXECUTED) {
                    final URI resourceUri = m_uriInfo.getBaseUriBuilder().path(OutputResources.class)
                            .build(view.getID());
                    final String resourceTemplate =  resourceUri.toString() + "/{resourceId}";
                    builder.addControl(Control.builder(KnimeRelations.OUTPUT_RESOURCE, resourceTemplate)
                            .output("*/*").build());
                }
            }
            if(out.getValue().getJSONValue() == null && out.getValue().getResource() == null && out.getValue().getStringValue() == null) {
                builder.addOutputValue(out.getKey(), JsonValue.NULL);
            }
        }
        // The report control needs an executed report-flow job; its template takes an optional
        // format parameter.
        if (!omitControls && state == WorkflowState.EXECUTED && view.isReportFlowJob()) {
            final URI reportUri = m_uriInfo.getBaseUriBuilder().path(Reports.class).build(view.getID());
            builder.addControl(
                Control.builder(KnimeRelations.REPORT, reportUri + "{?format}").output("*/*").build());
        }

        // Cancellation is offered only while the job is EXECUTING, as a DELETE on the job's
        // "execution" sub-path.
        if (!omitControls && state == WorkflowState.EXECUTING) {
            final URI cancelUri = m_uriInfo.getBaseUriBuilder().path(Job.class)
                    .path("execution").build(view.getID());
            final String cancelUriString = cancelUri.toString();
            builder.addControl(Control.builder(KnimeRelations.CANCEL, cancelUriString)
                    .method("DELETE").build());
        }

        // Swapping is offered when the job is not already swapped out and not executing.
        if (!omitControls && !view.isSwappedOut() && state != WorkflowState.EXECUTING) {
            final URI swapUri = m_uriInfo.getBaseUriBuilder().path(Swap.class).build(view.getID());
            builder.addControl(Control.builder(KnimeRelations.SWAP, swapUri.toString()).method("PUT").build());
        }

        // Page navigation exists only for non-REGULAR execution modes. "Next" needs more quickform
        // input nodes, and "previous" needs execution to have started.
        if (!omitControls && view.getExecutionMode() != WorkflowExecutionMode.REGULAR) {
            if (view.hasMoreQuickformInputNodes()) {
                final URI nextPageUri = m_uriInfo.getBaseUriBuilder().path(NextPage.class).build(view.getID());
                builder.addControl(
                    Control.builder(KnimeRelations.NEXT_PAGE, nextPageUri.toString()).method("POST").build());
            }
            if (view.hasExecutionStarted()) {
                final URI previousPageUri = m_uriInfo.getBaseUriBuilder().path(PreviousPage.class).build(view.getID());
                builder.addControl(
                    Control.builder(KnimeRelations.PREVIOUS_PAGE, previousPageUri.toString()).method("POST").build());
            }
        }

        // Only JSON values and resource names are listed as inputs. String-only parameters do not
        // appear here, even though the execute template above includes them.
        for (Map.Entry<String, ExternalNodeData> e : inputParameters.entrySet()) {
            if(e.getValue().getJSONValue() != null) {
                builder.addInputParameter(e.getKey(), e.getValue().getJSONValue());
            }
            if(e.getValue().getResource() != null) {
                String resourceName = e.getValue().getResource().getPath();
                // cut off everything before "/"
                resourceName = resourceName.substring(resourceName.lastIndexOf('/')+1);
                builder.addInputResource(e.getKey(), resourceName);
            }
        }

        // Property keys are reduced to their names. Collectors.toMap throws IllegalStateException
        // if two keys share a name and NullPointerException on a null value.
        builder.addProperties(view.getProperties().entrySet().stream()
            .collect(Collectors.toMap(k -> k.getKey().getName(), Map.Entry::getValue)));

        return builder;
    }

    /**
     * @param notifications internal notification settings
     * @return the notifications entity for the settings
     */
    public static Notifications translateNotifications(final NotificationSettings notifications) {
        Notifications result = new Notifications();
        // An address that InternetAddress rejects is logged and skipped, so the result may hold
        // fewer recipients than the settings.
        for(String email : notifications.getEmails()) {
            try {
                result.addRecipient(new InternetAddress(email));
            } catch (AddressException ex) {
                Logger.getLogger(JobTranslator.class.getName()).log(Level.WARNING,
                    "Invalid email address '" + email + "' in notifications on server: " + ex.getMessage(), ex);
            }
        }
        for(String format : notifications.getReportFormats()) {
            // Formats are upper-cased and resolved with valueOf, so "pdf" gives PDF. An unknown
            // name throws IllegalArgumentException.
            result.addReportFormats(ReportingConstants.RptOutputFormat.valueOf(format.toUpperCase()));
        }
        result.setLocalReportLocation(notifications.getReportLocation());
        return result;
    }

    /**
     * @param notifications the notifications entity
     * @return NotificationSettings for internal representation
     */
    public static NotificationSettings translateNotifications(final Notifications notifications) {
        // Recipients become strings and formats are lower-cased (PDF gives "pdf"), the reverse of
        // the overload above.
        String[] email = notifications.getRecipients().stream().map(x -> x.toString()).toArray(String[]::new);
        String[] reportFormats = notifications.getReportFormats().stream().map(x -> x.toString().toLowerCase())
            .toArray(String[]::new);
        return new NotificationSettings(email, reportFormats, notifications.getLocalReportLocation());
    }

    /**
     *
     * @param actions to translate to rest actions
     * @return collection of server rest actions for return
     */
    public static Collection<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action> translateActions(
        final Collection<Action> actions) {
        // Null input yields null, not an empty collection, so callers can tell "no actions" from
        // "none stored".
        if (actions == null) {
            return null;
        }
        // One builder serves every mail action in the stream. Each conversion sets all of its
        // fields from the current action before build.
        final com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction.MailActionBuilder builder =
            com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction.builder();

        return actions.stream().map(action -> {
            if (action instanceof com.talbetia.enterprise.client.api.jobactions.SendMailAction) {
                final com.talbetia.enterprise.client.api.jobactions.SendMailAction a =
                    (com.talbetia.enterprise.client.api.jobactions.SendMailAction) action;
                // convert action
                builder.onSuccess(a.isOnSuccess()).onFailure(a.isOnFailure())
                    .onInactivityDiscard(a.isOnInactivityDiscard()).appendNodeMessages(a.isAppendNodeMessages())
                    .setRecipients(a.getRecipients()).setReportFormats(a.getReportFormats())
                    .customName(a.getCustomName());
                return builder.build();
            } else if (action instanceof SaveReportAction) {
                final SaveReportAction a = (SaveReportAction) action;
                // A save-report action maps field by field: name, location, report formats and the
                // timestamp flag.
                return new com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction(a.getCustomName(),
                    a.getLocation(), a.getReportFormats(), a.isAppendTimeStamp());
            }
            // unknown action types are mapped to null
            return null;
        }).collect(Collectors.toList());
    }

    /**
     *
     * @param actions rest actions to translate to internal actions
     * @return collection of internal actions
     */
    public static Collection<Action> translateActionsInternal(
        final Collection<com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action> actions) {
        // Null input yields null here too; the other behaviours mirror translateActions in the
        // opposite direction.
        if (actions == null) {
            return null;
        }
        final com.talbetia.enterprise.client.api.jobactions.SendMailAction.MailActionBuilder builder =
            com.talbetia.enterprise.client.api.jobactions.SendMailAction.builder();

        return actions.stream().map(action -> {
            if (action instanceof SendMailAction) {
                final SendMailAction a = (SendMailAction) action;
                builder.onSuccess(a.isOnSuccess()).onFailure(a.isOnFailure())
                    .onInactivityDiscard(a.isOnInactivityDiscard()).appendNodeMessages(a.isAppendNodeMessages())
                    .setRecipients(a.getRecipients()).setReportFormats(a.getReportFormats())
                    .customName(a.getCustomName());
                // The cast makes the lambda return Action from both branches, so the stream
                // collects to a list of internal actions.
                return (Action) builder.build();
            } else if (action instanceof com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction) {
                final com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction a =
                    (com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SaveReportAction) action;
                // convert action
                return new SaveReportAction(a.getCustomName(), a.getLocation(), a.getReportFormats(),
                    a.isAppendTimeStamp());
            }
            // unknown action types are mapped to null
            return null;
        }).collect(Collectors.toList());
    }
}
