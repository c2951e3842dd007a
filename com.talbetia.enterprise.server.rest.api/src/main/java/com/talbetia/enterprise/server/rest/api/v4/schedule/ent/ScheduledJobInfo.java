package com.talbetia.enterprise.server.rest.api.v4.schedule.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.server.mason.jackson.Views;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.Notifications;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.Action;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions.SendMailAction;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.mail.internet.InternetAddress;

import org.eclipse.jdt.annotation.Nullable;
import org.knime.core.util.CoreConstants.ArtifactsView;
import org.knime.core.util.report.ReportingConstants;

/**
 * Information about a scheduled job.
 */
@SuppressWarnings({"null", "javadoc"})
public class ScheduledJobInfo extends MasonObject {

    private final @Nullable UUID m_id;

    // Not final because the private setter fills it after the deserialization constructor has run.
    private @Nullable String m_user;

    private final @Nullable Integer m_numFailures;

    private final @Nullable String m_workflowPath;

    // Not final because the builder constructor takes over the builder's map as is, while
    // deserialization stores the given map or an immutable empty one.
    private Map<String, @Nullable JsonValue> m_inputParameters; // NOSONAR

    private final boolean m_reset;

    private final boolean m_discardAfterSuccessfulExec;

    private final boolean m_discardAfterFailedExec;

    private final String m_targetName;

    private final @Nullable JobSchedule m_schedule;

    // Not final because changeNotifications replaces it once the mail actions are known.
    private Notifications m_notifications;

    private final @Nullable Collection<Action> m_actions;

    private final JsonObject m_configuration;

    private final @Nullable ZonedDateTime m_lastRun;

    private final @Nullable UUID m_lastJob;

    private final int m_executionRetries;

    private final Optional<String> m_workflowId;

    private final Optional<UUID> m_executionContext;

    /**
     * Builder for {@link ScheduledJobInfo}.
     */
    public static class ScheduledJobInfoBuilder extends MasonObjectBuilder<ScheduledJobInfoBuilder, ScheduledJobInfo> {

        @Nullable
        UUID m_id;

        @Nullable
        String m_user;

        @Nullable
        Integer m_numFailures;

        @Nullable
        String m_workflowPath;

        /**
         * The built instance takes over this exact map, so reset must assign a new map rather than
         * clear this one.
         */
        Map<String, @Nullable JsonValue> m_inputParameters = new HashMap<>(); // NOSONAR

        boolean m_reset;

        boolean m_discardAfterSuccessfulExec;

        boolean m_discardAfterFailedExec;

        @Nullable
        String m_targetName;

        @Nullable
        JobSchedule m_schedule;

        @Nullable
        Notifications m_notifications;

        @Nullable
        Collection<Action> m_actions;

        /**
         * Starts as an empty object so a built instance never holds a null configuration.
         */
        JsonObject m_configuration = Json.createObjectBuilder().build();

        @Nullable
        ZonedDateTime m_lastRun;

        @Nullable
        UUID m_lastJob;

        int m_retries;

        /**
         * The ID of the workflow that should be executed.
         */
        @Nullable
        String m_workflowId;

        /**
         * The ID of the execution context that should be used during job execution.
         */
        @Nullable
        UUID m_executionContext;

        /**
         * Sets {@link ScheduledJobInfo#getId()}.
         *
         * @param id the ID
         * @return a self reference
         */
        public ScheduledJobInfoBuilder id(final UUID id) {
            m_id = id;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getUser()}.
         *
         * @param user the user
         * @return a self reference
         */
        public ScheduledJobInfoBuilder user(final String user) {
            m_user = user;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getNumFailures()}.
         *
         * @param numFailures the number of failures
         * @return a self reference
         */
        public ScheduledJobInfoBuilder numFailures(final Integer numFailures) {
            m_numFailures = numFailures;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getWorkflowPath()}.
         *
         * @param workflowPath the workflow path
         * @return a self reference
         */
        public ScheduledJobInfoBuilder workflowPath(final String workflowPath) {
            m_workflowPath = workflowPath;
            return this;
        }

