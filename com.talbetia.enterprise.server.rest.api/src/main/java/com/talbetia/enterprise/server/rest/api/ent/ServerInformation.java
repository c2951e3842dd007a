/*
 * Carries the server settings that clients read: the server version, mount id, preferred and
 * allowed authentication types, optional OAuth configuration, flags for reset on upload,
 * snapshots, discarding and skipping execution, client fetch and job-load durations, and the
 * executor and analytics platform versions. Server code creates it through builder(version), the
 * fluent setters and build(), which copies the builder's state into the object and then resets the
 * builder. Jackson creates it through the private @JsonCreator constructor, which fills in
 * defaults for missing values. Each getter's @JsonProperty name matches a creator parameter, so
 * serialized output reads back into an equal set of values. The two paths default differently: the
 * builder leaves durations null and flags false, while the JSON path supplies fixed durations and
 * makes several flags true.
 */
package com.talbetia.enterprise.server.rest.api.ent;

import static java.util.Arrays.asList;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.knime.core.util.Version;

/**
 * Resource containing general information about the server.
 */
@Schema(description = "This resource contains general information about the server.")
public class ServerInformation extends MasonObject {

    /**
     * Each setter stores its argument and returns the same builder. build() hands the whole
     * builder to the package-private ServerInformation constructor, which reads these
     * package-private fields directly. Apart from the authentication types, nothing here has a
     * default: unset flags stay false and unset durations stay null.
     */
    public static class ServerInformationBuilder
        extends MasonObjectBuilder<ServerInformationBuilder, ServerInformation>
    {

        Version m_version;

        String m_mountId;

        AuthenticationType m_preferredAuthType = AuthenticationType.Credentials;

        /**
         * Computed once from Credentials when the builder is created. A later preferredAuthType
         * call does not update it, so a different preferred type needs a matching allowedAuthTypes
         * call. The fixed-size list from asList is never handed out, because build copies it.
         */
        List<AuthenticationType> m_allowedAuthTypes = asList(m_preferredAuthType);

        OAuthAuthenticationInformation m_oAuthInformation;

        boolean m_forceResetOnUpload;

        boolean m_enableResetOnUploadCheckbox;

        boolean m_forceSnapshotCreation;

        boolean m_forceDiscardAfterSuccessfulExec;

        boolean m_forceDiscardAfterFailedExec;

        boolean m_forceDiscardAfterSuccessfulCallWorkflow;

        boolean m_forceDiscardAfterFailedCallWorkflow;

        boolean m_enableDiscardAfterExec;

        boolean m_enableDiscardAfterCallWorkflow;

        Duration m_fetchInterval;

        Duration m_jobLoadTimeout;

        Duration m_fetchTimeout;

        /**
         * Final and created empty so that the version setters can add to it; repeated calls
         * accumulate rather than replace.
         */
        final Set<Version> m_executorVersions = new HashSet<>();

        final Set<Version> m_analyticsPlatformVersions = new HashSet<>();

        boolean m_forceSkipExecution;

        boolean m_enableSkipExecution;

        /**
         * Package-private so that instances come from ServerInformation.builder, which makes the
         * version the only value required up front.
         */
        ServerInformationBuilder(final Version version) {
            m_version = version;
        }

        /**
         * Adds nothing to the inherited reset. The ServerInformation constructor calls it as its
         * last step, after every field has been copied.
         */
        @Override
        protected void reset() {
            super.reset();
        }

        @Override
        public @NonNull ServerInformation build() {
            return new ServerInformation(this);
        }

        public ServerInformationBuilder mountId(final String mountId) {
            m_mountId = mountId;
            return this;
        }

        public ServerInformationBuilder preferredAuthType(final AuthenticationType preferredAuthType) {
            m_preferredAuthType = preferredAuthType;
            return this;
        }

        public ServerInformationBuilder oAuthInformation(final OAuthAuthenticationInformation info) {
            m_oAuthInformation = info;
            return this;
        }

        /**
         * Stored by reference. build copies it into a new ArrayList, so passing null here makes
         * build throw NullPointerException.
         */
        public ServerInformationBuilder allowedAuthTypes(final List<AuthenticationType> allowedAuthTypes) {
            m_allowedAuthTypes = allowedAuthTypes;
            return this;
        }

        public ServerInformationBuilder forceResetOnUpload(final boolean forceResetOnUpload) {
            m_forceResetOnUpload = forceResetOnUpload;
            return this;
        }

        public ServerInformationBuilder enableResetOnUploadCheckbox(final boolean enableResetOnUploadCheckbox) {
            m_enableResetOnUploadCheckbox = enableResetOnUploadCheckbox;
            return this;
        }

        public ServerInformationBuilder forceSnapshotCreation(final boolean forceSnapshotCreation) {
            m_forceSnapshotCreation = forceSnapshotCreation;
            return this;
        }

        /**
         * @param force - true if DiscardAfterSuccessfulExec should be forced, false else
         * @return this builder
         */
        public ServerInformationBuilder forceDiscardAfterSuccessfulExec(final boolean force) {
            m_forceDiscardAfterSuccessfulExec = force;
            return this;
        }

        /**
         * @param force - true if DiscardAfterFailedExec should be forced, false else
         * @return this builder
         */
        public ServerInformationBuilder forceDiscardAfterFailedExec(final boolean force) {
            m_forceDiscardAfterFailedExec = force;
            return this;
        }

        /**
         * @param force - true if ForceDiscardAfterSuccessfulCallWorkflow should be forced, false else
         * @return this builder
         */
        public ServerInformationBuilder forceDiscardAfterSuccessfulCallWorkflow(final boolean force) {
            m_forceDiscardAfterSuccessfulCallWorkflow = force;
            return this;
        }

        /**
         * @param force - true if ForceDiscardAfterFailedCallWorkflow should be forced, false else
         * @return this builder
         */
        public ServerInformationBuilder forceDiscardAfterFailedCallWorkflow(final boolean force) {
            m_forceDiscardAfterFailedCallWorkflow = force;
            return this;
        }

        /**
         * @param enable - true if the discard after exec option should be enabled, false else
         * @return this builder
         */
        public ServerInformationBuilder enableDiscardafterExec(final boolean enable) {
            m_enableDiscardAfterExec = enable;
            return this;
        }

        /**
         * @param enable - true if the discard after call workflow option should be enabled, false else
         * @return this builder
         */
        public ServerInformationBuilder enableDiscardafterCallWorkflow(final boolean enable) {
            m_enableDiscardAfterCallWorkflow = enable;
            return this;
        }

        /**
         * Left null unless called, and no default is applied on this path, so the built object
         * omits fetchInterval from its JSON; the same holds for fetchTimeout and jobLoadTimeout.
         */
        public ServerInformationBuilder fetchInterval(final Duration dur) {
            m_fetchInterval = dur;
            return this;
        }

        public ServerInformationBuilder fetchTimeout(final Duration dur) {
            m_fetchTimeout = dur;
            return this;
        }

        /**
         * Adds to the versions collected so far. A null set throws NullPointerException from
         * addAll.
         */
        public ServerInformationBuilder executorVersions(final Set<Version> versions) {
            m_executorVersions.addAll(versions);
            return this;
        }

        public ServerInformationBuilder analyticsPlatformVersions(final Set<Version> versions) {
            m_analyticsPlatformVersions.addAll(versions);
            return this;
        }

        public ServerInformationBuilder jobLoadTimeout(final Duration dur) {
            m_jobLoadTimeout = dur;
            return this;
        }

        public ServerInformationBuilder forceSkipExecution(final boolean skip) {
            m_forceSkipExecution = skip;
            return this;
        }

        public ServerInformationBuilder enableSkipExecution(final boolean enabled) {
            m_enableSkipExecution = enabled;
            return this;
        }
    }

