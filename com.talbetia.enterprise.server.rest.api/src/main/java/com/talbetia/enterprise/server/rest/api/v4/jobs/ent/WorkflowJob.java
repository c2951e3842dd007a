package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.server.mason.jackson.Views;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.mail.internet.InternetAddress;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.knime.core.util.report.ReportingConstants;

/**
 * Object representing a Workflow Job.
 *
 */
@Schema(title = "WorkflowJob", description = "Represents a single workflow job.")
public class WorkflowJob extends MasonObject {

    /**
     * Class providing a fluent semantics for the modification and finally the creation of instances of type
     * {@link WorkflowJob}.
     *
     */
    public static class JobBuilder extends MasonObjectBuilder<JobBuilder, WorkflowJob> {

        Collection<NodeMsg> m_nodeMessages = new ArrayList<>();
        WorkflowState m_state = null;
        String m_name = null;
        UUID m_id;
        Boolean m_hasReport;
        Notifications m_notifications;
        Boolean m_isOutDated;
        Boolean m_isSwapped;
        boolean m_discardAfterSuccessfulExec;
        boolean m_discardAfterFailedExec;
        Map<String, JsonValue> m_inputParameters = new HashMap<>();
        Map<String, String> m_inputResources = new HashMap<>();
        Map<String, JsonValue> m_outputValues = new HashMap<>();
        Map<String, String> m_outputResources = new HashMap<>();
        String m_owner;
        String m_workflow;
        ZonedDateTime m_createdAt;
        ZonedDateTime m_startedExecutionAt;
        ZonedDateTime m_finishedExecutionAt;
        UUID m_schedulerId;
        UUID m_parentId;
        Map<String, String> m_properties = new HashMap<>();
        Collection<Action> m_actions;
        JsonObject m_configuration = Json.createObjectBuilder().build();
        String m_executorName;
        String m_executorId;
        /**
         * This field is final, so `reset` clears it instead of swapping in a new set. Whatever
         * receives this set at build time must copy it.
         */
        final Set<String> m_executorIps = new HashSet<>();
        String m_createdVia;
        String m_workflowId;
        UUID m_executionContext;

        /**
         * @param id the job's id
         */
        JobBuilder(final UUID id) {
            m_id = id;
        }

        /**
         * @param template the template instance to take the values from
         */
        JobBuilder(final WorkflowJob template) {
            m_id = template.getId();
            // Template getters return read-only views. The elements are copied into the builder's
            // own collections, so edits on the builder leave the template untouched.
            m_nodeMessages.addAll(template.getNodeMessages());
            m_state = template.getState();
            m_name = template.getName();
            m_hasReport = template.hasReport();
            m_notifications = template.getNotifications();
            m_isOutDated = template.isOutDated();
            m_isSwapped = template.isSwapped();
            m_inputParameters.putAll(template.getInputParameters());
            m_inputResources.putAll(template.getInputResources());
            m_outputValues.putAll(template.getOutputValues());
            m_outputResources.putAll(template.getOutputResources());
            m_owner = template.getOwner();
            m_workflow = template.getWorkflow();
            // Optional getters are unwrapped back to null, which the builder uses for "not set".
            m_createdAt = template.getCreatedAt().orElse(null);
            m_startedExecutionAt = template.getStartedExecutionAt().orElse(null);
            m_finishedExecutionAt = template.getFinishedExecutionAt().orElse(null);
            m_schedulerId = template.getSchedulerId().orElse(null);
            m_discardAfterFailedExec = template.isDiscardAfterFailedExec();
            m_discardAfterSuccessfulExec = template.isDiscardAfterSuccessfulExec();
            m_properties.putAll(template.getProperties());
            m_parentId = template.getParentId().orElse(null);
            // The field is read directly because `getConfiguration()` passes it through
            // `replacePasswords`. The copy keeps the stored configuration, not the replaced one.
            m_configuration = template.m_configuration;
            m_executorName = template.getExecutorName().orElse(null);
            m_executorIps.addAll(template.getExecutorIps());
            m_executorId = template.getExecutorId().orElse(null);
            m_createdVia = template.getCreatedVia().orElse(null);
            m_workflowId = template.getWorkflowId().orElse(null);
            m_executionContext = template.getExecutionContext().orElse(null);
            // Actions are copied only when the template has them. This keeps null ("no actions")
            // apart from an empty list, and only non-null actions cause notifications to be
            // recomputed at build time.
            if (template.getActions().isPresent()) {
                m_actions = new ArrayList<>();
                m_actions.addAll(template.getActions().orElse(Collections.emptyList()));
            }
        }

