package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonView;
import com.talbetia.enterprise.server.mason.jackson.Views;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * POJO for the post exec action that can call a workflow.
 *
 * @noreference This class is not intended to be referenced by clients.
 *
 * @noimplement This class is not intended to be implemented by clients.
 */
@JsonPropertyOrder({
    "type",
    "customName",
    "location",
    "onSuccess",
    "onFailure",
    "reset",
    "discard",
    "jobName",
    "actions"})
@JsonTypeName("CallWorkflow")
@Schema(title = "CallWorkflow",
        description = "Action for calling a workflow.",
        requiredProperties = { "location" })
public class CallWorkflowAction extends Action {

    // Never null. An absent "jobName" is stored as "", not trimmed.
    private final String m_customJobName;

    private final boolean m_onSuccess;

    private final boolean m_onFailure;

    // Both discard flags are resolved in the constructor from the new fields, falling back to the
    // deprecated "discard" value.
    private final boolean m_discardAfterSuccessfulExec;

    private final boolean m_discardAfterFailedExec;

    private final boolean m_reset;

    private final String m_location;

    // A private copy that is never modified after construction. getActions() only hands out a
    // read-only view of it.
    private final Collection<Action> m_actions;

    // Never null. An absent or JSON-null "workflowConfiguration" becomes an empty object.
    private final JsonObject m_configuration;

    private final String m_workflowUri;

    /**
     * Constructs the {@link CallWorkflowAction}.
     *
     * @param customName the action's custom name, if <code>null</code> it will be converted to an empty string
     * @param customJobName the name of the created job, if <code>null</code> it will be converted to an empty string
     * @param location the location of the workflow to be executed
     * @param onSuccess whether or not the execution of this action should be invoked if the execution of the job is
     *            successful.
     * @param onFailure whether or not the execution of this action should be invoked if the execution of the job is
     *            unsuccessful.
     * @param discard deprecated flag used for both discard fields when they are not given, <code>true</code> if
     *            <code>null</code>
     * @param discardAfterSuccessfulExec whether or not the executed job should be discarded after a successful execution
     * @param discardAfterFailedExec whether or not the executed job should be discarded after a failed execution
     * @param reset <code>true</code> if the workflow shall be reset before execution
     * @param actions the actions that shall be performed after execution of the new job.
     * @param configuration the configuration to be applied to the new job
     * @param workflowUri the URI of the workflow to be called
     */
    @SuppressWarnings("deprecation")
    private CallWorkflowAction(@JsonProperty("customName") final String customName,
        @JsonProperty("jobName") final String customJobName,
        @JsonProperty("location") final String location,
        @JsonProperty("onSuccess") final boolean onSuccess,
        @JsonProperty("onFailure") final boolean onFailure,
        @JsonProperty("discard") final Boolean discard,
        @JsonProperty("discardAfterSuccessfulExec") final Boolean discardAfterSuccessfulExec,
        @JsonProperty("discardAfterFailedExec") final Boolean discardAfterFailedExec,
        @JsonProperty("reset") final boolean reset,
        @JsonProperty("actions") final Collection<Action> actions,
        @JsonProperty("workflowConfiguration") final JsonValue configuration,
        @JsonProperty("workflowUri") final String workflowUri) {
        // The Boolean discard parameters are boxed so that an absent field (null) can be told
        // apart from an explicit false. The other booleans default to false when absent.
        super(customName);

        m_customJobName = customJobName == null ? "" : customJobName;
        m_location = location;
        m_onFailure = onFailure;
        m_onSuccess = onSuccess;
        m_reset = reset;
        // This copy matters because the builder clears its own list in reset() right after this
        // constructor returns. Without the copy, a built action would lose its actions.
        m_actions = actions == null ? new ArrayList<>() : new ArrayList<>(actions);
        // A JSON null arrives as JsonValue.NULL rather than Java null, so both cases are checked.
        // Any non-object value, such as an array, fails this cast with a ClassCastException.
        m_configuration = (configuration != null && configuration != JsonValue.NULL)
            ? (JsonObject)configuration : Json.createObjectBuilder().build();
        m_workflowUri = workflowUri;

        // we still support the deprecated "discard" field
        final boolean discardAfterExec = discard == null ? true : discard;

        /* If the deprecated "discard" field is set but the new field is not set, we apply the value from the old field
         * to the newer ones in order to support old configuration. */
        m_discardAfterFailedExec = discardAfterFailedExec == null ? discardAfterExec : discardAfterFailedExec;
        // Examples: with nothing given, both flags are true. With discard=false only, both are
        // false. With discard=false and discardAfterFailedExec=true, failed is true and successful
        // is false.
        m_discardAfterSuccessfulExec = discardAfterSuccessfulExec == null ? discardAfterExec : discardAfterSuccessfulExec;
    }

