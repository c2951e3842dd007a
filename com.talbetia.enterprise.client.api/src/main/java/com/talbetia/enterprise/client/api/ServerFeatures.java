package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.Externalizable;

import org.knime.core.util.Version;

/**
 * Contains details about the features available on the server.
 * 
 * <p>
 * See {@link ServerFeaturesResponse} for a recommended implementation.
 */
public interface ServerFeatures extends Externalizable {

    /**
     * Deprecated, whether the server responds to requests.
     * 
     * @return whether the server responds to requests
     */
    @Deprecated
    boolean respondsToRequests();

    /**
     * Returns true if the current installation can execute workflow.
     * 
     * @return true if execution is supported
     */
    boolean supportsExecution();

    /**
     * Returns true if the current installation can generate reports using KNIME's reporting engine.
     * 
     * @return true if report generation is supported
     */
    boolean supportsReportGeneration();

    /**
     * @return {@code true} if the current installation supports configurable report extensions.
     */
    boolean supportsConfigurableReportExtensions();

    /**
     * Returns true if the current installation supports trash bin.
     * 
     * @return true if trash bin is supported
     */
    boolean supportsTrashBin();

    /**
     * Returns true if the current installation can store metanode templates.
     * 
     * @return true if metanode templates are supported
     */
    boolean canHostMetanodeTemplates();

    /**
     * Returns true if the current installation can store data files.
     * 
     * @return true if data files can be hosted
     */
    boolean canHostDataFiles();

    /**
     * Returns true if the current installation can provide information on the jobs handled by the server.
     * 
     * @return true if job information can be provided
     */
    boolean canProvideJobInfo();

    /**
     * Returns true if the current installation can provide the default mount points IDs supported when this mount
     * point is selected.
     * 
     * @return true if server can provide default mount points IDs
     */
    boolean supportsDefaultMountIDs();

    /**
     * Contains the maximum number of users allowed on this server installation. 0 if the number is unlimited.
     * 
     * @return a value greater than "0" if the maximum number of users is limited, otherwise "0"
     */
    int maximumNumberOfUsers();

    /**
     * Returns true if a user is allowed to edit the permissions of a workflow item.
     * 
     * @return true if permission can be changed
     */
    boolean hasUserRightsManagement();

    /**
     * Returns true if permissions can be set to "inherit permissions"
     * 
     * @return true if permissions can be set to "inherit permissions"
     */
    boolean supportsPermissionInheritance();

    /**
     * Returns true if the server supports (complete) snapshots (excluding partial workflow snapshots)
     * 
     * @return true if snapshots are supported
     */
    boolean supportsSnapshots();

    /**
     * Returns the formats that workflows on the server support when exporting reports.
     * 
     * Formats are returned as file extensions, e.g. "pdf" or "html".
     * 
     * @return a nonempty list of supported output formats for reports
     */
    String[] supportedReportFormats();

    /**
     * The server version. Note that the major, minor, and patch number can be accessed through this object.
     * 
     * @return the server version (never null)
     */
    Version serverVersion();

    /**
     * @return <code>true</code> if the server supports the reset execution job command
     */
    default boolean supportsResetJob() {
        // Off unless an implementation overrides it; no version gate applies here.
        return false;
    }

    /**
     * @return <code>true</code> if the server supports the mounting and access of REST resources
     */
    default boolean supportsREST() {
        // Example: 4.2.x gives false, while 4.3.0 and later give true. All version-gated defaults
        // rely on serverVersion being non-null, as its contract promises.
        return serverVersion().isSameOrNewer(new Version(4, 3, 0));
    }

    /**
     * @return <code>true</code> if the server supports generating its REST api definitions in the OpenAPI format
     */
    default boolean supportsOpenAPI() {
        // From 4.6.0 on; with these defaults, any server that passes this check also passes the
        // REST check above.
        return serverVersion().isSameOrNewer(new Version(4, 6, 0));
    }

    /**
     * Whether the server supports time schedule filter expressions (from server 4.9 onwards).
     *
     * @return <code>true</code> if time schedule filter expressions are supported
     */
    default boolean supportsTimeScheduleFilter() {
        // Uses the same 4.9.0 threshold as the user permissions check below, so the two defaults
        // always agree.
        return serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_49);
    }

    /**
     * Whether the server supports the user permissions feature (from server 4.9 onwards).
     *
     * @return <code>true</code> if user permissions feature is supported
     */
    default boolean supportsUserPermissions() {
        return serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_49);
    }

    /**
     * @return <code>true</code> if the server supports the send mail action
     */
    default boolean supportsSendMailAction() {
        // Gated on the shared VERSION_49 constant rather than a literal Version; the save report
        // check below uses the same constant.
        return serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_49);
    }

    /**
     * @return <code>true</code> if the server supports the save report action
     */
    default boolean supportsSaveReportAction() {
        return serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_49);
    }

    /**
     * @return <code>true</code> if the server supports the call workflow action
     */
    default boolean supportsCallWorkflowAction() {
        // Gated on VERSION_410; an implementation can override this to change the answer.
        return serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_410);
    }

    /**
     * @return <code>true</code> if the server supports using and returning any item's properties
     */
    default boolean supportsRepositoryItemProperties() {
        // These defaults have no version gate and stay false unless an implementation overrides
        // them.
        return false;
    }

    /**
     * @return <code>true</code> if the server supports workflow configuration
     */
    default boolean supportsWorkflowConfiguration() {
        return false;
    }

    /**
     * @return <code>true</code> if the server supports permissions on scheduled jobs
     */
    default boolean supportsScheduledJobsPermissions() {
        return false;
    }

    /**
     * @return <code>true</code> if the server supports advanced scheduling
     */
    default boolean supportsAdvancedScheduling() {
        return false;
    }
}
