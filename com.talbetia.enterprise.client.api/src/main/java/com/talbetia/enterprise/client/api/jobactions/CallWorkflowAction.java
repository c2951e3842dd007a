package com.talbetia.enterprise.client.api.jobactions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.crypto.Encrypter;

/**
 * Encapsulates the configuration of an action to 'call' a workflow, that is to create the job for the workflow and
 * configure (but not execute) it. Immutable.
 *
 */
@JsonTypeName("CallWorkflow")
public class CallWorkflowAction extends Action {

    private static final Logger LOGGER = Logger.getLogger(CallWorkflowAction.class.getName());

    /**
     * Created once when the class loads, from a system property. A GeneralSecurityException aborts
     * class initialisation with ExceptionInInitializerError, so no instance can be created
     * afterwards.
     */
    private static Encrypter ENCRYPTER;
    static {
        try {
            ENCRYPTER = new Encrypter(System.getProperty("com.talbetia.server.secret-key"));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Could not initialize encrypter: " + e.getMessage(), e);
        }
    }

    private String m_customJobName;
    private boolean m_onSuccess;
    private boolean m_onFailure;
    private boolean m_discardAfterSuccessfulExec;
    private boolean m_discardAfterFailedExec;
    private boolean m_reset;
    private String m_location;
    private Collection<Action> m_actions = new ArrayList<Action>();
    private final JsonObject m_configuration;
    private final String m_encryptedConfiguration;
    private final WorkflowCredentials m_defaultCredentials;

    /**
     * Jackson creator. The configuration comes either from encryptedWorkflowConfiguration or from
     * workflowConfiguration, and the encrypted form wins when it is non-empty.
     */
    private CallWorkflowAction(@JsonProperty("customName") final String actionName,
        @JsonProperty("jobName") final String jobName, @JsonProperty("location") final String location,
        @JsonProperty("onSuccess") final boolean onSuccess, @JsonProperty("onFailure") final boolean onFailure,
        @JsonProperty("discard") final Boolean discard,
        @JsonProperty("discardAfterSuccessfulExec") final Boolean discardAfterSuccessfulExec,
        @JsonProperty("discardAfterFailedExec") final Boolean discardAfterFailedExec,
        @JsonProperty("reset") final boolean reset, @JsonProperty("actions") final Collection<Action> actions,
        @JsonProperty("workflowConfiguration") final JsonValue configuration,
        @JsonProperty("encryptedWorkflowConfiguration") final String encryptedConfiguration,
        @JsonProperty("defaultCredentials") final WorkflowCredentials defaultCredentials) {
        super(actionName);
        // Location is trimmed and must then be non-empty, so "  " is rejected just like null.
        String tmp = StringUtils.trim(location);
        if (StringUtils.isEmpty(tmp)) {
            throw new IllegalArgumentException("The location must not be empty!");
        }
        // A null job name becomes "", so equals and hashCode can dereference it.
        m_customJobName = (jobName == null ? "" : jobName);
        m_location = tmp;
        m_onFailure = onFailure;
        m_onSuccess = onSuccess;
        // A copy, so later changes to the caller's collection do not reach this instance.
        m_actions = actions == null ? new ArrayList<Action>() : new ArrayList<Action>(actions);
        m_reset = reset;
        m_defaultCredentials = defaultCredentials;

        // A specific flag wins over the legacy "discard" flag. For example discard=true with
        // discardAfterFailedExec=false gives failed=false and successful=true. If a specific flag
        // and discard are both null, unboxing throws NullPointerException.
        m_discardAfterFailedExec = discardAfterFailedExec == null ? discard : discardAfterFailedExec;
        m_discardAfterSuccessfulExec = discardAfterSuccessfulExec == null ? discard : discardAfterSuccessfulExec;

        if (!StringUtils.isEmpty(encryptedConfiguration)) {
            // If decryption or parsing fails, the error is only logged. The action then keeps the
            // received encrypted string but an empty configuration object.
            JsonObject config = Json.createObjectBuilder().build();
            m_encryptedConfiguration = encryptedConfiguration;
            try {
                String conf = ENCRYPTER.decrypt(encryptedConfiguration);
                try (final JsonReader reader = Json.createReader(new StringReader(conf))) {
                    config = reader.readObject();
                }
            } catch (IOException | GeneralSecurityException e) {
                LOGGER.log(Level.SEVERE,
                    "Could not decrypt workflow configuration of action '" + getCustomName()
                        + "' for target '" + location + "'. This may be caused by an invalid"
                        + " encryption key in the knime-server.xml: " + e.getMessage(), e);
            }
            m_configuration = config;
        } else {
            // store the configuration also in encrypted form
            m_configuration = configuration == null || configuration == JsonValue.NULL
                ? Json.createObjectBuilder().build()
                : (JsonObject)configuration;
            // A missing or JSON-null configuration becomes {}, and any non-object value fails the
            // cast. If encryption fails, the encrypted form stays null and the error is only
            // logged.
            String encrypted = null;
            try {
                encrypted = ENCRYPTER.encrypt(m_configuration.toString());
            } catch (GeneralSecurityException e) {
                LOGGER.log(Level.SEVERE,
                    "Error while encrypting workflow configuration of action '" + m_customJobName
                        + "' for target '" + m_location + "': " + e.getMessage(), e);
            }
            m_encryptedConfiguration = encrypted;
        }
    }

