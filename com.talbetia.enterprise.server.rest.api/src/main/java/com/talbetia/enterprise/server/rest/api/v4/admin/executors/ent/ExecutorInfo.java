package com.talbetia.enterprise.server.rest.api.v4.admin.executors.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.utility.WorkflowState;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Representation of a single executor.
 */
public final class ExecutorInfo extends MasonObject {

    final String m_executorId;

    final String m_executorName;

    final int m_receivedCoreTokens;

    final int m_requestedCoreTokens;

    final double m_heapUsage;

    final double m_cpuLoad;

    final boolean m_isDraining;

    final boolean m_isTerminating;

    /**
     * Read-only when built through the builder. The JSON creator stores whatever collection
     * Jackson supplies, as it is, so whether this can be changed depends on which constructor ran.
     * The same holds for m_executorResources.
     */
    final Collection<String> m_ips;

    final String m_executorGroupName;

    final String m_executorGroupRules;

    final Collection<String> m_executorResources;

    final String m_executorReservationRules;

    /**
     * Empty when no state map was given. The Optional itself is never null on either construction
     * path.
     */
    final Optional<Map<WorkflowState, Integer>> m_workflowMap;

    final long m_executorUptime;

    final String m_workspacePath;

    final long m_freeWorkspaceDiskSpace;

    final long m_totalWorkspaceDiskSpace;

    final String m_tempDirPath;

    final long m_freeTempDirDiskSpace;

    final long m_totalTempDirDiskSpace;

    final String m_executorConnectorVersion;

    final String m_analyticsPlatformVersion;

    /**
     * Used by Jackson to read an executor back from its JSON form. The namespaces come from an
     * injected value, not from the payload. Primitive properties missing from the JSON arrive as 0
     * or false, not as the builder's -1 defaults.
     */
    @JsonCreator
    private ExecutorInfo(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("executorId") final String executorId,
            @JsonProperty("executorName") final String executorName,
            @JsonProperty("executorGroupName") final String executorGroupName,
            @JsonProperty("executorGroupRules") final String executorGroupRules,
            @JsonProperty("executorResources") final Collection<String> executorResources,
            @JsonProperty("executorReservationRules") final String executorReservationRules,
            @JsonProperty("receivedCoreTokens") final int receivedCoreTokens,
            @JsonProperty("requestedCoreTokens") final int requestedCoreTokens,
            @JsonProperty("heapUsage") final double heapUsage,
            @JsonProperty("cpuLoad") final double cpuLoad,
            @JsonProperty("isDraining") final boolean isDraining,
            @JsonProperty("isTerminating") final boolean isTerminating,
            @JsonProperty("ips") final Collection<String> ips,
            @JsonProperty("workflowMap") final Map<WorkflowState, Integer> workflowMap,
            @JsonProperty("executorUptime") final long executorUptime,
            @JsonProperty("workspacePath") final String workspacePath,
            @JsonProperty("freeWorkspaceDiskSpace") final long freeWorkspaceDiskSpace,
            @JsonProperty("totalWorkspaceDiskSpace") final long totalWorkspaceDiskSpace,
            @JsonProperty("tempDirPath") final String tempDirPath,
            @JsonProperty("freeTempDirDiskSpace") final long freeTempDirDiskSpace,
            @JsonProperty("totalTempDirDiskSpace") final long totalTempDirDiskSpace,
            @JsonProperty("executorConnectorVersion") final String executorConnectorVersion,
            @JsonProperty("analyticsPlatformVersion") final String analyticsPlatformVersion) {
        super(namespaces, controls);
        m_executorId = executorId;
        m_executorName = executorName;
        m_executorGroupName = executorGroupName;
        m_executorGroupRules = executorGroupRules;
        m_executorResources = executorResources;
        m_executorReservationRules = executorReservationRules;
        m_receivedCoreTokens = receivedCoreTokens;
        m_requestedCoreTokens = requestedCoreTokens;
        m_heapUsage = heapUsage;
        m_cpuLoad = cpuLoad;
        m_isDraining = isDraining;
        m_isTerminating = isTerminating;
        // Kept as received, without copying or wrapping.
        m_ips = ips;
        // A missing or null workflowMap becomes an empty Optional, the same result as the builder
        // path gives.
        m_workflowMap = Optional.ofNullable(workflowMap);
        m_executorUptime = executorUptime;
        m_workspacePath = workspacePath;
        m_freeWorkspaceDiskSpace = freeWorkspaceDiskSpace;
        m_totalWorkspaceDiskSpace = totalWorkspaceDiskSpace;
        m_tempDirPath = tempDirPath;
        m_freeTempDirDiskSpace = freeTempDirDiskSpace;
        m_totalTempDirDiskSpace = totalTempDirDiskSpace;
        m_executorConnectorVersion = executorConnectorVersion;
        m_analyticsPlatformVersion = analyticsPlatformVersion;
    }