    /**
     * Constructs the {@link CallWorkflowAction} from the action builder.
     *
     * @param builder builder instance
     */
    private CallWorkflowAction(final WorkflowActionBuilder builder) {
        // The false passed for "discard" never takes effect, because the builder's two discard
        // fields are primitives and so are never null.
        this(builder.m_customActionName,
            builder.m_customJobName,
            builder.m_location,
            builder.m_onSuccess,
            builder.m_onFailure,
            false,
            builder.m_discardAfterSuccessfulExec,
            builder.m_discardAfterFailedExec,
            builder.m_reset,
            builder.m_actions,
            builder.m_configuration,
            builder.m_workflowUri);
        // Runs after this(...) has copied every field, so clearing the builder cannot change the
        // new instance.
        builder.reset();
    }

    /**
     * @return the location of the workflow to be called.
     */
    @JsonProperty("location")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Schema(description = "The location of the workflow.", example = "/my_callback_workflow")
    public String getLocation() {
        return m_location;
    }

    /**
     * @return the uri of the workflow to be called.
     */
    @JsonProperty("workflowUri")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getWorkflowUri() {
        return m_workflowUri;
    }

    /**
     * @return the configuration of the workflow to be called.
     */
    @JsonProperty("workflowConfiguration")
    @Schema(description = "The configuration that shall be applied to the workflow that will be called.")
    public JsonObject getConfiguration() {
        return m_configuration;
    }

    /**
     * @return Whether or not the execution of this action should be invoked if the execution of the job is successful.
     */
    @JsonProperty("onSuccess")
    @Schema(description = "If the workflow should be called after a successful execution.", example = "true")
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /**
     * @return whether or not the execution of this action should be invoked if the execution of the job is unsuccessful.
     */
    @JsonProperty("onFailure")
    @Schema(description = "If the workflow should be called after an unsuccessful execution.", example = "true")
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /**
     * @return <code>true</code> if the job should be discarded after execution.
     * @deprecated use {@link #isDiscardAfterSuccessfulExec()} or {@link #isDiscardAfterFailedExec()} instead
     */
    @Deprecated
    @JsonProperty("discard")
    @Schema(description = "If the resulting job should be discarded after a successful or a failed execution."
        + "Note that this field is deprecated and is overwritten by 'discardAfterSuccessfulExec' and 'discardAfterFailedExec'",
        defaultValue = "true", example = "false")
    @JsonView(Views.Pre412View.class)
    public boolean isDiscard() {
        // since there are now two fields ("discardAfterSuccessfulExec" and "discardAfterFailedExec") that could be set,
        // "discard" is only false if both fields are false
        if (!m_discardAfterFailedExec && !m_discardAfterSuccessfulExec) {
            return false;
        }
        // Example: discardAfterSuccessfulExec=false with discardAfterFailedExec=true still reports
        // true. This single value therefore cannot carry the two-flag distinction.
        return true;
    }

    // The documented default of true matches the constructor's fallback when neither this field
    // nor "discard" is sent.
    @Schema(description = "If the resulting job should be discarded after a successful execution.",
        defaultValue = "true", example = "false")
    @JsonProperty("discardAfterSuccessfulExec")
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    @Schema(description = "If the resulting job should be discarded after a failed execution.",
        defaultValue = "true", example = "false")
    @JsonProperty("discardAfterFailedExec")
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /**
     * @return the custom name of the create job, if <code>null</code> it will be converted to an empty string
     */
    @JsonProperty("jobName")
    @Schema(description = "The custom job name.", example = "my callback job")
    public String getCustomJobName() {
        return m_customJobName;
    }

    /**
     * @return whether or not the workflow should be reset before an execution will happen.
     */
    @JsonProperty("reset")
    @Schema(description = "If the workflow should be reset before execution.", example = "false")
    public boolean isReset() {
        return m_reset;
    }