        /**
         * @param message
         * @return this builder
         */
        public JobBuilder addMessage(final NodeMsg message) {
            m_nodeMessages.add(message);
            return this;
        }

        /**
         * @param messages
         * @return this builder
         */
        public JobBuilder addMessages(final Collection<NodeMsg> messages) {
            m_nodeMessages.addAll(messages);
            return this;
        }

        /**
         * @param state job state to set
         * @return this builder
         */
        public JobBuilder state(final WorkflowState state) {
            // Null is rejected here even though a builder created from an id starts with a null
            // state until this method is called.
            if (state == null) {
                throw new IllegalArgumentException("Job state must not be null");
            }
            m_state = state;
            return this;
        }

        /**
         * @param name custom job name to set
         * @return this builder
         */
        public JobBuilder name(final String name) {
            // Null is rejected here. A fresh builder's name is null until set, and `reset` sets it
            // to an empty name.
            if (name == null) {
                throw new IllegalArgumentException("Custom job name must not be null");
            }
            m_name = name;
            return this;
        }

        /**
         * @param b {@code true} if the job has a report, {@code false} otherwise
         * @return this builder
         */
        public JobBuilder hasReport(final boolean b) {
            m_hasReport = b;
            return this;
        }

        /**
         * @param notifications the {@link Notifications} for this job
         * @return this builder
         */
        public JobBuilder notifications(final Notifications notifications) {
            m_notifications = notifications;
            return this;
        }

        /**
         * @param b {@code true} if the job is outdated, {@code false} otherwise
         * @return this builder
         */
        public JobBuilder isOutdated(final boolean b) {
            m_isOutDated = b;
            return this;
        }

        /**
         * @param b {@code true} if the job is swapped out, {@code false} otherwise
         * @return this builder
         */
        public JobBuilder isSwapped(final boolean b) {
            m_isSwapped = b;
            return this;
        }

        /**
         * @param key the input parameter key
         * @param value for the input parameter
         * @return this builder
         */
        public JobBuilder addInputParameter(final String key, final JsonValue value) {
            // An existing entry with the same key is overwritten.
            m_inputParameters.put(key, value);
            return this;
        }

        /**
         * @param parameters input parameters
         * @return this builder
         */
        public JobBuilder addInputParameters(final Map<String, JsonValue> parameters) {
            m_inputParameters.putAll(parameters);
            return this;
        }

        /**
         * @param parameters input parameters
         * @return this builder
         */
        public JobBuilder setInputParameters(final Map<String, JsonValue> parameters) {
            // This replaces all parameters, whereas `addInputParameters` merges into them and
            // overwrites duplicate keys.
            m_inputParameters.clear();
            m_inputParameters.putAll(parameters);
            return this;
        }

        /**
         * @param key the input resource key
         * @param value for the input resource
         * @return this builder
         */
        public JobBuilder addInputResource(final String key, final String value) {
            m_inputResources.put(key, value);
            return this;
        }

        /**
         * @param resources input resource
         * @return this builder
         */
        public JobBuilder addInputResources(final Map<String, String> resources) {
            m_inputResources.putAll(resources);
            return this;
        }

        /**
         * @param resources input resources
         * @return this builder
         */
        public JobBuilder setInputResources(final Map<String, String> resources) {
            // This replaces all resources, whereas `addInputResources` merges into them.
            m_inputResources.clear();
            m_inputResources.putAll(resources);
            return this;
        }

        /**
         * @param key a key
         * @param value a {@link JsonValue}
         * @return this builder
         */
        public JobBuilder addOutputValue(final String key, final JsonValue value) {
            m_outputValues.put(key, value);
            return this;
        }

        /**
         * @param values output values
         * @return this builder
         */
        public JobBuilder addOutputValues(final Map<String, JsonValue> values) {
            m_outputValues.putAll(values);
            return this;
        }

        /**
         * @param key a key
         * @param name the output resource name
         * @return this builder
         */
        public JobBuilder addOutputResource(final String key, final String name) {
            m_outputResources.put(key, name);
            return this;
        }

        /**
         * @param resources output resource names
         * @return this builder
         */
        public JobBuilder addOutputResources(final Map<String, String> resources) {
            m_outputResources.putAll(resources);
            return this;
        }

        /**
         * @param owner the job's owner
         * @return this builder
         */
        public JobBuilder owner(final String owner) {
            m_owner = owner;
            return this;
        }