    /**
     * Takes over the builder's current state and then resets the builder, so each build() consumes
     * what was set. A second build() with no new setter calls yields an instance holding only the
     * defaults.
     */
    private ExecutorInfo(final ExecutorInfoBuilder executorInfoBuilder) {
        super(executorInfoBuilder);
        m_executorId = executorInfoBuilder.m_executorId;
        m_executorName = executorInfoBuilder.m_executorName;
        m_receivedCoreTokens = executorInfoBuilder.m_receivedCoreTokens;
        m_requestedCoreTokens = executorInfoBuilder.m_requestedCoreTokens;
        m_heapUsage = executorInfoBuilder.m_heapUsage;
        m_cpuLoad = executorInfoBuilder.m_cpuLoad;
        m_isDraining = executorInfoBuilder.m_isDraining;
        m_isTerminating = executorInfoBuilder.m_isTerminating;
        // unmodifiableCollection wraps the builder's list as a view rather than copying it. This
        // instance stays unaffected by later builder calls only because reset() below gives the
        // builder a new list instead of clearing this one.
        m_ips = Collections.unmodifiableCollection(executorInfoBuilder.m_ips);
        // Null from the builder means no workflowMap was set. Otherwise the EnumMap the builder
        // created is wrapped, not copied.
        m_workflowMap = executorInfoBuilder.m_workflowMap == null ? Optional.empty()
            : Optional.of(Collections.unmodifiableMap(executorInfoBuilder.m_workflowMap));
        m_executorGroupName = executorInfoBuilder.m_executorGroupName;
        m_executorGroupRules = executorInfoBuilder.m_executorGroupRules;
        m_executorResources = Collections.unmodifiableCollection(executorInfoBuilder.m_executorResources);
        m_executorReservationRules = executorInfoBuilder.m_executorReservationRules;
        m_executorUptime = executorInfoBuilder.m_executorUptime;
        m_workspacePath = executorInfoBuilder.m_workspacePath;
        m_freeWorkspaceDiskSpace = executorInfoBuilder.m_freeWorkspaceDiskSpace;
        m_totalWorkspaceDiskSpace = executorInfoBuilder.m_totalWorkspaceDiskSpace;
        m_tempDirPath = executorInfoBuilder.m_tempDirPath;
        m_freeTempDirDiskSpace = executorInfoBuilder.m_freeTempDirDiskSpace;
        m_totalTempDirDiskSpace = executorInfoBuilder.m_totalTempDirDiskSpace;
        m_executorConnectorVersion = executorInfoBuilder.m_executorConnectorVersion;
        m_analyticsPlatformVersion = executorInfoBuilder.m_analyticsPlatformVersion;
        // Must run after every field has been read. reset() swaps in fresh collections, so the
        // views taken above keep the old ones.
        executorInfoBuilder.reset();
    }

    /**
     * Returns the executors ID.
     * @return the ID
     */
    @JsonProperty("executorId")
    public String getExecutorId() {
        return m_executorId;
    }

    /**
     * Returns the executors name.
     * @return the name
     */
    @JsonProperty("executorName")
    public String getExecutorName() {
        return m_executorName;
    }

    /**
     * Returns the executors received tokens.
     * @return received core tokens
     */
    @JsonProperty("receivedCoreTokens")
    public int getReceivedCoreTokens() {
        return m_receivedCoreTokens;
    }

    /**
     * Returns the executors requested tokens.
     * @return requested cores
     */
    @JsonProperty("requestedCoreTokens")
    public int getRequestedCoreTokens() {
        return m_requestedCoreTokens;
    }

    /**
     * Returns the executors heap usage.
     * @return heap usage
     */
    @JsonProperty("heapUsage")
    public double getHeapUsage() {
        return m_heapUsage;
    }

    /**
     * Return the executors CPU load.
     * @return CPU load
     */
    @JsonProperty("cpuLoad")
    public double getCpuLoad() {
        return m_cpuLoad;
    }