    /**
     * @return the actions that shall be performed after execution of the new job.
     */
    @JsonProperty("actions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @ArraySchema(arraySchema = @Schema(description = "The actions passed to the created job."))
    public Collection<Action> getActions() {
        return Collections.unmodifiableCollection(m_actions);
    }

    /**
     * Builder for convenient construction of instances of {@link CallWorkflowAction}.
     */
    public static class WorkflowActionBuilder {
        private String m_customJobName;

        private boolean m_onSuccess;

        private boolean m_onFailure;

        /**
         * Unlike the JSON path, where an absent discard flag means true, the builder's discard
         * flags start as false.
         */
        private boolean m_discardAfterSuccessfulExec;

        private boolean m_discardAfterFailedExec;

        private boolean m_reset;

        private String m_location;

        /**
         * Final and reused. setActions() and reset() clear and refill it rather than replacing it.
         */
        private final Collection<Action> m_actions = new ArrayList<>();

        private String m_customActionName;

        /**
         * Defaults to an empty object, the same value the constructor uses for a missing
         * configuration.
         */
        private JsonObject m_configuration = Json.createObjectBuilder().build();

        private String m_workflowUri;

        /** Private ctor. */
        private WorkflowActionBuilder() {
            // Builder for Action
        }

        /**
         * @param location the location of the workflow to be executed
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder location(final String location) {
            m_location = location;
            return this;
        }

        /**
         * @param onSuccess the execution of this action should be invoked if the execution of the job is successful
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder onSuccess(final boolean onSuccess) {
            m_onSuccess = onSuccess;
            return this;
        }

        /**
         * @param onFailure the execution of this action should be invoked if the execution of the job is unsuccessful
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder onFailure(final boolean onFailure) {
            m_onFailure = onFailure;
            return this;
        }

        /**
         * @param discard whether or not the triggered job should be discarded after a successful execution
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * @param discard whether or not the triggered job should be discarded after a failed execution
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder discardAfterFailedExec(final boolean discard) {
            m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * @param actions the actions that shall be performed after execution of the new job.
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder setActions(final Collection<Action> actions) {
            // A null argument makes addAll throw only after the list has already been cleared.
            m_actions.clear();
            m_actions.addAll(actions);
            return this;
        }

        /**
         * @param action the action that shall be performed after execution of the new job.
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder addAction(final Action action) {
            m_actions.add(action);
            return this;
        }

        /**
         * @param name the custom name of the action
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder customActionName(final String name) {
            m_customActionName = name;
            return this;
        }

        /**
         * @param name the custom name of the create job
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder customJobName(final String name) {
            m_customJobName = name;
            return this;
        }

        /**
         * @param reset whether or not the workflow should be reset before execution
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder reset(final boolean reset) {
            m_reset = reset;
            return this;
        }

        /**
         * @param configuration the configuration to be applied to the new job
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder configuration(final JsonObject configuration) {
            // A null configuration is accepted here and turns into an empty object when built.
            m_configuration = configuration;
            return this;
        }

        /**
         * @param workflowUri the URI of the workflow to be called
         * @return this builder
         */
        public @NonNull WorkflowActionBuilder workflowUri(final String workflowUri) {
            m_workflowUri = workflowUri;
            return this;
        }

        /**
         * Resets all relevant builder fields for the next action creation.
         */
        public void reset() {
            // Restores the same defaults a fresh builder starts with. build() calls this, so each
            // build consumes the settings made before it.
            m_customActionName = null;
            m_location = null;
            m_customJobName = null;
            m_onFailure = false;
            m_onSuccess = false;
            m_discardAfterFailedExec = false;
            m_discardAfterSuccessfulExec = false;
            m_reset = false;
            m_actions.clear();
            m_configuration = Json.createObjectBuilder().build();
            m_workflowUri = null;
        }

        /**
         * @return the actual {@link CallWorkflowAction} build from the builder
         */
        public @NonNull CallWorkflowAction build() {
            // Because construction resets this builder, a second build() without new settings
            // yields an action with default values.
            return new CallWorkflowAction(this);
        }
    }

    /**
     * Creates a new builder for {@link CallWorkflowAction}.
     *
     * @return new builder instance
     */
    public static @NonNull WorkflowActionBuilder builder() {
        return new WorkflowActionBuilder();
    }

    @Override
    public int hashCode() {
        // Folds in the custom-name hash from Action together with every field that equals
        // compares.
        return Objects.hash(super.hashCode(),
            m_configuration,
            m_discardAfterFailedExec,
            m_onFailure, m_onSuccess,
            m_reset, m_location,
            m_customJobName,
            CollectionUtils.getCardinalityMap(m_actions),
            m_discardAfterSuccessfulExec,
            m_workflowUri);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // Exact class comparison, so an instance of a subclass never equals a plain
        // CallWorkflowAction.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final CallWorkflowAction other = (CallWorkflowAction)obj;
        // Actions are compared with isEqualCollection: element counts must match, but position
        // does not, so [A, B] equals [B, A] and not [A, A, B].
        if (super.equals(obj) && Objects.equals(m_configuration, other.m_configuration)
            && (m_discardAfterFailedExec == other.m_discardAfterFailedExec)
            && (m_discardAfterSuccessfulExec == other.m_discardAfterSuccessfulExec)
            && (m_onFailure == other.m_onFailure) && (m_onSuccess == other.m_onSuccess)
            && (m_reset == other.m_reset) && Objects.equals(m_location, other.m_location)
            && Objects.equals(m_customJobName, other.m_customJobName)
            && CollectionUtils.isEqualCollection(m_actions, other.m_actions)
            && Objects.equals(m_workflowUri, other.m_workflowUri)) {
            return true;
        }
        return false;
    }
}