    /**
     * The discard flag passed here is never consulted, because both specific flags arrive as
     * non-null booleans. Passing no encrypted string forces the builder's configuration to be
     * encrypted.
     */
    private CallWorkflowAction(final WorkflowActionBuilder builder) {
        this(builder.m_customActionName, builder.m_customJobName, builder.m_location, builder.m_onSuccess,
            builder.m_onFailure, false, builder.m_discardAfterSuccessfulExec, builder.m_discardAfterFailedExec,
            builder.m_reset, builder.m_actions, builder.m_configuration, null, builder.m_defaultCredentials);
        // Clearing the builder is possible because the constructor has already copied the action
        // list.
        builder.reset();
    }

    /**
     * @return The location of the node. This is guaranteed to be a non-empty, trimmed String.
     */
    @JsonProperty("location")
    public String getLocation() {
        return m_location;
    }

    /**
     * @return True if this action shall be executed in case the job execution succeeds, false otherwise.
     */
    @JsonProperty("onSuccess")
    public boolean isOnSuccess() {
        return m_onSuccess;
    }

    /**
     * @return True if this action shall be executed in case the job execution does NOT succeed, false otherwise.
     */
    @JsonProperty("onFailure")
    public boolean isOnFailure() {
        return m_onFailure;
    }

    /**
     * @return True if the this action is discarded <b>after</b> it's executed, false otherwise.
     * @deprecated use {@link #isDiscardAfterFailedExec()} or
     *  {@link #isDiscardAfterSuccessfulExec()} instead
     */
    @Deprecated
    @JsonProperty("discard")
    public boolean isDiscard() {
        // Legacy view: true if the job is discarded after either outcome. For example success-only
        // discard gives true.
        return m_discardAfterFailedExec || m_discardAfterSuccessfulExec;
    }

    /**
     * @return True if the this action is discarded <b>after</b> successfully executing it, false otherwise.
     */
    @JsonProperty("discardAfterSuccessfulExec")
    public boolean isDiscardAfterSuccessfulExec() {
        return m_discardAfterSuccessfulExec;
    }

    /**
     * @return True if the this action is discarded <b>after</b> trying to execute it and failing, false otherwise.
     */
    @JsonProperty("discardAfterFailedExec")
    public boolean isDiscardAfterFailedExec() {
        return m_discardAfterFailedExec;
    }

    /**
     * @return The name of the job as proposed by the user. Never null but may be an empty String.
     */
    @JsonProperty("jobName")
    public String getCustomJobName() {
        return m_customJobName;
    }

    /**
     * @return True if the workflow associated with this action shall be reset, false otherwise.
     */
    @JsonProperty("reset")
    public boolean isReset() {
        return m_reset;
    }

    /**
     * @return A collection of actions that will be created after the job creation immediately. The collection is an
     *         unmodifiable view, will never be null but may be empty.
     */
    @JsonProperty("actions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Collection<Action> getActions() {
        // A read-only view over this instance's private copy.
        return Collections.unmodifiableCollection(m_actions);
    }