    /**
     * Returns {@code True} if the executor is draining, meaning it will not receive any new jobs.
     * @return draining status
     */
    @JsonProperty("isDraining")
    public boolean isDraining() {
        return m_isDraining;
    }

    /**
     * Gets the executor's terminating status, meaning the executor process is terminating shortly.
     * @return terminating status
     */
    @JsonProperty("isTerminating")
    public boolean isTerminating() {
        return m_isTerminating;
    }

    /**
     * Returns the list of all ip addresses of the executor.
     * @return the ips
     */
    @JsonProperty("ips")
    @ArraySchema(arraySchema = @Schema(
        description = "The executor's IP adresses."))
    public Collection<String> getIps() {
        return m_ips;
    }

    /**
     * Returns the running workflow's state map of an executor.
     * @return the workflow map
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("workflowMap")
    public Optional<Map<WorkflowState, Integer>> getWorkflowMap() {
        return m_workflowMap;
    }

    /**
     * Gets the name of the executorGroup.
     * @return the executorGroup name
     */
    @JsonProperty("executorGroupName")
    public String getExecutorGroupName() {
        return m_executorGroupName;
    }

    /**
     * Gets the executorGroup's rules.
     * @return the executorGroup rules
     */
    @JsonProperty("executorGroupRules")
    public String getExecutorGroupRules() {
        return m_executorGroupRules;
    }

    /**
     * The executor resources.
     * @return executor resources
     */
    @JsonProperty("executorResources")
    public Collection<String> getExecutorResources() {
        return m_executorResources;
    }

    /**
     * The executor's reservation rules.
     * @return the executor rules
     */
    @JsonProperty("executorReservationRules")
    public String getExecutorReservationRules() {
        return m_executorReservationRules;
    }

    /**
     * Executor's uptime.
     * @return the uptime
     */
    @JsonProperty("executorUptime")
    public long getExecutorUptime() {
        return m_executorUptime;
    }

    /**
     * Executor's workspace path.
     * @return the workspacePath
     */
    @JsonProperty("workspacePath")
    public String getWorkspacePath() {
        return m_workspacePath;
    }

    /**
     * Executor's workspace free disk space.
     * @return the free workspace usable space
     */
    @JsonProperty("freeWorkspaceDiskSpace")
    public long getFreeWorkspaceDiskSpace() {
        return m_freeWorkspaceDiskSpace;
    }

    /**
     * Executor's workspace total disk space.
     * @return the total workspace space
     */
    @JsonProperty("totalWorkspaceDiskSpace")
    public long getTotalWorkspaceDiskSpace() {
        return m_totalWorkspaceDiskSpace;
    }

    /**
     * Executor's temporary directory location path.
     * @return the tempDirPath
     */
    @JsonProperty("tempDirPath")
    public String getTempDirPath() {
        return m_tempDirPath;
    }

    /**
     * Executor's temporary directory free disk space.
     * @return the free temporary directory usable space
     */
    @JsonProperty("freeTempDirDiskSpace")
    public long getFreeTempDirDiskSpace() {
        return m_freeTempDirDiskSpace;
    }

    /**
     * Executor's temporary directory total disk space.
     * @return the total temporary directory space
     */
    @JsonProperty("totalTempDirDiskSpace")
    public long getTotalTempDirDiskSpace() {
        return m_totalTempDirDiskSpace;
    }

    /**
     * Executor's version of the executor connector.
     * @return the executor connector version
     */
    @JsonProperty("executorConnectorVersion")
    public String getExecutorConnectorVersion() {
        return m_executorConnectorVersion;
    }

    /**
     * Executor's version of the analytics platform.
     * @return the analytics platform version
     */
    @JsonProperty("analyticsPlatformVersion")
    public String getAnalyticsPlatformVersion() {
        return m_analyticsPlatformVersion;
    }

    /**
     * Returns a new builder to create a new instance.
     * @return the builder
     */
    public static ExecutorInfoBuilder builder() {
        return new ExecutorInfoBuilder();
    }

    /**
     * Builder to create a new ExecutorInfo.
     */
    public static final class ExecutorInfoBuilder extends MasonObjectBuilder<ExecutorInfoBuilder, ExecutorInfo> {
        String m_executorId;

        String m_executorName;

        /**
         * -1 marks a numeric value that was never set. It passes unchanged into the built instance
         * and out through its getter to JSON.
         */
        int m_receivedCoreTokens = -1;

