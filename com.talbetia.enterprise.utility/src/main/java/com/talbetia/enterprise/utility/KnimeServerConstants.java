package com.talbetia.enterprise.utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.knime.core.util.Version;

/** Fixed constants for server repository and server workspace directories.
 * 
 */
public final class KnimeServerConstants {
    
    /**
     * Static initializers run in source order, so LOGGER must stay above the static block, which
     * logs through it; moved below, it would still be null there.
     */
    private static final Logger 
        LOGGER = Logger.getLogger(KnimeServerConstants.class.getName());
    
    /**
     * Looked up through the class loader; the file must define PROPERTY_KNIME_SERVER_VERSION for a
     * real version to be reported.
     */
    private static final String SERVER_PROPERTIES_FILE = "server.properties";
    
    private static final String PROPERTY_KNIME_SERVER_VERSION = "com.talbetia.server.version";

    static {
    	
        // Stays null unless the key is found, which makes line 98 fall back to "unknown".
        String version = null;
        // Declared outside the try so the finally block can close it.
        InputStream in = null;
        // getResourceAsStream returns null when the resource is missing; Properties.load(null)
        // then throws NullPointerException, which the catch below turns into a warning and the
        // "unknown" version.
        try {
            in = KnimeServerConstants.class.getClassLoader()
                .getResourceAsStream(SERVER_PROPERTIES_FILE);
            Properties props = new Properties();
            props.load(in);
            // Properties.get returns Object; values read by load are Strings, so the cast below
            // holds for loaded entries.
            Object v = props.get(PROPERTY_KNIME_SERVER_VERSION);
            if (v != null) {
                version = (String)v;
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure here, such as a missing file or a malformed
            // escape, from aborting class initialization. An aborted initialization would make
            // every later use of this class fail for the life of the JVM.
            LOGGER.log(Level.WARNING, "Server properties file '"
                    + SERVER_PROPERTIES_FILE + "' could not be read. "
                    + "Reason: " + t.getMessage());
        } finally {
            // in is null when the resource was not found, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // A failed close is only logged; the version has already been read by then.
                    LOGGER.log(Level.WARNING, "Input stream could not be closed");
                }
            }
        }
        // KNIME_SERVER_VERSION is a blank final, so it must be assigned exactly once on every
        // path. That is why the assignment sits after the try/finally instead of inside it.
        // Assigning by simple name before the textual declaration is legal in a static
        // initializer.
        KNIME_SERVER_VERSION = version != null ? version : "unknown";
    }
    
    /** KNIME Server version, read from the server properties file
     * ("server.properties"), or "unknown" if it cannot be read.
     */
    public static final String KNIME_SERVER_VERSION;
    
    
    /** Name of file in node directory that contains all settings. */
    public static final String KNIME_WORKFLOW_FILE = "workflow.knime";
    /** Name of file in node directory that contains template node. */

    public static final String TEMPLATE_FILE = "template.knime";
    /** Name of file in node directory that contains the node's report. */

    public static final String KNIME_REPORT_FILE = "default_report.rptdesign";
    /** Name of file in node directory that contains meta info about node. */

    public static final String KNIME_NODE_FILE = "node.xml";
    /** Name of file in node directory that contains the actual node settings. */

    public static final String KNIME_NODE_SETTINGS = "settings.xml";
    
    /** Name of the preferences file stored in each workflow's directory. Used
     * to store timeout, memory policy, user accounts, credentials, etc. */
    public static final String PREFERENCE_FILENAME = ".preferences.epf";
 
    /** Name of the ini file for a running workflow, such as RMI port number, 
     * UUID etc. */
    public static final String WORKFLOW_INIFILE = "flow_exec.ini";

    /** Name of the INI file that contains run-time properties. */
    public static final String KNIME_INIFILE = "knime.ini";

    /** Name of the file that is used to cancel execution. */
    public static final String CANCEL_FILENAME = ".cancel";
    
    /** System property key that determines where workflow repository is
     * located. */
    public static final String SYSPROPERTY_WORKFLOW_REPOSITORY_ROOT =
        "com.talbetia.server.repository_path";
    
    /** System property key that determines location of actual application. */
    public static final String SYSPROPERTY_KNIME_EXECUTABLE =
                "com.talbetia.server.knime_exe";

    /** System property key that determines users who can start servers. */
    public static final String SYSPROPERTY_KNIME_ADMIN_USERS =
            "com.talbetia.server.server_admin_users";

    /** System property key that determines group of users who can start 
     * servers. */
    public static final String SYSPROPERTY_KNIME_ADMIN_GROUP =
            "com.talbetia.server.server_admin_group";

    /** System property for sudo command, not used on Windows. */
    public static final String SYSPROPERTY_SUDO_CMD 
        = "com.talbetia.server.sudo_cmd";
    
    /** System property that indicates that the default cache should be waiting 
     *  in the foreground.  This should be set only during testing, where 
     *  the client is outside of the cache JVM.
     */
    public static final String CLIENT_FSCACHE_FOREGROUND_UPDATE =
        "com.talbetia.enterprise.client.filesystem.waitForCacheUpdate";

    /** Default path for sudo command (Unix). */
    public static final String DEFAULT_SUDO_CMD_PATH 
        = "/usr/bin/sudo";
    
    /** System property for the chmod command to execute on Unix systems to
     * make a file executable. */
    public static final String SYSPROPERTY_CHMOD_CMD
        = "com.talbetia.server.chmod_cmd";
    /** Default path for chmod command. */
    public static final String DEFAULT_CHMOD_CMD_PATH = "/bin/chmod";

    /** System property that allows a particular port only for RMI between
     * controller and clients (by default a random port is picked). */
    public static final String SYSPROPERTY_KNIME_RMI_PORT =
        "com.talbetia.server.rmi_port";
    
    /** System property that disables the VM file lock. */
    public static final String SYSPROPERTY_DISABLE_VM_FILE_LOCK =
        "knime.disable.vmfilelock";
    
    /** System property that indicates up to how many instance the RMI objects
     * should support 'null' objects directly (without launching process). */
    public static final String SYSPROPERTY_KNIME_RMI_MAX_INSTANCES =
        "com.talbetia.server.rmi_max_instances";
    /** System property that describes the maximum time a job may be kept in
     * memory before it is persisted or disposed. */
    public static final String SYSPROPERTY_MAX_JOB_MEMTIME =
        "com.talbetia.server.job.max_time_in_memory";
    /** System property that describes the maximum lifetime of a job. */
    public static final String SYSPROPERTY_MAX_JOB_LIFETIME =
        "com.talbetia.server.job.max_lifetime";
    /** System property that specifies the maximum time to live of an executing 
     * controller-executor (in minutes). */
    public static final String SYSPROPERTY_MAX_EXECUTOR_LIFETIME =
        "com.talbetia.server.executor.max_lifetime";

    /** System property that defines the location of the Knime oda driver wsdl 
     * file. */
    public static final String SYSPROPERTY_KNIME_ODA_WSDL = 
        "com.talbetia.server.oda_wsdl";
    
    /** System property that defines the receive request timeout - in seconds - of 
     * JAX-WS calls. */
    public static final String SYSPROPERTY_RECEIVE_TIMEOUT = 
        "com.talbetia.server.read_timeout";
    
    /** Default value for receive timeout (keep forever). */
    public static final int DEFAULT_RECEIVE_TIMEOUT = 0;
    /** Default max. lifetime of executor: 24h */
    public static final int DEFAULT_MAX_EXECUTOR_LIFETIME = 24 * 60;
    
    
    /** This system property, when being set to "true", disables the copy of the
     * workflow from the repository to the executor, i.e. the workflow is
     * executed in the repository directly. */
    public static final String SYSPROPERTY_DONT_COPY_WORKFLOW_ON_EXEC =
        "com.talbetia.server.executor.dontcopy";
    
    /** System property key that sets the optional sketcher page key. */
    public static final String SYSPROPERTY_SKETCHER_PAGE =
        "com.talbetia.server.sketcher_page";
    /** System property key that sets the optional sketcher size (
     * <code>WxH</code>). Omit this property if size is not interesting. 
     * */
    public static final String SYSPROPERTY_SKETCHER_SIZE =
        "com.talbetia.server.sketcher_size";
    /** System property key that provides the label of the selected
     * school/company etc (used in welcome page).
     * */
    public static final String SYSPROPERTY_TITLE_LABEL =
        "com.talbetia.server.title_label";
    /** System property to disable the report preview feature. */
    public static final String SYSPROPERTY_DISABLE_REPORT_PREVIEW =
        "com.talbetia.server.disable_report_preview";
    /** System property to disable warning/error message display. */
    public static final String SYSPROPERTY_DISABLE_WARNING_MESSAGES =
        "com.talbetia.server.disable_warning_messages";
    /** System property to enable automatic updating of the linked meta node. */ 
    public static final String SYSPROPERTY_UPDATE_METANODE_LINKS_ON_LOAD =
        "com.talbetia.server.update_links_on_load";
    
    
    /** Relative path in node directory for report images. */
    public static final String REPORT_IMAGES_DIR = "report/images";
    
    /** Separator character for model and job ID. */
    public static final String ID_SEPARATOR = ";";
    
    /** Used as identifier (first field) for the workflow relative path. */
    public static final String IDENT_WORKFLOW = "WF";
    /** Used as identifier (first field) for the log file. */
    public static final String IDENT_LOGFILE = "LOG";
    /** Used as identifier (first field) for the err file. */
    public static final String IDENT_ERRFILE = "ERR";
    /** Used as identifier (first field) for the out file. */
    public static final String IDENT_OUTFILE = "OUT";

    //////////////////////////////////////////////////////
    // Workflow status
    //////////////////////////////////////////////////////
    /** Workflow status request. */
    public static final String WORKFLOW_STATUS = "getWorkflowStatus";
    /** Workflow status message executing. */
    public static final String WORKFLOW_STATUS_EXECUTING = "EXECUTING";
    /** Workflow status message executed. */ 
    public static final String WORKFLOW_STATUS_EXECUTED = "EXECUTED";
    /** Workflow status message configured. */ 
    public static final String WORKFLOW_STATUS_CONFIGURED = "CONFIGURED";
    /** Workflow status message idle. */
    public static final String WORKFLOW_STATUS_IDLE = "IDLE";
    /** Workflow status message unknown. */
    public static final String WORKFLOW_STATUS_UNKNOWN = "unknown";
    /** Where the status message goes. */
    public static final String STATUS_MESSAGE = "status_msg";
    /** Default status message. */
    public static final String MSG_NONE = "<no_msg>";

    //////////////////////////
    // Various strings
    //////////////////////////
    
    /** Content-type / mime-type end-of-file information: Used to signal a 
     * chunked record that it is the last one. */
    public static final String RECORD_END = "endOfFileInfo";
    /** Content-type / mime-type for display in the browser. */
    public static final String CONTENT_TEXT = "text/plain";
    /** Used in the RESTlet message, to signal a workflow type object (zipped). */
    public static final String CONTENT_WORKFLOW = "knime/workflow";  
    /** Serves sub type for straight binary files. */
    public static final String CONTENT_BINARY = "application"; 
    
    // the current prefix used for the knime filesystem provider
    /** Scheme to use for the knimefs:host style URIs. */
    public static final String KNIMEFS_SCHEME = "knimefs";

    /** Containes illegal file name characters. */
    public static final String ILLEGAL_FILENAME_CHARS = "*?#:\"<>|";
    
    /** Upload folder name. */
    public static final String UPLOAD_PATH = "UploadDestination";
    
    /** Name of zip file to upload. */
    public static final String UPLOAD_FLOWZIP = "UploadWorkflowZipFile";
    
    /** Name of folder to upload to. */
    public static final String UPLOAD_REPOSITORY = "UploadRepositoryName";
    
    
    //////////////////////////
    // Server versions
    //////////////////////////

    /** Server version 3.4. */
    public static final Version VERSION_34 = new Version(3, 4, 0);
    /** Server version 3.5. */
    public static final Version VERSION_35 = new Version(3, 5, 0);
    /** Server version 3.6. */
    public static final Version VERSION_36 = new Version(3, 6, 0);
    /** Server version 3.7. */
    public static final Version VERSION_37 = new Version(3, 7, 0);
    /** Server version 3.8. */
    public static final Version VERSION_38 = new Version(3, 8, 0);
    /** Server version 3.9. */
    public static final Version VERSION_39 = new Version(3, 9, 0);
    /** Server version 4.9. */
    public static final Version VERSION_49 = new Version(4, 9, 0);
    /** Server version 4.10. */
    public static final Version VERSION_410 = new Version(4, 10, 0);

    /** The ways a client can authenticate against the server. */
    public enum AuthenticationType {
        /** User name and password. */
        Credentials;
    }

    /**
     * Prevents instantiation; the class only holds constants and the version computed at class
     * load.
     */
    private KnimeServerConstants() {
        // private constructor, just constants
    }

}