    /**
     * Returns the configuration to be applied to the job prior to execution after creation. The method is only
     * intended for internal use and does not have a JSON property mapping.
     *
     * @return The job configuration, never null but may be an empty JSON object.
     */
    @JsonIgnore
    public JsonObject getConfiguration() {
        return m_configuration;
    }

    /**
     * @return the encrypted workflow configuration (used by Jackson)
     * @throws GeneralSecurityException
     */
    @JsonProperty("encryptedWorkflowConfiguration")
    private String getEncryptedConfiguration() throws GeneralSecurityException {
        // In JSON the configuration travels only in encrypted form, since the plain getter is
        // @JsonIgnore. Reading it back needs the same secret key to recover the configuration.
        return m_encryptedConfiguration;
    }

    /**
     * Returns the default workflow credentials of the workflow.
     *
     * @return The default credentials (or <code>null</code> if not set)
     */
    public WorkflowCredentials getDefaultCredentials() {
        return m_defaultCredentials;
    }

    /**
     * A builder that can be used to create new instances of {@link CallWorkflowAction}.
     *
     */
    public static final class WorkflowActionBuilder {
        private String m_customJobName;
        private boolean m_onSuccess;
        private boolean m_onFailure;
        private boolean m_discardAfterSuccessfulExec;
        private boolean m_discardAfterFailedExec;
        private boolean m_reset;
        private String m_location;
        private final Collection<Action> m_actions = new ArrayList<Action>();
        private String m_customActionName;
        /**
         * A fresh builder and reset() both start from the empty JSON object.
         */
        private JsonObject m_configuration = Json.createObjectBuilder().build();
        private WorkflowCredentials m_defaultCredentials;

        private WorkflowActionBuilder() {
            // private constructor, builder methods to be used
        }

        /**
         * Invoke with the node's or job's identifier.
         *
         * @param location The node or job that the action shall be attached to.
         * @return This builder.
         */
        public WorkflowActionBuilder location(final String location) {
            m_location = location;
            return this;
        }

        /**
         * Indicate that this action shall be executed in case that the associated job has successfully executed.
         *
         * @param onSuccess True if execution shall happen on success.
         * @return This builder.
         */
        public WorkflowActionBuilder onSuccess(final boolean onSuccess) {
            m_onSuccess = onSuccess;
            return this;
        }

        /**
         * Indicate that this action shall be executed in case that the associated job has executed, but not
         * successfully.
         *
         * @param onFailure True if execution shall happen on failure.
         * @return This builder.
         */
        public WorkflowActionBuilder onFailure(final boolean onFailure) {
            m_onFailure = onFailure;
            return this;
        }

        /**
         * Indicate that, at the end of the action's execution, the job shall be discarded (that is removed from the
         * executor) <b>only</b> if the job execution was successful. Defaults to false.
         *
         * @param discard True if the job shall be discarded.
         * @return This builder.
         */
        public WorkflowActionBuilder discardAfterSuccessfulExec(final boolean discard) {
            m_discardAfterSuccessfulExec = discard;
            return this;
        }

        /**
         * Indicate that, at the end of the action's execution, the job shall be discarded (that is removed from the
         * executor) <b>only</b> if the job execution failed. Defaults to false.
         *
         * @param discard True if the job shall be discarded.
         * @return This builder.
         */
        public WorkflowActionBuilder discardAfterFailedExec(final boolean discard) {
            m_discardAfterFailedExec = discard;
            return this;
        }

        /**
         * Sets the new collection of sub-actions. Initially, the list is empty.
         *
         * @param actions A collection of new actions. The collection will be copied, can be null.
         * @return This builder.
         */
        public WorkflowActionBuilder setActions(final Collection<Action> actions) {
            // The list is cleared first, so a null argument leaves the builder with no
            // sub-actions.
            m_actions.clear();
            if (actions != null) {
                m_actions.addAll(actions);
            }
            return this;
        }

        /**
         * Add an additional action that is to be executed immediately after the creation of the job (and if the workflow
         * was actually executed of course, only in case the parent action matches - see {@link #onSuccess(boolean)} and
         * {@link #discardAfterSuccessfulExec(boolean)}/{@link #discardAfterFailedExec(boolean)}).
         *
         * @param action The new action to be added
         * @return This builder.
         */
        public WorkflowActionBuilder addAction(final Action action) {
            m_actions.add(action);
            return this;
        }

