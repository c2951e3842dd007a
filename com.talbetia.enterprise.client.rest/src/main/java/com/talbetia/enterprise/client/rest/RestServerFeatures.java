/*
 * Answers server capability queries by sending HTTP OPTIONS requests to REST endpoints and caching
 * each answer in a nullable field the first time it is asked. The two probes, isResourceAvailable
 * and getFeaturesOfEndpoint, resolve their path against either the execution address or the
 * authenticator's REST address of the shared RestServerContent, which also creates the web client.
 * The first probe checks the response status and the Allow header. The second probe collects the
 * comma-separated tokens of the KNIME-Server-Features header. Several capabilities are fixed
 * constants, and serialization is refused.
 */
package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.client.api.ServerFeatures;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.Version;

/**
 * {@link ServerFeatures} implementation for interacting with the server via REST API.
 */
class RestServerFeatures implements ServerFeatures {

    /**
     * Supplies both base addresses and the authorized clients, so every probe depends on this
     * content's connection state.
     */
    private final RestServerContent m_serverContent;

    /**
     * Each field stays null until its method first probes the server, and later calls return the
     * cached value. If a probe throws, the field remains null, so the next call sends the request
     * again.
     */
    private Boolean m_supportsExecution;
    private Boolean m_supportsTrashBin;
    private Boolean m_supportsSnapshots;
    private Boolean m_supportsAdvancedScheduling;
    private Boolean m_supportsOpenAPI;
    private Boolean m_supportsTimeScheduleFilter;
    private Boolean m_supportsPerUserPermissions;
    private Boolean m_supportsSendMailAction;
    private Boolean m_supportsSaveReportAction;
    private Boolean m_supportsRepositoryItemProperties;
    private Boolean m_supportsWorkflowConfiguration;
    private Boolean m_supportsScheduledJobsPermissions;
    private Boolean m_supportsResetJob;

    /**
     * Null until serverVersion is first called, after which the cached version is returned without
     * asking the authenticator again.
     */
    private Version m_serverVersion;

    RestServerFeatures(final RestServerContent serverContent) {
        m_serverContent = serverContent;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Externalization is not supported, so any attempt to serialize this object this way fails
        // with an UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsExecution() {
        if (m_supportsExecution == null) {
            // The jobs path is resolved against the execution address. A 404 caches false, and a
            // successful OPTIONS response whose Allow header lists GET, POST, PUT or DELETE caches
            // true.
            m_supportsExecution = isResourceAvailable("/v4/jobs/", true);
        }
        return m_supportsExecution;
    }

    /**
     * @return {@code true} if execution is supported.
     */
    @Override
    public boolean supportsReportGeneration() {
        // This shares the cached execution answer, so it costs at most one OPTIONS request
        // together with supportsExecution.
        return supportsExecution();
    }

    /**
    *
    * {@inheritDoc}
    */
    @Override
    public boolean supportsConfigurableReportExtensions() {
        return supportsExecution();
    }

    @Override
    public boolean supportsTrashBin() {
        if (m_supportsTrashBin == null) {
            m_supportsTrashBin = isResourceAvailable("/v4/trash/", false);
        }
        return m_supportsTrashBin;
    }

    @Override
    public boolean canHostMetanodeTemplates() {
        // Constant answer that sends no request.
        return true;
    }

    @Override
    public boolean canHostDataFiles() {
        return true;
    }

    @Override
    public boolean canProvideJobInfo() {
        return supportsExecution();
    }

    @Override
    public boolean supportsDefaultMountIDs() {
        return true;
    }

    @Override
    public boolean hasUserRightsManagement() {
        return true;
    }

    @Override
    public boolean supportsPermissionInheritance() {
        return true;
    }

    @Override
    public boolean supportsSnapshots() {
        if (m_supportsSnapshots == null) {
            m_supportsSnapshots = isResourceAvailable("/v4/repository/:snapshots", false);
        }
        return m_supportsSnapshots;
    }