    /**
     * These three defaults are used only by the JSON constructor, when the matching property is
     * missing or null.
     */
    private static final Duration DEFAULT_JOB_LOAD_TIMEOUT = Duration.ofMinutes(5);

    private static final Duration DEFAULT_FETCH_INTERVAL = Duration.ofSeconds(2);

    private static final Duration DEFAULT_FETCH_TIMEOUT = Duration.ofMinutes(1);

    private final Version m_version;

    private final String m_mountId;

    private final AuthenticationType m_preferredAuthType;

    private final List<AuthenticationType> m_allowedAuthTypes;

    private final OAuthAuthenticationInformation m_oAuthInformation;

    private final boolean m_forceResetOnUpload;

    private final boolean m_enableResetOnUploadCheckbox;

    private final boolean m_forceSnapshotCreation;

    private final boolean m_forceDiscardAfterSuccessfulExec;

    private final boolean m_forceDiscardAfterFailedExec;

    private final boolean m_forceDiscardAfterSuccessfulCallWorkflow;

    private final boolean m_forceDiscardAfterFailedCallWorkflow;

    /**
     * Boxed, but both constructors always assign a non-null value, so the boolean getters can
     * unbox without a null check.
     */
    private final Boolean m_enableDiscardAfterExec;

    private final Boolean m_enableDiscardAfterCallWorkflow;