        /**
         * Overrides the <strong>custom</strong>name of this workflow action. Initially, this value is set to the empty
         * String.
         *
         * @param name The new name.
         * @return This builder.
         */
        public WorkflowActionBuilder customActionName(final String name) {
            m_customActionName = name;
            return this;
        }

        /**
         * Sets the name of the job. Initially, no name is set, which results in an empty job name.
         *
         * @param name The job name as provided by the user.
         * @return This builder.
         */
        public WorkflowActionBuilder customJobName(final String name) {
            m_customJobName = name;
            return this;
        }

        /**
         * Specifies whether the workflow associated with this action shall be reset. Initially, this is false.
         *
         * @param reset Whether reset is enabled
         * @return This builder.
         */
        public WorkflowActionBuilder reset(final boolean reset) {
            this.m_reset = reset;
            return this;
        }

        /**
         * Specifies configuration to be applied to the job prior to execution after creation. Defaults to the empty JSON
         * object.
         *
         * @param configuration The configuration to be applied, may not be null but may be an empty JSON object.
         * @return This builder.
         */
        public WorkflowActionBuilder configuration(final JsonObject configuration) {
            // A null value reaches the constructor, which replaces it with the empty JSON object.
            this.m_configuration = configuration;
            return this;
        }

        /**
         * Specifies the default credentials of the workflow.
         *
         * @param credentials The default credentials to set (or <code>null</code> to remove any default credentials)
         * @return This builder.
         */
        public WorkflowActionBuilder defaultCredentials(final WorkflowCredentials credentials) {
            this.m_defaultCredentials = credentials;
            return this;
        }

        /**
         * Not part of the builder pattern but intended for re-using instances of this builder.
         */
        public void reset() {
            // Restores the same defaults as a newly created builder.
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
            m_defaultCredentials = null;
        }

        /**
         * Invoke to create new instances of the action - this builder can be used to "fill" many instances.
         *
         * @return A new instance of a {@link CallWorkflowAction}.
         */
        public CallWorkflowAction build() {
            // Each call consumes the builder's settings and clears them. A second build without
            // setting a location again fails on the empty location.
            return new CallWorkflowAction(this);
        }

    }

    @Override
    public boolean equals(final Object obj) {
        // Equality requires this exact subtype. Default credentials and the encrypted string are
        // not compared; the configuration is compared as parsed JSON.
        if (!(obj instanceof CallWorkflowAction)) {
            return false;
        }
        CallWorkflowAction other = (CallWorkflowAction)obj;
        if ((super.equals(obj) &&
            m_location.equals(other.m_location)) &&
            m_customJobName.equals(other.m_customJobName) &&
            m_onFailure == other.m_onFailure &&
            m_onSuccess == other.m_onSuccess &&
            m_discardAfterFailedExec == other.m_discardAfterFailedExec &&
            m_discardAfterSuccessfulExec == other.m_discardAfterSuccessfulExec &&
            m_actions.equals(other.m_actions) &&
            m_reset == other.m_reset &&
            Objects.equals(m_configuration, other.m_configuration)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Location, job name, action list and configuration are never null after construction, so
        // they are hashed without null checks.
        final int prime = 91;
        int result = 1;
        result = result * prime + super.hashCode();
        result = result * prime + Boolean.hashCode(m_onSuccess);
        result = result * prime + Boolean.hashCode(m_onFailure);
        result = result * prime + Boolean.hashCode(m_discardAfterFailedExec);
        result = result * prime + Boolean.hashCode(m_discardAfterFailedExec);
        result = result * prime + Boolean.hashCode(m_reset);
        result = result * prime + m_actions.hashCode();
        result = result * prime + m_customJobName.hashCode();
        result = result * prime + m_location.hashCode();
        result = result * prime + m_configuration.hashCode();
        return result;
    }

    /**
     * @return An instance of the builder for this object.
     */
    public static WorkflowActionBuilder builder() {
        // Each call returns a new builder holding the defaults.
        return new WorkflowActionBuilder();
    }

}