        int m_requestedCoreTokens = -1;

        double m_heapUsage = -1;

        double m_cpuLoad = -1;

        /**
         * Both flags default to false when not set.
         */
        boolean m_isDraining;
        boolean m_isTerminating;

        /**
         * Owned by the builder until build() hands it to the instance; the setters refill it in
         * place.
         */
        Collection<String> m_ips = new ArrayList<>();

        String m_executorGroupName;
        String m_executorGroupRules;

        Collection<String> m_executorResources = new ArrayList<>();

        String m_executorReservationRules;

        /**
         * Null until workflowMap() receives a map; build() turns null into an empty Optional.
         */
        Map<WorkflowState, Integer> m_workflowMap;

        long m_executorUptime = -1;

        String m_workspacePath;

        long m_freeWorkspaceDiskSpace = -1;

        long m_totalWorkspaceDiskSpace = -1;

        String m_tempDirPath;

        long m_freeTempDirDiskSpace = -1;

        long m_totalTempDirDiskSpace = -1;

        String m_executorConnectorVersion;
        String m_analyticsPlatformVersion;

        private ExecutorInfoBuilder() {
        }

        /**
         * Sets the executorId.
         * @param executorId ID of executor
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorId(final String executorId) {
            this.m_executorId = executorId;
            return this;
        }

        /**
         * Sets the executorName.
         * @param executorName name of executor
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorName(final String executorName) {
            this.m_executorName = executorName;
            return this;
        }

        /**
         * Sets the executor's received core tokens.
         * @param receivedCoreTokens the executor's received core tokens
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder receivedCoreTokens(final int receivedCoreTokens) {
            this.m_receivedCoreTokens = receivedCoreTokens;
            return this;
        }

        /**
         * Sets the executor's requested core tokens.
         * @param requestedCoreTokens the executor's requested core tokens
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder requestedCoreTokens(final int requestedCoreTokens) {
            this.m_requestedCoreTokens = requestedCoreTokens;
            return this;
        }

        /**
         * Sets the executor's heap usage.
         * @param heapUsage the executor's heap usage
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder heapUsage(final double heapUsage) {
            this.m_heapUsage = heapUsage;
            return this;
        }

        /**
         * Sets the executor's draining status.
         * @param isDraining draining status of executor
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder isDraining(final boolean isDraining) {
            this.m_isDraining = isDraining;
            return this;
        }

        /**
         * Sets the executor's terminating status.
         * @param isTerminating terminating status of executor
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder isTerminating(final boolean isTerminating) {
            this.m_isTerminating = isTerminating;
            return this;
        }

        /**
         * Sets the executor's CPU Load.
         * @param cpuLoad the executor's CPU load
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder cpuLoad(final double cpuLoad) {
            this.m_cpuLoad = cpuLoad;
            return this;
        }

        /**
         * Sets the executor's ips, replacing any previously set ones.
         * @param ips the ips of the executor
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder ips(final Collection<String> ips) {
            // Clearing before addAll makes the call replace rather than append; duplicates are
            // kept. A null argument throws NullPointerException from addAll after the list has
            // already been cleared.
            this.m_ips.clear();
            this.m_ips.addAll(ips);
            return this;
        }

        /**
         * Sets the executor's workflow state map.
         * @param workflowMap the executor's workflow map
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder workflowMap(final @Nullable Map<WorkflowState, Integer> workflowMap) {
            // Copying into an EnumMap detaches the builder from the caller's map and orders
            // entries by WorkflowState declaration order. A null key in the given map makes putAll
            // throw NullPointerException.
            if (workflowMap != null) {
                this.m_workflowMap = new EnumMap<>(WorkflowState.class);
                this.m_workflowMap.putAll(workflowMap);
            } else {
                // Null discards any earlier map, so build() gives an empty Optional.
                this.m_workflowMap = null;
            }
            return this;
        }

        /**
         * Sets the executor's group name.
         * @param executorGroupName the executor's group name
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorGroupName(final String executorGroupName) {
            this.m_executorGroupName = executorGroupName;
            return this;
        }

        /**
         * Sets the executor's group rules.
         * @param executorGroupRules the executor's group rules
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorGroupRules(final String executorGroupRules) {
            this.m_executorGroupRules = executorGroupRules;
            return this;
        }

        /**
         * Sets the executor's resources, replacing any previously set ones.
         * @param executorResources the executor's resources
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorResources(final Collection<String> executorResources) {
            // Same replace-not-append rule as ips(): a null argument throws after the list is
            // cleared.
            this.m_executorResources.clear();
            this.m_executorResources.addAll(executorResources);
            return this;
        }

        /**
         * Sets the executor's reservation rules.
         * @param executorReservationRules the executor's reservation rules
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorReservationRules(final String executorReservationRules) {
            this.m_executorReservationRules = executorReservationRules;
            return this;
        }

        /**
         * Sets the executor's uptime.
         * @param executorUptime the executor's uptime
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorUptime(final long executorUptime) {
            this.m_executorUptime = executorUptime;
            return this;
        }

        /**
         * Sets the executor's workspace path.
         * @param workspacePath the executor's workspace path
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder workspacePath(final String workspacePath) {
            this.m_workspacePath = workspacePath;
            return this;
        }

        /**
         * Sets the executor's workspace usable space.
         * @param freeWorkspaceDiskSpace the executor's workspace usable space
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder freeWorkspaceDiskSpace(final long freeWorkspaceDiskSpace) {
            this.m_freeWorkspaceDiskSpace = freeWorkspaceDiskSpace;
            return this;
        }

        /**
         * Sets the executor's workspace total space.
         * @param totalWorkspaceDiskSpace the executor's workspace total space
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder totalWorkspaceDiskSpace(final long totalWorkspaceDiskSpace) {
            this.m_totalWorkspaceDiskSpace = totalWorkspaceDiskSpace;
            return this;
        }

        /**
         * Sets the executor's temp directory location path.
         * @param tempDirPath the executor's temp directory location path
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder tempDirPath(final String tempDirPath) {
            this.m_tempDirPath = tempDirPath;
            return this;
        }

        /**
         * Sets the executor's temp directory usable space.
         * @param freeTempDirDiskSpace the executor's temp directory usable space
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder freeTempDirDiskSpace(final long freeTempDirDiskSpace) {
            this.m_freeTempDirDiskSpace = freeTempDirDiskSpace;
            return this;
        }

        /**
         * Sets the executor's temp directory total space.
         * @param totalTempDirDiskSpace the executor's temp directory total space
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder totalTempDirDiskSpace(final long totalTempDirDiskSpace) {
            this.m_totalTempDirDiskSpace = totalTempDirDiskSpace;
            return this;
        }

        /**
         * Sets the executor's connector version.
         * @param executorConnectorVersion the executor's connector version
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder executorConnectorVersion(final String executorConnectorVersion) {
            this.m_executorConnectorVersion = executorConnectorVersion;
            return this;
        }

        /**
         * Sets the executor's AP version.
         * @param analyticsPlatformVersion the executor's version of the AP
         * @return this builder instance for chaining
         */
        public ExecutorInfoBuilder analyticsPlatformVersion(final String analyticsPlatformVersion) {
            this.m_analyticsPlatformVersion = analyticsPlatformVersion;
            return this;
        }