    private final Duration m_fetchInterval;

    private final Duration m_jobLoadTimeout;

    private final Duration m_fetchTimeout;

    /**
     * Created empty and filled by addAll in both constructors, so the object keeps its own set
     * rather than the caller's.
     */
    private final Set<Version> m_executorVersions = new HashSet<>();

    private final Set<Version> m_analyticsPlatformVersions = new HashSet<>();

    private final boolean m_forceSkipExecution;

    private final boolean m_enableSkipExecution;

    @JsonCreator
    private ServerInformation(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("version") final Version version,
        @JsonProperty("mountId") final String mountId,
        @JsonProperty("preferredAuthType") final AuthenticationType preferredAuthType,
        @JsonProperty("allowedAuthTypes") final List<AuthenticationType> allowedTypes,
        @JsonProperty("oAuthConfig") final OAuthAuthenticationInformation oAuthInfo,
        @JsonProperty("forceResetOnUpload") final boolean forceResetOnUpload,
        @JsonProperty("enableResetOnUploadCheckbox") final boolean enableResetOnUploadCheckbox,
        @JsonProperty("forceSnapshotCreation") final boolean forceSnapshotCreation,
        @JsonProperty("forceDiscardAfterSuccessfulExec") final boolean forceDiscardAfterSuccessfulExec,
        @JsonProperty("forceDiscardAfterFailedExec") final boolean forceDiscardAfterFailedExec,
        @JsonProperty("forceDiscardAfterSuccessfulCallWorkflow")
        final Boolean forceDiscardAfterSuccessfulCallWorkflow,
        @JsonProperty("forceDiscardAfterFailedCallWorkflow")
        final Boolean forceDiscardAfterFailedCallWorkflow,
        @JsonProperty("enableDiscardAfterExec") final Boolean enableDiscardAfterExec,
        @JsonProperty("enableDiscardAfterCallWorkflow") final Boolean enableDiscardAfterCallWorkflow,
        @JsonProperty("fetchInterval") final Duration fetchInterval,
        @JsonProperty("fetchTimeout") final Duration fetchTimeout,
        @JsonProperty("jobLoadTimeout") final Duration loadTimeout,
        @JsonProperty("executorVersions") final Set<Version> executorVersions,
        @JsonProperty("analyticsPlatformVersions") final Set<Version> analyticsPlatformVersions,
        @JsonProperty("forceSkipExecution") final boolean forceSkipExecution,
        @JsonProperty("enableSkipExecution") final Boolean enableSkipExecution)
    {
        super(namespaces, controls);
        m_version = version;
        m_mountId = mountId;
        // Order matters here. The allowed-types default is derived from the preferred type after
        // the preferred type's own default is applied. With both properties missing, the result is
        // Credentials and [Credentials]. With only preferredAuthType present, the allowed list
        // holds just that type.
        m_preferredAuthType = preferredAuthType == null ? AuthenticationType.Credentials : preferredAuthType;
        // A list supplied in JSON is kept as given, not copied.
        m_allowedAuthTypes = allowedTypes == null ? asList(m_preferredAuthType) : allowedTypes;
        m_oAuthInformation = oAuthInfo;
        m_forceResetOnUpload = forceResetOnUpload;
        m_enableResetOnUploadCheckbox = enableResetOnUploadCheckbox;
        m_forceSnapshotCreation = forceSnapshotCreation;
        m_forceDiscardAfterSuccessfulExec = forceDiscardAfterSuccessfulExec;
        m_forceDiscardAfterFailedExec = forceDiscardAfterFailedExec;
        m_forceDiscardAfterSuccessfulCallWorkflow =
            forceDiscardAfterSuccessfulCallWorkflow == null || forceDiscardAfterSuccessfulCallWorkflow;
        m_forceDiscardAfterFailedCallWorkflow =
            forceDiscardAfterFailedCallWorkflow == null || forceDiscardAfterFailedCallWorkflow;
        m_enableDiscardAfterExec = enableDiscardAfterExec == null ? true : enableDiscardAfterExec;
        m_enableDiscardAfterCallWorkflow = enableDiscardAfterCallWorkflow == null ? true : enableDiscardAfterCallWorkflow;
        m_fetchInterval = fetchInterval == null ? DEFAULT_FETCH_INTERVAL : fetchInterval;
        m_jobLoadTimeout = loadTimeout == null ? DEFAULT_JOB_LOAD_TIMEOUT : loadTimeout;
        m_fetchTimeout = fetchTimeout == null ? DEFAULT_FETCH_TIMEOUT : fetchTimeout;
        m_forceSkipExecution = forceSkipExecution;
        m_enableSkipExecution = enableSkipExecution == null ? true : enableSkipExecution;
        // Null sets are skipped, which leaves the empty field sets that the NON_EMPTY getters then
        // omit from output.
        if (analyticsPlatformVersions != null) {
            m_analyticsPlatformVersions.addAll(analyticsPlatformVersions);
        }
        if (executorVersions != null) {
            m_executorVersions.addAll(executorVersions);
        }
    }

