package com.talbetia.enterprise.server.rest.api.v4;

/**
 * Class holding information about the Application REST API features.
 *
 */
public class ServerFeatures {

    /** Header key for the server features response header. */
    public static final String FEATURE_HEADER = "KNIME-Server-Features";

    /**
     * Constant for features header in case user is admin. Contains all available features.
     */
    public static final String ADMIN_HEADER = "KNIME-Is-Admin";

    /**
     * Key for the user and group permissions feature.
     */
    public static final String USER_PERMISSIONS_FEATURE = "User-Permissions";

    /**
     * Key for the time filter feature.
     */
    public static final String TIME_FILTER_FEATURE = "Time-Filter";

    /**
     * Key for the send mail action feature.
     */
    public static final String SEND_MAIL_ACTION_FEATURE = "SendMailAction";

    /**
     * Key for the save report action feature.
     */
    public static final String SAVE_REPORT_ACTION_FEATURE = "SaveReportAction";

    /**
     * Key for the shared workflow configuration feature. This is used for version shortcut and public shares.
     */
    public static final String WORKFLOW_CONFIGURATION = "WorkflowConfiguration";

    /**Key for the properties feature for jobs*/
    public static final String PROPERTIES_FEATURE = "Properties";

    /**
     * Key for the scheduled_jobs_permissions feature. This is used for the schedule jobs tab view.
     */
    public static final String SCHEDULED_JOBS_PERMISSIONS = "ScheduledJobPermissions";

    /**
     * Key for the job reset feature. This is used for the schedule jobs tab view.
     */
    public static final String RESET_JOB = "ResetJob";

    /**
     * Private constructor for utility class.
     */
    private ServerFeatures() {
    }

}