    @Override
    public boolean respondsToRequests() {
        return true;
    }

    @Override
    public int maximumNumberOfUsers() {
        // No user limit is reported, so the maximum int value is returned.
        return Integer.MAX_VALUE;
    }

    @Override
    public String[] supportedReportFormats() {
        // An empty array reports that no report formats are supported.
        return new String[0];
    }

    @Override
    public Version serverVersion() {
        if (m_serverVersion == null) {
            // Asks the authenticator for the server information and keeps only the version from
            // it.
            m_serverVersion = m_serverContent.getAuthenticator().getServerInformation().getVersion();
        }
        return m_serverVersion;
    }

    @Override
    public boolean supportsAdvancedScheduling() {
        if (m_supportsAdvancedScheduling == null) {
            m_supportsAdvancedScheduling = isResourceAvailable("/v4/scheduled-jobs/", true);
        }
        return m_supportsAdvancedScheduling;
    }

    @Override
    public boolean supportsREST() {
        return true;
    }

    @Override
    public boolean supportsOpenAPI() {
        if (m_supportsOpenAPI == null) {
            m_supportsOpenAPI = isResourceAvailable("/v4/repository/:openapi", false);
        }
        return m_supportsOpenAPI;
    }

    @Override
    public boolean supportsTimeScheduleFilter() {
        if (m_supportsTimeScheduleFilter == null) {
            // The Set holds whole tokens, and contains compares exact strings. A header value
            // "Time-Filter,Foo" yields {"Time-Filter","Foo"} and matches. A value with a space
            // after the comma, such as "Foo, Time-Filter", yields " Time-Filter" and does not
            // match, because the tokens are not trimmed.
            m_supportsTimeScheduleFilter =
                getFeaturesOfEndpoint("/v4/scheduled-jobs/", true)
                .contains("Time-Filter");
        }
        return m_supportsTimeScheduleFilter;
    }

    @Override
    public boolean supportsUserPermissions() {
        if (m_supportsPerUserPermissions == null) {
            // Unlike the job-related checks, this path is resolved against the REST address rather
            // than the execution address.
            m_supportsPerUserPermissions =
                getFeaturesOfEndpoint("/v4/repository/:permissions", false)
                .contains("User-Permissions");
        }
        return m_supportsPerUserPermissions;
    }

    @Override
    public boolean supportsSendMailAction() {
        if (m_supportsSendMailAction == null) {
            // This shares the jobs endpoint with the other job checks, but each method has its own
            // cache, so each one sends its own OPTIONS request the first time it is called.
            m_supportsSendMailAction =
                getFeaturesOfEndpoint("/v4/jobs/", true)
                .contains("SendMailAction");
        }
        return m_supportsSendMailAction;
    }

    @Override
    public boolean supportsSaveReportAction() {
        if (m_supportsSaveReportAction == null) {
            m_supportsSaveReportAction =
                getFeaturesOfEndpoint("/v4/jobs/", true)
                .contains("SaveReportAction");
        }
        return m_supportsSaveReportAction;
    }

    @Override
    public boolean supportsRepositoryItemProperties() {
        if (m_supportsRepositoryItemProperties == null) {
            m_supportsRepositoryItemProperties =
                        getFeaturesOfEndpoint("/v4/repository/", false)
                        .contains("Properties");
        }
        return m_supportsRepositoryItemProperties;
    }

    @Override
    public boolean supportsScheduledJobsPermissions() {
        if (m_supportsScheduledJobsPermissions == null) {
            m_supportsScheduledJobsPermissions =
                        getFeaturesOfEndpoint("/v4/scheduled-jobs/", true)
                        .contains("ScheduledJobPermissions");
        }
        return m_supportsScheduledJobsPermissions;
    }

    @Override
    public boolean supportsWorkflowConfiguration() {
        if (m_supportsWorkflowConfiguration == null) {
            m_supportsWorkflowConfiguration =
                        getFeaturesOfEndpoint("/v4/scheduled-jobs/", true)
                        .contains("WorkflowConfiguration");
        }
        return m_supportsWorkflowConfiguration;
    }