    /**
     * Entry point for server code: the version is fixed here, and every other value is set on the
     * builder before build().
     */
    public static ServerInformationBuilder builder(final Version version) {
        return new ServerInformationBuilder(version);
    }

    /**
     * Copies the auth list into a fresh ArrayList and the version sets into this object's own sets
     * before resetting the builder. Later changes to the builder's list or sets therefore do not
     * reach this object, whereas the OAuth information and Version objects are shared by
     * reference.
     */
    ServerInformation(final ServerInformationBuilder builder) {
        super(builder);
        m_version = builder.m_version;
        m_mountId = builder.m_mountId;
        m_preferredAuthType = builder.m_preferredAuthType;
        m_allowedAuthTypes = new ArrayList<>(builder.m_allowedAuthTypes);
        m_oAuthInformation = builder.m_oAuthInformation;
        m_forceResetOnUpload = builder.m_forceResetOnUpload;
        m_enableResetOnUploadCheckbox = builder.m_enableResetOnUploadCheckbox;
        m_forceSnapshotCreation = builder.m_forceSnapshotCreation;
        m_forceDiscardAfterSuccessfulExec = builder.m_forceDiscardAfterSuccessfulExec;
        m_forceDiscardAfterFailedExec = builder.m_forceDiscardAfterFailedExec;
        m_forceDiscardAfterSuccessfulCallWorkflow = builder.m_forceDiscardAfterSuccessfulCallWorkflow;
        m_forceDiscardAfterFailedCallWorkflow = builder.m_forceDiscardAfterFailedCallWorkflow;
        m_enableDiscardAfterExec = builder.m_enableDiscardAfterExec;
        m_enableDiscardAfterCallWorkflow = builder.m_enableDiscardAfterCallWorkflow;
        m_fetchInterval = builder.m_fetchInterval;
        m_fetchTimeout = builder.m_fetchTimeout;
        m_jobLoadTimeout = builder.m_jobLoadTimeout;
        m_executorVersions.addAll(builder.m_executorVersions);
        m_analyticsPlatformVersions.addAll(builder.m_analyticsPlatformVersions);
        m_enableSkipExecution = builder.m_enableSkipExecution;
        m_forceSkipExecution = builder.m_forceSkipExecution;
        builder.reset();
    }

    @JsonProperty("version")
    public Version getVersion() {
        return m_version;
    }

    @JsonProperty("mountId")
    public String getMountId() {
        return m_mountId;
    }

