package com.talbetia.enterprise.server.rest.api.v4.jobs.ent.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * POJO for the action that discard the job after execution.
 *
 * @noreference This class is not intended to be referenced by clients.
 *
 * @noimplement This class is not intended to be implemented by clients.
 */
@JsonPropertyOrder({
    "type",
    "customName",
    "onSuccess",
    "onFailure"})
@JsonTypeName("DiscardAfterExecution")
@Schema(title = "DiscardAfterExecution",
    description = "Action for discarding the job after execution")
public final class DiscardAfterExecutionAction extends Action {

    // Here the two flags mean whether the job is discarded, not whether another action runs.
    private final boolean m_onSuccess;

    private final boolean m_onFailure;

    /**
     * @param onSuccess whether or not the job should be discarded after a successful execution.
     * @param onFailure whether or not the job should be discarded after an unsuccessful execution.
     * @param customName the custom name
     */
    @JsonCreator
    private DiscardAfterExecutionAction(@JsonProperty("onSuccess") final boolean onSuccess,
        @JsonProperty("onFailure") final boolean onFailure, @JsonProperty("customName") final String customName) {
        // Used by Jackson. An absent onSuccess or onFailure arrives as false, and a null
        // customName becomes "" in Action.
        super(customName);

        m_onSuccess = onSuccess;
        m_onFailure = onFailure;
    }

    /**
     * Constructs the {@link DiscardAfterExecutionAction} from the action builder.
     *
     * @param builder builder instance
     */
    private DiscardAfterExecutionAction(final DiscardAfterExecutionActionBuilder builder) {
        // A builder without a custom name passes null, which Action stores as "".
        super(builder.m_customName);
        m_onFailure = builder.m_onFailure;
        m_onSuccess = builder.m_onSuccess;
        // Runs after all values have been copied, so the builder can be reused for the next action
        // without affecting this one.
        builder.reset();
    }

    /**
     * @return whether or not the job should be discarded after a successful execution.
     */
    @JsonProperty("onSuccess")
    @Schema(description = "If the job should be discarded after a successful execution.", example = "true")
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /**
     * @return <code>true</code> if the job should be discarded after an unsuccessful execution.
     */
    @JsonProperty("onFailure")
    @Schema(description = "If the job should be discarded after an unsuccessful execution.", example = "false")
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /**
     * Creates a new builder for {@link DiscardAfterExecutionAction}.
     *
     * @return new builder instance
     */
    public static DiscardAfterExecutionActionBuilder builder() {
        return new DiscardAfterExecutionActionBuilder();
    }

    /**
     * Creates a new builder for {@link DiscardAfterExecutionAction}.
     *
     * @param template the instance that shall be copied
     * @return new builder instance
     */
    public static DiscardAfterExecutionActionBuilder builder(final DiscardAfterExecutionAction template) {
        return new DiscardAfterExecutionActionBuilder(template);
    }

    /**
     * Builder for convenient construction of instances of {@link DiscardAfterExecutionAction}.
     */
    public static final class DiscardAfterExecutionActionBuilder {
        private boolean m_onSuccess;

        private boolean m_onFailure;

        private String m_customName;

        /** Private ctor. */
        private DiscardAfterExecutionActionBuilder() {
        }

        /** Private copy ctor. */
        private DiscardAfterExecutionActionBuilder(final DiscardAfterExecutionAction template) {
            m_onSuccess = template.isOnSuccess();
            m_onFailure = template.isOnFailure();
            // getCustomName() is already trimmed and non-null, so building from this copy
            // reproduces the template's name exactly.
            m_customName = template.getCustomName();
        }

        /**
         * @param onSuccess whether or not the job should be discarded after a successful execution.
         * @return this builder
         */
        public DiscardAfterExecutionActionBuilder onSuccess(final boolean onSuccess) {
            m_onSuccess = onSuccess;
            return this;
        }

        /**
         * @param onFailure <code>true</code> if the job should be discarded after an unsuccessful execution.
         * @return this builder
         */
        public DiscardAfterExecutionActionBuilder onFailure(final boolean onFailure) {
            m_onFailure = onFailure;
            return this;
        }

        /**
         * @param customName the custom name of the action
         * @return this builder
         */
        public DiscardAfterExecutionActionBuilder customName(final String customName) {
            m_customName = customName;
            return this;
        }

        /**
         * Resets all relevant builder fields for the next action creation.
         */
        public void reset() {
            // Same values as a freshly created builder. build() calls this, so settings do not
            // carry over to the next build.
            m_onSuccess = false;
            m_onFailure = false;
            m_customName = null;
        }

        /**
         * @return the actual {@link DiscardAfterExecutionAction} build from the builder
         */
        public DiscardAfterExecutionAction build() {
            return new DiscardAfterExecutionAction(this);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, including the custom name through super.hashCode().
        return Objects.hash(super.hashCode(), m_onSuccess, m_onFailure);
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // Exact class check. super.equals alone would accept any Action with the same custom name.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        final DiscardAfterExecutionAction other = (DiscardAfterExecutionAction)obj;
        if (super.equals(obj) && (m_onSuccess == other.m_onSuccess) && (m_onFailure == other.m_onFailure)) {
            return true;
        }
        return false;
    }
}