        /**
         * @param workflow the workflow path
         * @return this builder
         */
        public JobBuilder workflow(final String workflow) {
            m_workflow = workflow;
            return this;
        }

        /**
         * @param createdTime
         * @return this builder
         */
        public JobBuilder createdAt(final ZonedDateTime createdTime) {
            m_createdAt = createdTime;
            return this;
        }

        /**
         * Sets the start-of-execution date and time
         *
         * @param startedExecutionAt pre-filled
         * @return this builder
         */
        public JobBuilder startedExecutionAt(final ZonedDateTime startedExecutionAt) {
            m_startedExecutionAt = startedExecutionAt;
            return this;
        }

        /**
         * Sets the finished execution date and time
         *
         * @param finishedExecutionAt pre-filled
         * @return this builder
         */
        public JobBuilder finishedExecutionAt(final ZonedDateTime finishedExecutionAt) {
            m_finishedExecutionAt = finishedExecutionAt;
            return this;
        }

        /**
         * @param schedulerId the scheduler identifier this job corresponds to
         * @return this builder
         */
        public JobBuilder schedulerId(final UUID schedulerId) {
            m_schedulerId = schedulerId;
            return this;
        }

        /**
         * @param parentId the parent id for this job
         * @return this builder
         */
        public JobBuilder parentId(final UUID parentId) {
            m_parentId = parentId;
            return this;
        }

