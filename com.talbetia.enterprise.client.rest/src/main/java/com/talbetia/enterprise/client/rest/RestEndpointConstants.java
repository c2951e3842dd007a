/*
 * Collects the path fragments and names used to build REST endpoint addresses. Base locations
 * begin with "/v4/", sub-resource names begin with a colon, two suffixes begin with a slash, and
 * the remaining plain words are the values of the query fields. All fields are package-private, so
 * only code in this package can use them.
 */
package com.talbetia.enterprise.client.rest;

/** Contains constants needed to build all the endpoints. */
public final class RestEndpointConstants {

    // BASE

    static final String REPOSITORY_LOCATION = "/v4/repository/";

    static final String DEEP_QUERY = "deep";

    static final String PERMISSIONS_ENDPOINT = ":permissions";

    static final String PROPERTIES_ENDPOINT = ":properties";

    static final String CONFIGURATION_ENDPOINT = ":configuration";

    static final String CONFIGURATION_REPRESENTATION_ENDPOINT = ":configurationRepresentation";

    static final String PROPERTIES_LOCATION = "/v4/properties";

    // JOBS

    static final String WORKFLOW_JOBS_ENDPOINT = ":jobs";

    static final String SCHEDULED_JOBS_ENDPOINT = ":scheduled-jobs";

    static final String RESET_JOB_QUERY = "reset";

    static final String SAVE_JOB_AS_WORKFLOW_QUERY = "from-job";

    static final String ASYNC_EXECUTION_QUERY = "async";

    /**
     * JOBS_LOCATION and SCHEDULED_JOBS_LOCATION end with a slash, as do the repository,
     * deployments and trash locations, while PROPERTIES_LOCATION and JWT_LOCATION do not; code
     * joining more segments must respect that difference.
     */
    static final String JOBS_LOCATION = "/v4/jobs/";

    static final String SCHEDULED_JOBS_LOCATION = "/v4/scheduled-jobs/";

    // DEPLOYMENTS

    static final String DEPLOYMENTS_LOCATION = "/v4/deployments/";

    static final String DEPLOYMENTS_SCHEDULES_SUFFIX = "/schedules";

    // ACTIONS SPECIFIC

    static final String COPY_QUERY = "from-repository";

    static final String MOVE_QUERY = "move";

    static final String TRASH_LOCATION = "/v4/trash/";

    static final String RESTORE_FROM_TRASH_QUERY = "from-trash";

    static final String DELETE_PERMANENTLY_QUERY = "deletePermanently";

    static final String CANCEL_EXECUTION_SUFFIX = "/execution";

    static final String FROM_SNAPSHOT_QUERY = "from-snapshot";

    static final String DATA_ENDPOINT = ":data";

    static final String SNAPSHOTS_ENDPOINT = ":snapshots";

    static final String COMMENT_QUERY = "comment";

    static final String NAME_QUERY = "name";

    static final String JWT_LOCATION = "/v4/auth/jwt";

    static final String KEEP_HISTORY_QUERY = "keep-history";

    static final String CHANGE_PERMISSIONS_RECURSIVELY_QUERY = "recursive";

    static final String CHANGE_OWNER_QUERY = "changeOwner";

    static final String ASYNC_JOB_LOADING_QUERY = "asyncLoading";

    /**
     * The private constructor, together with the final class, blocks instances and subclasses, so
     * the fields are reached only statically.
     */
    private RestEndpointConstants() {
        // class with constants should have only private constructors
    }

}