    @JsonProperty("preferredAuthType")
    public AuthenticationType getPreferredAuthType() {
        return m_preferredAuthType;
    }

    @JsonProperty("forceResetOnUpload")
    public boolean getForceResetOnUpload() {
        return m_forceResetOnUpload;
    }

    @JsonProperty("enableResetOnUploadCheckbox")
    public boolean getEnableResetOnUploadCheckbox() {
        return m_enableResetOnUploadCheckbox;
    }

    @JsonProperty("allowedAuthTypes")
    public List<AuthenticationType> getAllowedAuthTypes() {
        // Returns the stored list itself, not a copy.
        return m_allowedAuthTypes;
    }

    /**
     * @return the oAuthInformation
     */
    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("oAuthConfig")
    public Optional<OAuthAuthenticationInformation> getOAuthInformation() {
        // Null becomes an empty Optional. With NON_EMPTY, the oAuthConfig property is then left
        // out of the JSON, and the creator reads a missing oAuthConfig back as null.
        return Optional.ofNullable(m_oAuthInformation);
    }

    @JsonProperty("forceSnapshotCreation")
    public boolean getForceSnapshotCreation() {
        return m_forceSnapshotCreation;
    }

    @JsonProperty("forceDiscardAfterSuccessfulExec")
    public boolean isForceDiscardAfterSuccessfulExec() {
        return m_forceDiscardAfterSuccessfulExec;
    }

    @JsonProperty("forceDiscardAfterFailedExec")
    public boolean isForceDiscardAfterFailedExec() {
        return m_forceDiscardAfterFailedExec;
    }

    @JsonProperty("forceDiscardAfterSuccessfulCallWorkflow")
    public boolean isForceDiscardAfterSuccessfulCallWorkflow() {
        return m_forceDiscardAfterSuccessfulCallWorkflow;
    }

    @JsonProperty("forceDiscardAfterFailedCallWorkflow")
    public boolean isForceDiscardAfterFailedCallWorkflow() {
        return m_forceDiscardAfterFailedCallWorkflow;
    }

    @JsonProperty("enableDiscardAfterExec")
    public boolean isDiscardAfterExecEnabled() {
        // Unboxes a field that both constructors keep non-null. From JSON it is true unless the
        // payload explicitly says false.
        return m_enableDiscardAfterExec;
    }

    @JsonProperty("enableDiscardAfterCallWorkflow")
    public boolean isDiscardAfterCallWorkflowEnabled() {
        return m_enableDiscardAfterCallWorkflow;
    }

    @JsonInclude(Include.NON_NULL)
    @JsonProperty("jobLoadTimeout")
    public Duration getClientJobLoadTimeout() {
        // NON_NULL only has an effect for objects built by the builder, because the JSON
        // constructor never leaves this duration null. The getter name differs from the property,
        // so the @JsonProperty name is what keeps it matching the creator parameter.
        return m_jobLoadTimeout;
    }

    @JsonInclude(Include.NON_NULL)
    @JsonProperty("fetchInterval")
    public Duration getClientExplorerFetchInterval() {
        return m_fetchInterval;
    }

    @JsonInclude(Include.NON_NULL)
    @JsonProperty("fetchTimeout")
    public Duration getClientExplorerFetchTimeout() {
        return m_fetchTimeout;
    }

    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("executorVersions")
    public Set<Version> getExecutorVersions() {
        // Returns the object's own set, so a caller that modifies it changes this object. An empty
        // set is omitted from the JSON and reads back as empty through the constructor.
        return m_executorVersions;
    }

    @JsonInclude(Include.NON_EMPTY)
    @JsonProperty("analyticsPlatformVersions")
    public Set<Version> getAnalyticsPlatformVersions() {
        return m_analyticsPlatformVersions;
    }

    @JsonProperty("forceSkipExecution")
    public boolean isForceSkipExecution() {
        // Primitive on both paths, so a missing JSON property and an unset builder flag both give
        // false. enableSkipExecution, by contrast, defaults to true only when read from JSON.
        return m_forceSkipExecution;
    }

    @JsonProperty("enableSkipExecution")
    public boolean isEnableSkipExecution() {
        return m_enableSkipExecution;
    }
}