        @Override
        public @NonNull ExecutorInfo build() {
            // The constructor resets this builder afterwards, so the same builder can be reused
            // for the next executor.
            return new ExecutorInfo(this);
        }

        @Override
        protected void reset() {
            super.reset();
            m_executorId = null;
            m_executorName = null;
            // Same defaults as the field initializers, so a reused builder starts out like a new
            // one.
            m_requestedCoreTokens = -1;
            m_receivedCoreTokens = -1;
            m_heapUsage = -1;
            m_cpuLoad = -1;
            m_isDraining = false;
            m_isTerminating = false;
            // A fresh list, not clear(): the last built instance still views the old list, and
            // clearing it would empty that instance's ips.
            m_ips = new ArrayList<>();
            // Dropping the reference leaves the previous instance's map intact.
            m_workflowMap = null;
            m_executorGroupName = null;
            m_executorGroupRules = null;
            // Fresh list for the same reason as m_ips.
            m_executorResources = new ArrayList<>();
            m_executorReservationRules = null;
            m_executorUptime = -1;
            m_workspacePath = null;
            m_freeWorkspaceDiskSpace = -1;
            m_totalWorkspaceDiskSpace = -1;
            m_tempDirPath = null;
            m_freeTempDirDiskSpace = -1;
            m_totalTempDirDiskSpace = -1;
            m_executorConnectorVersion = null;
            m_analyticsPlatformVersion = null;
        }
    }
}