    @Override
    public boolean supportsResetJob() {
        if (m_supportsResetJob == null) {
            m_supportsResetJob = getFeaturesOfEndpoint("/v4/jobs/", true).contains("ResetJob");
        }
        return m_supportsResetJob;
    }

    /**
     * Determines if the endpoint is available.
     * @param path - the relative path of the endpoint
     * @param forExecutionService - should the path used relative to the execution context
     * @return true if the endpoint is available, false otherwise.
     */
    private boolean isResourceAvailable(final String path, final boolean forExecutionService) {
        //if there is a 404 on the options request, the resource isn't available
        //if there is another non-successful status, an exception is thrown
        //otherwise it is available if the Allow header contains one of the CRUD methods
        WebClient client = null;
        @SuppressWarnings("resource")
        Response response = null;
        try {
            final String uri =
                    forExecutionService ? m_serverContent.getExecutionAddress()
                                              : m_serverContent.getAuthenticator().getRestAddress();
            client = m_serverContent.createClient(uri + path);
            response = client.options();
            // A 404 means the server lacks the endpoint, and it is reported as false rather than
            // as an error.
            if (response.getStatusInfo() == Response.Status.NOT_FOUND) {
                return false;
            } else if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                // Any other non-2xx status aborts the query. The response body is placed in the
                // message, and the caller's cache field stays unset.
                throw new RuntimeException("An error occurred while accessing the features for " + path + ": "
                                + response.readEntity(String.class));
            } else {
                final String allowHeader = response.getHeaderString("Allow");
                // The check is a substring test on the raw header. "GET, OPTIONS" gives true and
                // "OPTIONS, HEAD" gives false, and a null header counts as unavailable.
                if (allowHeader != null
                                && (allowHeader.contains("GET") || allowHeader.contains("POST")
                                                || allowHeader.contains("DELETE") || allowHeader.contains("PUT"))) {
                    return true;
                }
                return false;
            }
        } finally {
            // The finally block runs on every return and exception path, so the client and the
            // response are both closed regardless of the outcome.
            if (client != null) {
                client.close();
            }
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns a list of features for an endpoint
     *
     * @param path relative path to the endpoint
     * @param executionService true if relative to the exection endpoint, false if relative to the repository
     * @return a list of enabled features
     */
    @SuppressWarnings("unchecked")
    private Collection<String> getFeaturesOfEndpoint(final String path, final boolean executionService) {
        WebClient client = null;
        @SuppressWarnings("resource")
        Response response = null;
        try {
            final String uri =
                    executionService ? m_serverContent.getExecutionAddress()
                                              : m_serverContent.getAuthenticator().getRestAddress();
            client = m_serverContent.createClient(uri + path);
            response = client.options();
            if (response.getStatusInfo() == Response.Status.NOT_FOUND) {
                // A missing endpoint yields an empty list, so every contains check on it answers
                // false without an exception.
                return Collections.emptyList();
            } else if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new RuntimeException("An error occurred while accessing the features for " + path + ": "
                                + response.readEntity(String.class));
            } else {
                // The header can occur several times, so this is the list of its values, and it is
                // null when the header is absent.
                final List<Object> featureHeaders = response.getHeaders().get("KNIME-Server-Features");
                if (featureHeaders != null) {
                    // Nulls are dropped, each value is split on commas, and the tokens are
                    // collected into a Set. For example, headers "A,B" and "B" give {"A","B"}.
                    final Collection<String> features =
                                    featureHeaders.stream()
                                                .filter(o -> o != null)
                                                .map(Object::toString)
                                                .flatMap(s -> Stream.of(s.split(",")))
                                                .collect(Collectors.toSet());
                    return features;
                }
                return Collections.emptyList();
            }
        } finally {
            if (client != null) {
                client.close();
            }
            if (response != null) {
                response.close();
            }
        }
    }

}