        /**
         * @param discard if {@code true} the job's output should be discarded after successful completion
         * @return this builder
         */
        public JobBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * @param discard if {@code true} the job's output should be discarded after failing execution
         * @return this builder
         */
        public JobBuilder discardAfterFailedExec(final boolean discard) {
            m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * Sets the combined discard flag of older clients: discard after successful and after failed executions.
         *
         * @param discard if {@code true} the job's output should be discarded after execution
         * @return this builder
         */
        public JobBuilder discard(final boolean discard) {
            m_discardAfterSuccessfulExec = discard;
            m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * @param name the property name
         * @param value the property value
         * @return this builder
         */
        public JobBuilder addProperty(final String name, final String value) {
            m_properties.put(name, value);
            return this;
        }

        /**
         * @param properties map tuples of property name/value
         * @return this builder
         */
        public JobBuilder addProperties(final Map<String, String> properties) {
            m_properties.putAll(properties);
            return this;
        }

        /**
         * @param action the job-related action
         * @return this builder
         */
        public JobBuilder addAction(final Action action) {
            // The list is created on first use so that "never set" (null) stays distinct from "set
            // but empty".
            if (m_actions == null) {
                m_actions = new ArrayList<>();
            }
            m_actions.add(action);
            return this;
        }

        /**
         * @param actions a collection of job-related actions
         * @return this builder
         */
        public JobBuilder setActions(final Collection<Action> actions) {
            // Null clears the actions back to "none". Any other collection is copied, so
            // `addAction` works even if the caller passed an immutable collection, and the
            // caller's collection is never shared.
            if (actions == null) {
                m_actions = actions;
            } else {
                // Copy list to mutable one
                m_actions = new ArrayList<>(actions);
            }
            return this;
        }

        /**
         * Sets a job's configuration.
         *
         * @param configuration a {@link JsonObject} representing the job's node configuration
         * @return this builder
         */
        public JobBuilder configuration(final JsonObject configuration) {
            // Null is replaced with an empty object, so the stored configuration is never null.
            m_configuration = configuration == null ? Json.createObjectBuilder().build() : configuration;
            return this;
        }

        /**
         * The name of the executor which was assigned this job.
         *
         * @param name the name of the executor which is assigned to this job
         * @return this builder
         */
        public JobBuilder executorName(final String name) {
            m_executorName = name;
            return this;
        }

        /**
         * The executor identifier of the executor which is assigned to this job.
         * @param id the identifier for the executor.
         * @return this builder
         */
        public JobBuilder executorId(final String id) {
            m_executorId = id;
            return this;
        }

        /**
         * All IP addresses by which the executor assigned to this job can be identified.
         * Intended to be visible to administrators only.
         *
         * @param ips the executor's IP addresses
         * @return this builder
         */
        public JobBuilder executorIps(final Set<String> ips) {
            // This replaces the set rather than merging into it. A null argument throws a
            // NullPointerException from `addAll`.
            m_executorIps.clear();
            m_executorIps.addAll(ips);
            return this;
        }

        /**
         * If known this is the (human-readable) way by which this job
         * was created, e.g. from a scheduled job or the WebPortal.
         *
         * @param via describes the artifact which triggered the initial job execution.
         * @return this builder
         */
        public JobBuilder createdVia(final String via) {
            m_createdVia = via;
            return this;
        }


        /**
         * Set the id of the referenced workflow.
         *
         * @param id the workflow's id
         * @return this builder
         */
        public JobBuilder workflowId(final String id) {
            m_workflowId = id;
            return this;
        }


        /**
         * Identifier linking several jobs that belong to a common execution.
         *
         * @param id the execution context id
         * @return this builder
         */
        public JobBuilder executionContext(final UUID id) {
            m_executionContext = id;
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void reset() {
            super.reset();
            m_nodeMessages = new ArrayList<>();
            // After a build, the builder starts from state UNDEFINED, an empty name and all three flags
            // false. A builder fresh from `builder(UUID)` has null in these fields instead.
            m_state = WorkflowState.UNDEFINED;
            m_name = "";
            m_hasReport = false;
            m_notifications = null;
            m_isOutDated = false;
            m_isSwapped = false;
            m_inputParameters = new HashMap<>();
            m_inputResources = new HashMap<>();
            m_outputValues = new HashMap<>();
            m_outputResources = new HashMap<>();
            m_owner = null;
            m_workflow = null;
            m_createdAt = null;
            m_startedExecutionAt = null;
            m_finishedExecutionAt = null;
            m_schedulerId = null;
            m_parentId = null;
            m_discardAfterFailedExec = false;
            m_discardAfterSuccessfulExec = false;
            m_properties = new HashMap<>();
            // The actions are reset to null, not an empty list, so the next build keeps any
            // notifications set explicitly unless actions are added.
            m_actions = null;
            m_configuration = Json.createObjectBuilder().build();
            m_executorName = null;
            // This set is cleared rather than replaced because the field is final. The job built
            // before this reset holds its own copy.
            m_executorIps.clear();
            m_executorId = null;
            m_createdVia = null;
            m_workflowId = null;
            m_executionContext = null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @NonNull WorkflowJob build() {
            return new WorkflowJob(this);
        }
    }

    private final Collection<NodeMsg> m_nodeMessages;

    private WorkflowState m_state;

    private String m_name;

    private final UUID m_id;

    private Boolean m_hasReport;

    private Notifications m_notifications;

    private Boolean m_isOutDated;

    private Boolean m_isSwapped;

    private Map<String, JsonValue> m_inputParameters;

    private Map<String, String> m_inputResources;

    private Map<String, JsonValue> m_outputValues;

    private Map<String, String> m_outputResources;

    private String m_owner;

    private String m_workflow;

    private ZonedDateTime m_createdAt;

    private ZonedDateTime m_startedExecutionAt;

    private ZonedDateTime m_finishedExecutionAt;

    private final UUID m_schedulerId;

    private final UUID m_parentId;

    private final boolean m_discardAfterSuccessfulExec;

    private final boolean m_discardAfterFailedExec;

    private Map<String, String> m_properties;

    private Collection<Action> m_actions;

    private JsonObject m_configuration;

    private final Optional<String> m_executorName;

    private final Set<String> m_executorIps;

    private final Optional<String> m_executorId;

    private final Optional<String> m_createdVia;

    private final Optional<String> m_workflowId;

    private final Optional<UUID> m_executionContext;

    /**
     * Constructor.
     *
     * @param builder the object builder
     */
    WorkflowJob(final JobBuilder builder) {
        super(builder);

        // The builder's collections are taken over as they are, without copying. This is only
        // sound because `reset` at the end of this constructor detaches them from the builder.
        m_nodeMessages = builder.m_nodeMessages;
        m_state = builder.m_state;
        m_name = builder.m_name;
        m_id = builder.m_id;
        m_hasReport = builder.m_hasReport;
        m_notifications = builder.m_notifications;
        m_isOutDated = builder.m_isOutDated;
        m_isSwapped = builder.m_isSwapped;
        m_inputParameters = builder.m_inputParameters;
        m_inputResources = builder.m_inputResources;
        m_outputValues = builder.m_outputValues;
        m_outputResources = builder.m_outputResources;
        m_owner = builder.m_owner;
        m_workflow = builder.m_workflow;
        m_createdAt = builder.m_createdAt;
        m_finishedExecutionAt = builder.m_finishedExecutionAt;
        m_startedExecutionAt = builder.m_startedExecutionAt;
        m_schedulerId = builder.m_schedulerId;
        m_discardAfterFailedExec = builder.m_discardAfterFailedExec;
        m_discardAfterSuccessfulExec = builder.m_discardAfterSuccessfulExec;
        m_properties = builder.m_properties;
        m_actions = builder.m_actions;
        m_parentId = builder.m_parentId;
        m_configuration = builder.m_configuration;
        // Nulls are wrapped once here, and the Optional getters return these stored Optionals
        // directly.
        m_executorName = Optional.ofNullable(builder.m_executorName);
        // Unlike the other collections, this set is copied. The builder's set is final, and
        // `reset` clears it in place instead of replacing it. Sharing it would leave this job with
        // an empty set once `builder.reset()` runs below.
        m_executorIps = new HashSet<>(builder.m_executorIps);
        m_executorId = Optional.ofNullable(builder.m_executorId);
        m_createdVia = Optional.ofNullable(builder.m_createdVia);
        m_workflowId = Optional.ofNullable(builder.m_workflowId);
        m_executionContext = Optional.ofNullable(builder.m_executionContext);

        // Whenever actions are set, the notifications derived from them replace any value passed
        // through `notifications(...)`. Only with null actions does the builder's value survive.
        changeNotifications(m_actions);

        // This must stay the last step, after every field has been read. The new job keeps the
        // builder's own lists and maps rather than copies. `reset` then gives the builder fresh
        // instances, so later calls on a reused builder cannot change a job that was already
        // built.
        builder.reset();
    }

    /**
     * Constructor.
     *
     * @param namespaces the namespaces from the current context
     * @param controls a map of links between namespaces and known controls
     * @param id the job id
     * @param schedulerId the scheduler id
     * @param discard whether an executed job should have it's result discarded (deprecated)
     * @param discardAfterSuccessfulExec whether an executed job should have it's result discarded
     * @param discardAfterFailedExec whether an executed job should have it's result discarded
     * @param actions the job's related actions
     * @param parentId the parent job id or {@code null}
     * @param configuration the job node configuration as a {@link JsonObject}
     * @param executorName the name of the executor this job is assigned to
     * @param executorIps the IPs of the executor this job is assigned to
     * @param executorId the identifier of the executor this job is assigned to
     * @param createdVia information about who created the job
     * @param workflowId the workflow to which this job belongs to
     * @param executionContext whether the job is part of a context of executions
     */
    @JsonCreator
    private WorkflowJob(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("id") final UUID id,
        @JsonProperty("schedulerId") final UUID schedulerId,
        @JsonProperty("discard") final boolean discard,
        @JsonProperty("discardAfterSuccessfulExec") final Boolean discardAfterSuccessfulExec,
        @JsonProperty("discardAfterFailedExec") final Boolean discardAfterFailedExec,
        @JsonProperty("actions") final Collection<Action> actions,
        @JsonProperty("parentId") final UUID parentId,
        @JsonProperty("configuration") final JsonValue configuration,
        @JsonProperty("executorName") final String executorName,
        @JsonProperty("executorIPs") final Set<String> executorIps,
        @JsonProperty("executorID") final String executorId,
        @JsonProperty("createdVia") final String createdVia,
        @JsonProperty("workflowId") final String workflowId,
        @JsonProperty("executionContext") final UUID executionContext) {

        // Jackson may pass null for the controls
        super(namespaces, controls != null ? controls : Collections.emptyMap());

        m_id = id;
        // The collections start empty here so that the private JSON setters can merge into them.
        m_nodeMessages = new ArrayList<>();
        m_inputParameters = new HashMap<>();
        m_inputResources = new HashMap<>();
        m_outputValues = new HashMap<>();
        m_outputResources = new HashMap<>();
        m_schedulerId = schedulerId;
        m_properties = new HashMap<>();
        m_actions = actions;
        m_parentId = parentId;
        // A JSON null arrives as `JsonValue.NULL` rather than Java null, so both cases are
        // checked. Any other non-object value, such as an array, fails the cast with a
        // ClassCastException.
        m_configuration = (configuration == null || configuration == JsonValue.NULL)
                ? Json.createObjectBuilder().build() : (JsonObject)configuration; // Default value if null
        m_executorName = Optional.ofNullable(executorName);
        // A missing "executorIPs" becomes an immutable empty set. A given set is copied.
        m_executorIps = executorIps == null ? Collections.emptySet() : new HashSet<>(executorIps);
        m_executorId = Optional.ofNullable(executorId);
        m_createdVia = Optional.ofNullable(createdVia);
        // Each new flag falls back to the deprecated "discard" value only when it is absent. For
        // example, {"discard":true,"discardAfterFailedExec":false} gives failed false and
        // successful true.
        m_discardAfterFailedExec = discardAfterFailedExec == null ? discard : discardAfterFailedExec.booleanValue();
        m_discardAfterSuccessfulExec =
            discardAfterSuccessfulExec == null ? discard : discardAfterSuccessfulExec.booleanValue();
        m_workflowId = Optional.ofNullable(workflowId);
        m_executionContext = Optional.ofNullable(executionContext);

        // Jackson sets the remaining properties through the private setters after this constructor
        // returns. A "notifications" entry in the JSON therefore replaces the value derived here
        // from the actions.
        changeNotifications(actions);
    }

    /**
     * Computes the {@link Notifications} from the send-mail actions, if any
     *
     * @param actions
     */
    private void changeNotifications(final Collection<Action> actions) {
        if (actions == null) {
            return;
        }
        // Once actions are non-null, an empty collection still yields a `Notifications` object
        // with empty recipient and format sets, not null.
        m_notifications = new Notifications();
        Set<InternetAddress> recipients = new HashSet<>();
        Set<ReportingConstants.RptOutputFormat> formats = new HashSet<>();
        for (Action a : actions) {
            if (a instanceof SendMailAction) {
                // Recipients and formats from all send-mail actions are merged into sets. An
                // address named in two actions appears once, and other action types add nothing.
                recipients.addAll(((SendMailAction)a).getRecipients());
                formats.addAll(((SendMailAction)a).getReportFormats());
            }
        }

        m_notifications.setRecipients(recipients);
        m_notifications.setReportFormats(formats);
    }

    /**
     * @return whether the job has a report
     */
    @JsonProperty("hasReport")
    @Schema(description = "Whether the job is able to create a report.", example = "true")
    public Boolean hasReport() {
        return m_hasReport;
    }

    /**
     * @param b
     */
    @JsonProperty("hasReport")
    private void setHasReport(final Boolean b) {
        m_hasReport = b;
    }

    /**
     * @return The node messages or an empty collection if there are none.
     */
    @JsonProperty("nodeMessages")
    @JsonInclude(Include.NON_EMPTY)
    @Schema(description = "A collection with all node messages that occurred during execution.")
    public @NonNull Collection<NodeMsg> getNodeMessages() {
        // This returns a read-only view over the live list, so messages added later through the
        // setter show up in it.
        return Collections.unmodifiableCollection(m_nodeMessages);
    }

    /**
     * @param messages
     */
    @JsonProperty("nodeMessages")
    private void setNodeMessages(final Collection<NodeMsg> messages) {
        // This adds to the existing messages rather than replacing them, so calling it twice
        // accumulates entries.
        m_nodeMessages.addAll(messages);
    }

    /**
     * @return the {@link Notifications}, if any
     */
    @JsonProperty("notifications")
    @Schema(description = "A collection with all notification emails for this job.")
    public Notifications getNotifications() {
        return m_notifications;
    }

    /**
     * @param notifications
     */
    @JsonProperty("notifications")
    private void setNotifications(final Notifications notifications) {
        m_notifications = notifications;
    }

    /**
     * @return the loaded workflow's state
     */
    @JsonProperty("state")
    @Schema(description = "The current state of the job.")
    public @NonNull WorkflowState getState() {
        return m_state;
    }

    /**
     * @param state
     */
    @JsonProperty("state")
    private void setState(final WorkflowState state) {
        m_state = state;
     }

    /**
     * @return the loaded workflow's name
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    /**
     * @param name
     */
    @JsonProperty("name")
    private void setName(final String name) {
        m_name = name;
    }

    /**
     * @return the job's ID
     */
    @JsonProperty("id")
    @Schema(description = "The job's unique ID.", example = "7d444840-9dc0-11d1-b245-5ffdce74fad2")
    public @NonNull UUID getId() {
        return m_id;
    }

    /**
     * @return whether the output is outdated
     */
    @JsonProperty("isOutdated")
    public Boolean isOutDated() {
        return m_isOutDated;
    }

    /**
     * @return whether the job is swapped out.
     */
    @JsonProperty("isSwapped")
    public Boolean isSwapped() {
        return m_isSwapped;
    }

    /**
     * @param b
     */
    @JsonProperty("isOutdated")
    private void setOutdated(final Boolean b) {
        m_isOutDated = b;
    }

    /**
     * @param b
     */
    @JsonProperty("isSwapped")
    private void setSwapped(final Boolean b) {
        m_isSwapped = b;
    }

    /**
     * @return the input parameters
     */
    @JsonProperty("inputParameters")
    @JsonInclude(Include.NON_EMPTY)
    public Map<String, JsonValue> getInputParameters() {
        // This is a read-only view backed by the job's map. Callers cannot modify it, but they do
        // see later merges.
        return Collections.unmodifiableMap(m_inputParameters);
    }

    /**
     * @param inputParameters
     */
    @JsonProperty("inputParameters")
    private void setInputParameters(final Map<String, JsonValue> inputParameters) {
        // Entries are merged into the map created by the JSON constructor, and a repeated key
        // takes the later value. The other map setters below behave the same way.
        m_inputParameters.putAll(inputParameters);
    }

    /**
     * @return the input resources
     */
    @JsonProperty("inputResources")
    @JsonInclude(Include.NON_EMPTY)
    public Map<String, String> getInputResources() {
        return Collections.unmodifiableMap(m_inputResources);
    }

    /**
     * @param inputResources
     */
    @JsonProperty("inputResources")
    private void setInputResources(final Map<String, String> inputResources) {
        m_inputResources.putAll(inputResources);
    }

    /**
     * @return the output values
     */
    @JsonProperty("outputValues")
    @JsonInclude(Include.NON_EMPTY)
    public Map<String, JsonValue> getOutputValues() {
        return Collections.unmodifiableMap(m_outputValues);
    }

    /**
     * @param outputValues
     */
    @JsonProperty("outputValues")
    private void setOutputValues(final Map<String, JsonValue> outputValues) {
        m_outputValues.putAll(outputValues);
    }

    /**
     * @return the output resources
     */
    @JsonProperty("outputResources")
    @JsonInclude(Include.NON_EMPTY)
    public Map<String, String> getOutputResources() {
        return Collections.unmodifiableMap(m_outputResources);
    }

    /**
     * @param outputResources
     */
    @JsonProperty("outputResources")
    private void setOutputResources(final Map<String, String> outputResources) {
        m_outputResources.putAll(outputResources);
    }

    /**
     * @return the owner
     */
    @JsonProperty("owner")
    public String getOwner() {
        return m_owner;
    }

    /**
     * @param owner
     */
    @JsonProperty("owner")
    private void setOwner(final String owner) {
        m_owner = owner;
    }

    /**
     * @return the workflow's path
     */
    @JsonProperty("workflow")
    @Schema(description = "The path of the workflow to which this jobs belongs.", example = "/group/workflow")
    public String getWorkflow() {
        return m_workflow;
    }

    /**
     * @param workflow
     */
    @JsonProperty("workflow")
    private void setWorkflow(final String workflow) {
        m_workflow = workflow;
    }

    /**
     * @return the creation time
     */
    @JsonProperty("createdAt")
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ZonedDateTime> getCreatedAt() {
        // A null creation time becomes an empty Optional and is omitted from the JSON.
        return Optional.ofNullable(m_createdAt);
    }

    /**
     * @param createdAt
     */
    @JsonProperty("createdAt")
    private void setCreatedAt(final ZonedDateTime createdAt) {
        m_createdAt = createdAt;
    }

    /**
     * @return the start-execution time
     */
    @JsonProperty("startedExecutionAt")
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ZonedDateTime> getStartedExecutionAt() {
        return Optional.ofNullable(m_startedExecutionAt);
    }

    /**
     * @param startExecutionAt
     */
    @JsonProperty("startedExecutionAt")
    private void setStartedExecutionAt(final ZonedDateTime startExecutionAt) {
        m_startedExecutionAt = startExecutionAt;
    }

    /**
     * @return the finished-execution time
     */
    @JsonProperty("finishedExecutionAt")
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ZonedDateTime> getFinishedExecutionAt() {
        return Optional.ofNullable(m_finishedExecutionAt);
    }

    /**
     * @param finishedExecutionAt
     */
    @JsonProperty("finishedExecutionAt")
    private void setFinishedExecutionAt(final ZonedDateTime finishedExecutionAt) {
        m_finishedExecutionAt = finishedExecutionAt;
    }

    /**
     * @return the scheduler id of this job or an empty {@link Optional}
     */
    @JsonProperty("schedulerId")
    @JsonInclude(Include.NON_EMPTY)
    public Optional<UUID> getSchedulerId() {
        // The scheduler id is fixed at construction and has no JSON setter, so it comes only from
        // the creator or the builder.
        return Optional.ofNullable(m_schedulerId);
    }

    /**
     * @return the parent id of this job or an empty {@link Optional}; used for actions
     */
    @JsonProperty("parentId")
    @JsonInclude(Include.NON_EMPTY)
    @Schema(description = "The parent id if this job has been triggered due to an action of another job",
            type = "string", example = "d85e287b-485e-4d6b-9b4c-5840e5248005")
    public Optional<UUID> getParentId() {
        // The parent id is final and set only by the constructors.
        return Optional.ofNullable(m_parentId);
    }

    /**
     * @return the properties
     */
    @JsonProperty("properties")
    @JsonInclude(Include.NON_EMPTY)
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(m_properties);
    }

    /**
     * @param properties
     */
    @JsonProperty("properties")
    private void setProperties(final Map<String, String> properties) {
        m_properties.putAll(properties);
    }

    /**
     * @return the job's actions that are triggered after execution.
     */
    @JsonProperty("actions")
    @JsonInclude(Include.NON_EMPTY)
    @ArraySchema(
        arraySchema = @Schema(description = "The job's actions that are triggered after execution."))
    public Optional<Collection<Action>> getActions() {
        // Null actions give an empty Optional. An empty list still gives a present Optional
        // holding a read-only view.
        return m_actions == null ? Optional.empty() : Optional.of(Collections.unmodifiableCollection(m_actions));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final @Nullable Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Equality depends on the id alone. Two jobs with the same id but different state or
        // outputs are equal, and instances of subclasses are never equal to a `WorkflowJob`.
        return ((WorkflowJob)o).getId().equals(getId());
    }

    /**
     * Deprecated. As long as a single discard-field is <code>true</code> the value for
     * this field is <code>true</code>.
     *
     * @return whether the output of this job should be discarded after successful or failed execution
     */
    @Deprecated
    @JsonProperty("discard")
    @JsonView(Views.Pre412View.class)
    public boolean isDiscard() {
        // This is true if either flag is set. For example, failed true and successful false gives
        // true. It is serialized only in the Pre412 view.
        return (m_discardAfterFailedExec || m_discardAfterSuccessfulExec);
    }

    /**
     * Whether the output of this job should be discarded in case of successful execution or not
     *
     * @return whether the output of this job should be discarded in case of successful execution or not
     */
    @JsonProperty("discardAfterSuccessfulExec")
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    /**
     * Whether the output of this job should be discarded in case of failure or not
     *
     * @return whether the output of this job should be discarded in case of failure or not
     */
    @JsonProperty("discardAfterFailedExec")
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /**
     * Returns node configuration of the job. Passwords within the configuration are replaced.
     *
     * @return the job's node configuration, an empty object if none is set
     */
    @JsonProperty("configuration")
    public JsonObject getConfiguration() {
        // Replacement happens on every read, and the stored configuration itself stays unchanged.
        // An unset configuration yields an empty object.
        return replacePasswords(m_configuration);
    }

    /**
     * An empty Optional is left out of the JSON. The same applies to the other Optional getters
     * below.
     */
    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("executorName")
    public Optional<String> getExecutorName() {
        return m_executorName;
    }

    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("executorID")
    public Optional<String> getExecutorId() {
        return m_executorId;
    }

    /**
     * Executor IPs are serialized only in the Admin view, and omitted when the set is empty.
     */
    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("executorIPs")
    @JsonView(Views.Admin.class)
    public Set<String> getExecutorIps() {
        return m_executorIps;
    }

    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("createdVia")
    @Schema(description = "If known, how this job was created, e.g. from a scheduled job or the WebPortal")
    public Optional<String> getCreatedVia() {
        return m_createdVia;
    }

    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("workflowId")
    public Optional<String> getWorkflowId() {
        return m_workflowId;
    }

    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("executionContext")
    public Optional<UUID> getExecutionContext() {
        return m_executionContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash uses the id only, matching `equals`.
        return getId().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NonNull String toString() {
        // The output looks like "7d444840-9dc0-11d1-b245-5ffdce74fad2 (/group/workflow)". A
        // missing workflow prints as "null".
        return getId() + " (" + getWorkflow() + ")";
    }

    /**
     * @param id the job's id
     * @return new {@link JobBuilder}
     */
    public static JobBuilder builder(final UUID id) {
        // Every field other than the id starts at the builder's defaults.
        return new JobBuilder(id);
    }

    /**
     * @param template the template used to fill the builder
     * @return new {@link JobBuilder}
     */
    public static JobBuilder builder(final WorkflowJob template) {
        // The new builder holds its own copies of the template's collections. Building from it
        // creates a separate job with the same id, so the two are equal.
        return new JobBuilder(template);
    }
}