        /**
         * Adds a single input parameter to {@link ScheduledJobInfo#getInputParameters()}.
         *
         * @param key the parameter name
         * @param value the parameter value
         * @return a self reference
         */
        public ScheduledJobInfoBuilder addInputParameter(final String key, final JsonValue value) {
            // A null value is allowed and stored under the key; an existing key is overwritten.
            m_inputParameters.put(key, value);
            return this;
        }

        /**
         * Adds input parameters to {@link ScheduledJobInfo#getInputParameters()}.
         *
         * @param inputParameters to add to existing input parameters
         * @return a self reference
         */
        public ScheduledJobInfoBuilder addInputParameters(final Map<String, JsonValue> inputParameters) {
            m_inputParameters.putAll(inputParameters);
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getInputParameters()}.
         *
         * @param inputParameters to set (replace existing input parameters)
         * @return a self reference
         */
        @JsonIgnore
        public ScheduledJobInfoBuilder setInputParameters(final Map<String, JsonValue> inputParameters) {
            // Clears first so the result holds exactly the given entries, not a merge with earlier
            // ones.
            m_inputParameters.clear();
            m_inputParameters.putAll(inputParameters);
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#isReset()}.
         *
         * @param reset indicates whether the workflow should be reset
         * @return a self reference
         */
        public ScheduledJobInfoBuilder reset(final boolean reset) {
            m_reset = reset;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#isDiscardAfterSuccessfulExec()}.
         *
         * @param discard indicates whether the workflow should be discarded after successful execution
         * @return a self reference
         *
         */
        public ScheduledJobInfoBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#isDiscardAfterFailedExec()}.
         *
         * @param discard indicates whether the workflow should be discarded after unsuccessful execution
         * @return a self reference
         */
        public ScheduledJobInfoBuilder discardAfterFailedExec(final boolean discard) {
            m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getTargetName()}.
         *
         * @param targetName the global workflow name
         * @return a self reference
         */
        public ScheduledJobInfoBuilder targetName(final String targetName) {
            m_targetName = targetName;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getSchedule()}.
         *
         * @param schedule the job schedule
         * @return a self reference
         */
        public ScheduledJobInfoBuilder schedule(final JobSchedule schedule) {
            m_schedule = schedule;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getNotifications()}.
         *
         * @param notifications job status notification settings
         * @return a self reference
         */
        public ScheduledJobInfoBuilder notifications(final Notifications notifications) {
            m_notifications = notifications;
            return this;
        }

        /**
         * Adds to {@link ScheduledJobInfo#getActions()}.
         *
         * @param action to add
         * @return a self reference
         */
        public ScheduledJobInfoBuilder addAction(final Action action) {
            // The list is created on first use, so actions stay null until one is added; null and
            // empty lead to different notifications.
            Collection<Action> actions = m_actions;
            if (actions == null) {
                actions = new ArrayList<>();
                m_actions = actions;
            }
            actions.add(action);
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getActions()}.
         *
         * @param actions the actions
         * @return a self reference
         */
        public ScheduledJobInfoBuilder setActions(final @Nullable Collection<Action> actions) {
            if (actions == null) {
                m_actions = null;
            } else {
                // Copies the collection so later changes by the caller do not reach the builder.
                m_actions = new ArrayList<>(actions);
            }
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getConfiguration()}.
         *
         * @param configuration the configuration
         * @return a self reference
         */
        public ScheduledJobInfoBuilder configuration(final @Nullable JsonObject configuration) {
            // Null becomes an empty object, keeping the configuration non-null.
            m_configuration = (configuration == null) ? Json.createObjectBuilder().build() : configuration;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getLastRun()}.
         *
         * @param lastRun the time of the last job execution
         * @return a self reference
         */
        public ScheduledJobInfoBuilder lastRun(final ZonedDateTime lastRun) {
            m_lastRun = lastRun;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getLastJob()}.
         *
         * @param jobdId the ID of the last job
         * @return a self reference
         */
        public ScheduledJobInfoBuilder lastJob(final UUID jobdId) {
            m_lastJob = jobdId;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getExecutionRetries}.
         *
         * @param retries the number of retries after unsuccessful execution
         * @return a self reference
         */
        public ScheduledJobInfoBuilder retries(final int retries) {
            m_retries = retries;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getWorkflowId()}.
         *
         * @param id the workflow ID
         * @return a self reference
         */
        public ScheduledJobInfoBuilder workflowId(final String id) {
            m_workflowId = id;
            return this;
        }

        /**
         * Sets {@link ScheduledJobInfo#getExecutionContext()}.
         *
         * @param id the execution context ID
         * @return a self reference
         */
        public ScheduledJobInfoBuilder executionContext(final UUID id) {
            m_executionContext = id;
            return this;
        }

        @Override
        public ScheduledJobInfo build() {
            // The constructor resets this builder, so each build starts the next one from
            // defaults.
            return new ScheduledJobInfo(this);
        }

        /**
         * Runs after every build, so the builder can be reused without leaking state into the next
         * instance.
         */
        @Override
        protected void reset() {
            super.reset();

            m_id = null;
            m_user = null;
            // Like a fresh builder, a reset one has no failure count.
            m_numFailures = null;
            m_workflowPath = null;
            // Assigns a new map because the old one now belongs to the instance just built.
            m_inputParameters = new HashMap<>();
            m_reset = false;
            m_discardAfterSuccessfulExec = false;
            m_discardAfterFailedExec = false;
            m_targetName = null;
            m_schedule = null;
            m_notifications = null;
            m_actions = null;
            m_configuration = Json.createObjectBuilder().build();
            m_lastRun = null;
            m_lastJob = null;
            m_retries = 0;
            m_workflowId = null;
            m_executionContext = null;
        }
    }

    /**
     * Constructor for deserialization.
     */
    @JsonCreator
    protected ScheduledJobInfo(
        @JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final @Nullable Map<String, Control> controls,
        @JsonProperty("id") final @Nullable UUID id,
        @JsonProperty("numFailures") final @Nullable Integer numFailures,
        @JsonProperty("workflowPath") final @Nullable String workflowPath,
        @JsonProperty("inputParameters") final @Nullable Map<String, @Nullable JsonValue> inputParameters,
        @JsonProperty("reset") final boolean reset,
        @JsonProperty("discard") final boolean discard,
        @JsonProperty("discardAfterSuccessfulExec") final @Nullable Boolean discardAfterSuccessfulExec,
        @JsonProperty("discardAfterFailedExec") final @Nullable Boolean discardAfterFailedExec,
        @JsonProperty("targetName") final @Nullable String targetName,
        @JsonProperty("schedule") final @Nullable JobSchedule schedule,
        @JsonProperty("notifications") final @Nullable Notifications notifications,
        @JsonProperty("actions") final @Nullable Collection<Action> actions,
        @JsonProperty("configuration") final @Nullable JsonValue configuration,
        @JsonProperty("configurationWithPasswords") final @Nullable JsonValue configurationWithPasswords,
        @JsonProperty("lastRun") final @Nullable ZonedDateTime lastRun,
        @JsonProperty("lastJob") final @Nullable UUID lastJob,
        @JsonProperty("executionRetries") final int retries,
        @JsonProperty("workflowId") final @Nullable String workflowId,
        @JsonProperty("executionContext") final @Nullable UUID executionContext) {

        // Fields that may be absent from the JSON get defaults here, so the non-null getters stay
        // non-null.
        super(namespaces, controls);

        m_id = id;
        m_numFailures = numFailures;
        m_workflowPath = workflowPath;
        // The empty default is immutable, unlike the map a builder hands over.
        m_inputParameters = (inputParameters != null) ? inputParameters : Collections.emptyMap();
        m_reset = reset;
        m_targetName = Objects.requireNonNullElse(targetName, "Scheduled job");
        m_schedule = schedule;
        m_notifications = Objects.requireNonNullElseGet(notifications, Notifications::new);
        m_actions = actions;
        // The legacy "discard" flag fills only a specific flag that is missing; with discard true
        // and discardAfterFailedExec false, success is true and failure is false.
        m_discardAfterFailedExec = (discardAfterFailedExec == null) ? discard : discardAfterFailedExec;
        m_discardAfterSuccessfulExec = (discardAfterSuccessfulExec == null) ? discard : discardAfterSuccessfulExec;

        // configurationWithPasswords wins over configuration. A JSON null may arrive as
        // JsonValue.NULL rather than Java null, so both are checked. A non-object value fails the
        // cast with a ClassCastException.
        if (configurationWithPasswords != null && configurationWithPasswords != JsonValue.NULL) {
            m_configuration = (JsonObject)configurationWithPasswords;
        } else if (configuration != null && configuration != JsonValue.NULL) {
            m_configuration = (JsonObject)configuration;
        } else {
            m_configuration = Json.createObjectBuilder().build();
        }
        // Must come after notifications are set: any non-null actions collection replaces them
        // completely.
        changeNotifications(actions);

        m_lastRun = lastRun;
        m_lastJob = lastJob;
        m_executionRetries = retries;

        m_workflowId = Optional.ofNullable(workflowId);
        m_executionContext = Optional.ofNullable(executionContext);
    }

    // Unlike deserialization, a schedule is required here and its absence throws a
    // NullPointerException.
    ScheduledJobInfo(final ScheduledJobInfoBuilder builder) {
        super(builder);

        m_id = builder.m_id;
        m_user = builder.m_user;
        m_numFailures = builder.m_numFailures;
        m_workflowPath = builder.m_workflowPath;
        // Not copied; the builder gives up this map in its reset below.
        m_inputParameters = builder.m_inputParameters;
        m_reset = builder.m_reset;
        m_targetName = (builder.m_targetName != null) ? builder.m_targetName : "Scheduled job";
        m_schedule = Objects.requireNonNull(builder.m_schedule, "Schedule must not be null");
        m_notifications = (builder.m_notifications != null) ? builder.m_notifications : new Notifications();
        m_actions = builder.m_actions;
        m_configuration = builder.m_configuration;
        m_discardAfterFailedExec = builder.m_discardAfterFailedExec;
        m_discardAfterSuccessfulExec = builder.m_discardAfterSuccessfulExec;
        // Same rule as in the other constructor: non-null actions override the notifications set
        // just above.
        changeNotifications(m_actions);

        m_lastRun = builder.m_lastRun;
        m_lastJob = builder.m_lastJob;
        m_executionRetries = builder.m_retries;

        m_workflowId = Optional.ofNullable(builder.m_workflowId);
        m_executionContext = Optional.ofNullable(builder.m_executionContext);

        // Must stay last, since every field above is read from the builder first.
        builder.reset();
    }

    /**
     * Replaces the notifications with recipients and report formats collected from the mail actions, if any actions
     * are given.
     */
    private void changeNotifications(final @Nullable Collection<Action> actions) {
        // Without actions the given notifications stay as they are; an empty collection yields
        // notifications with no recipients and no formats.
        if (actions == null) {
            return;
        }
        this.m_notifications = new Notifications();

        // Sets collapse recipients and formats that appear in more than one mail action; their
        // order is not kept.
        final Set<InternetAddress> recipients = new HashSet<>();
        final Set<ReportingConstants.RptOutputFormat> formats = new HashSet<>();
        for (final Action action : actions) {
            // Only mail actions contribute; all other action types are ignored.
            if (action instanceof SendMailAction) {
                recipients.addAll(((SendMailAction)action).getRecipients());
                formats.addAll(((SendMailAction)action).getReportFormats());
            }
        }
        this.m_notifications.setRecipients(recipients);
        this.m_notifications.setReportFormats(formats);
    }

    /**
     * Returns the ID of this job.
     *
     * @return the ID
     */
    @JsonProperty("id")
    public @Nullable UUID getId() {
        return m_id;
    }

    /**
     * Sets the user name. It is set during deserialization through this private setter.
     *
     * @param user The user name
     */
    @JsonProperty("user")
    private void setUser(final String user) {
        // The user is not a creator parameter, so Jackson sets it through this annotated private
        // setter.
        m_user = user;
    }

    /**
     * Returns the user name.
     *
     * @return the user name
     */
    @JsonProperty("user")
    public @Nullable String getUser() {
        return m_user;
    }

    /**
     * Returns the number of execution failures.
     *
     * @return the number
     */
    @JsonProperty("numFailures")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public @Nullable Integer getNumFailures() {
        return m_numFailures;
    }

    /**
     * Returns the full path to the workflow that should be executed.
     *
     * @return the path
     */
    @JsonProperty("workflowPath")
    public @Nullable String getWorkflowPath() {
        return m_workflowPath;
    }

    /**
     * Returns the input parameters.
     *
     * @return the input parameters
     */
    @JsonProperty("inputParameters")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Map<String, @Nullable JsonValue> getInputParameters() {
        return m_inputParameters;
    }

    /**
     * Returns a flag that indicates whether the workflow should be reset before execution
     *
     * @return a flag
     */
    @JsonProperty("reset")
    public boolean isReset() {
        return m_reset;
    }

    /**
     * Returns a flag that indicates whether the workflow should be discarded after execution
     *
     * @return a flag
     * @deprecated the combined discard flag was replaced by more specific ones for successful and failed executions
     */
    @JsonProperty("discard")
    @Deprecated
    @JsonView(Views.Pre412View.class)
    public boolean isDiscard() {
        // Legacy view only: true if either specific flag is set, so success true and failure false
        // gives true.
        return m_discardAfterSuccessfulExec || m_discardAfterFailedExec;
    }

    /**
     * Returns a flag that indicates whether the workflow should be discarded after successful execution
     *
     * @return a flag
     */
    @JsonProperty("discardAfterSuccessfulExec")
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    /**
     * Returns a flag that indicates whether the workflow should be discarded after unsuccessful execution
     *
     * @return a flag
     */
    @JsonProperty("discardAfterFailedExec")
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /**
     * Returns the target name.
     *
     * @return the target name
     */
    @JsonProperty("targetName")
    public String getTargetName() {
        return m_targetName;
    }

    /**
     * Returns the job's execution schedule.
     *
     * @return the schedule
     */
    @JsonProperty("schedule")
    public @Nullable JobSchedule getSchedule() {
        return m_schedule;
    }

    /**
     * Returns the notifications settings.
     *
     * @return the settings
     */
    @JsonProperty("notifications")
    public Notifications getNotifications() {
        return m_notifications;
    }

    /**
     * Returns the job's actions that are triggered after execution.
     *
     * @return the actions
     */
    @JsonProperty("actions")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @ArraySchema(
        arraySchema = @Schema(
            description = "The job's actions that are triggered after execution."))
    public Optional<Collection<Action>> getActions() {
        // Read-only view, not a copy. A deserialized instance still shares the collection it was
        // given. An empty Optional is left out of the JSON.
        return m_actions == null
                ? Optional.empty()
                : Optional.of(Collections.unmodifiableCollection(m_actions));
    }

    /**
     * Returns the job's execution configuration.
     *
     * @return the configuration
     */
    @JsonProperty("configurationWithPasswords")
    @JsonView(ArtifactsView.class)
    public JsonObject getConfiguration() {
        // The real configuration goes out as "configurationWithPasswords", and only in the
        // artifacts view; other views see just the replaced form.
        return m_configuration;
    }

    /**
     * Returns the job's execution configuration with passwords replaced.
     *
     * @return the configuration with passwords replaced
     */
    @JsonProperty("configuration")
    public JsonObject getConfigurationWithoutPasswords() {
        // Computed anew on every call from the stored configuration.
        return replacePasswords(m_configuration);
    }

    /**
     * Returns the time of the last job execution.
     *
     * @return the time of last execution
     */
    @JsonProperty("lastRun")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ZonedDateTime> getLastRun() {
        // An absent time is left out of the JSON because of NON_EMPTY.
        return Optional.ofNullable(m_lastRun);
    }

    /**
     * Returns the ID of the last job execution.
     *
     * @return the ID of the last execution
     */
    @JsonProperty("lastJob")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<UUID> getLastJob() {
        return Optional.ofNullable(m_lastJob);
    }

    /**
     * Returns the number of execution retries.
     *
     * @return the number of retries
     */
    @JsonProperty("executionRetries")
    public int getExecutionRetries() {
        return m_executionRetries;
    }

    /**
     * Returns the ID of the workflow that should be executed.
     *
     * @return the workflow ID
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonProperty("workflowId")
    public Optional<String> getWorkflowId() {
        return m_workflowId;
    }

    /**
     * Returns the ID of the execution context that should be used during job execution.
     *
     * @return the execution context ID
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonProperty("executionContext")
    public Optional<UUID> getExecutionContext() {
        return m_executionContext;
    }

    /**
     * @return builder for {@link ScheduledJobInfo}
     */
    public static ScheduledJobInfoBuilder builder() {
        // Each call returns a new builder with a fresh input map and an empty configuration.
        return new ScheduledJobInfoBuilder();
    }

}
