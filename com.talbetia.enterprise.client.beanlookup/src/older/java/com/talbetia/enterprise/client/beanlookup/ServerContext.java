/*
 * Manages client sessions with a remote EJB application server. Each distinct host, port and user
 * gets one cached ServerContext from getServerContext, which sets up a JNDI InitialContext over
 * CORBA. login must succeed before the public bean getters are used, since they call
 * checkLoggedIn. login checks that the host is reachable, authenticates, compares client and
 * server versions, and clears the logged-in flag of every other cached context. The getters look
 * beans up by interface name and, based on the server version or the cached ServerFeatures, may
 * wrap an older bean behind a newer interface; static helpers compare version strings and unwrap
 * nested remote exceptions.
 */
package com.talbetia.enterprise.client.beanlookup;

import com.talbetia.enterprise.client.api.ExecutionSchedulerBeanRemote;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.IWelcomeResponse;
import com.talbetia.enterprise.client.api.RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.ServerFeaturesResponse;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WelcomeRequest;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowExecutorBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.beanlookup.wrapper35.RepositoryBeanPre35;
import com.talbetia.enterprise.client.beanlookup.wrapper35.SchedulerBeanPre38;
import com.talbetia.enterprise.client.beanlookup.wrapper35.WorkflowUploadBeanPre37;
import com.talbetia.enterprise.utility.ExecutorException;
import com.sun.appserv.security.ProgrammaticLogin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.eclipse.core.runtime.Platform;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Holds the naming context, login handle and per-session state for one host, port and user;
 * instances are only built through getServerContext, which caches them in m_serverContexts.
 */
public final class ServerContext {
    private static final Logger LOGGER = Logger.getLogger(ServerContext.class.getName());
    
    /** The oldest server version this client can connect to. */
    private static final int[] MINIMUM_SERVER_VERSION = {3, 4, 1};
    
    /** The oldest server version that supports metanode templates. */
    private static final int[] MINIMUM_TEMPLATE_SERVER_VERSION = {3, 4};
    
    /**
     * Name of the system property that selects the authentication realm; it is read once, in the
     * static initializer.
     */
    public static final String PROPERTY_AUTH_REALM_NAME_DEFAULT = "com.talbetia.enterprise.server.client.realm";
    
    public static final String DEFAULT_REALM = "file";

    /**
     * Realm passed to every login call; the static initializer sets it to the property value or to
     * DEFAULT_REALM.
     */
    public static String REALM;

    static {
        String s = null;
        try {
            // Reading a system property can throw, for example under a security manager; the
            // exception is logged and s stays null, so the default realm is used.
            s =  System.getProperty(PROPERTY_AUTH_REALM_NAME_DEFAULT);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read java property \"" 
                    + PROPERTY_AUTH_REALM_NAME_DEFAULT + "\": " + e.getMessage(), e);
        }
        // A missing or empty property value falls back to the "file" realm.
        if (s == null || s.length() <= 0) {
            REALM = DEFAULT_REALM;
        } else {
            LOGGER.fine("Using realm \"" + s + "\"");
            REALM = s;
        }
        
        // Set an anonymous Configuration instance.
        Configuration.setConfiguration(new Configuration() {
            // Replaces the JVM-wide JAAS configuration: a login named "certificate" uses the
            // client certificate module, and every other name uses the client password module,
            // both REQUIRED with debug off.
            public AppConfigurationEntry[] getAppConfigurationEntry(
                    final String name) {
                Map<String, Boolean> options = new HashMap<String, Boolean>();
                options.put("debug", Boolean.FALSE);

                if ("certificate".equals(name)) {
                    return new AppConfigurationEntry[] { new AppConfigurationEntry(
                            "com.sun.enterprise.security.auth.login.ClientCertificateLoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };

                } else {
                    return new AppConfigurationEntry[] { new AppConfigurationEntry(
                            "com.sun.enterprise.security.auth.login.ClientPasswordLoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
                }
            }

            // Nothing to reload, because the entries are built anew on each
            // getAppConfigurationEntry call.
            public void refresh() {
            }
        });
        // The cache is a blank static final, so it is assigned here; each context is both key and
        // value, so that a freshly built probe with equal host, port and user finds the cached
        // instance.
        m_serverContexts = new ConcurrentHashMap<ServerContext, ServerContext>();
    }

    /**
     * Assigned only by createInitialContext, which getServerContext calls before caching the
     * context.
     */
    private InitialContext m_ctx;

    /**
     * Created on the first login and reused by later logins and by logout.
     */
    private ProgrammaticLogin m_auth = null;

    private final String m_host;

    /**
     * Zero means no port was given; the ORB then uses its own default, while checkConnection
     * probes 3700.
     */
    private final int m_port;

    private final String m_user;

    private boolean m_isAdmin = false;

    /**
     * Atomic because login on one context clears this flag on other contexts, and isLoggedIn reads
     * it without synchronization.
     */
    private AtomicBoolean m_isLoggedIn = new AtomicBoolean(false);

    /**
     * Set by checkVersion during login; for servers older than 3.5 it is copied into the locally
     * built ServerFeatures.
     */
    private boolean m_canHostMetaNodeTemplates = false;

    /**
     * Filled on first use by getServerFeatures_private and then reused; logout does not clear it.
     */
    private ServerFeatures m_serverFeatures;

    private static final Map<ServerContext, ServerContext> m_serverContexts;
    
    /**
     * The constructor normalizes and validates the arguments (a missing user throws
     * IllegalArgumentException) before the cache lookup. For example, ("", 0, "bob") and (null,
     * -5, "bob") both become localhost:0 for bob and return the same cached instance; only a new
     * instance gets an InitialContext.
     */
    public static ServerContext getServerContext(final String host, final int port, final String user)
            throws IOException {
        ServerContext sc = new ServerContext(host, port, user);
        ServerContext existingSc = m_serverContexts.get(sc);
        if (existingSc != null) {
            return existingSc;
        }
        sc.createInitialContext();
        m_serverContexts.put(sc, sc);
        return sc;
    }
    
    /** Checks the connection to the server specified by host and port.
     * Throws an IOException if connection can't be established.
     * @param host to connect to.
     * @param port to connect to
     * @throws IOException if the connection can't be established
     * @throws UnknownHostException if host can't be identified */
    private static void checkConnection(final String host, final int port) throws IOException, UnknownHostException {
        Socket socket = new Socket();
        // A port of zero or less is probed on 3700.
        int p = port > 0 ? port : 3700; // default port
        try {
            // Waits at most 10000 ms to connect and sends nothing; the finally block closes the
            // socket whether or not the connect succeeds.
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), p), 10000); // 10 sec time out 
        } finally {
            socket.close();
        }
    }

    /**
     * Returns the first cached context whose flag is set, or null if none is. Because login clears
     * the flag on every other context, at most one is normally logged in.
     */
    public static ServerContext getAuthenticatedServerContext() {
        for (ServerContext sc : m_serverContexts.values()) {
            if (sc.isLoggedIn()) {
                return sc;
            }
        }
        return null;
    }

    private ServerContext(final String host, final int port, final String user)
            throws IllegalArgumentException {
        // A null or empty host becomes "localhost", so equals and hashCode never see a null host.
        if (host == null || host.isEmpty()) {
            m_host = "localhost";
        } else {
            m_host = host;
        }

        // Every non-positive port collapses to 0, so such contexts compare equal.
        if (port > 0) {
            m_port = port;
        } else {
            m_port = 0;
        }
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("The user must be specified");
        } else {
            m_user = user;
        }
    }

    /**
     * Sets up the application server's serial naming factory with the ORB's initial host and, when
     * given, port. A NamingException is rethrown as IllegalArgumentException, with "<no details>"
     * in place of a null message.
     */
    private void createInitialContext() {
        // set up the naming context.
        Properties properties = new Properties();
        properties.setProperty("java.naming.factory.initial",
                "com.sun.enterprise.naming.SerialInitContextFactory");
        properties.setProperty("java.naming.factory.url.pkgs",
                "com.sun.enterprise.naming");
        properties
                .setProperty("java.naming.factory.state",
                        "com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl");
        properties.setProperty("org.omg.CORBA.ORBInitialHost", m_host);
        if (m_port > 0) {
            properties.setProperty("org.omg.CORBA.ORBInitialPort",
                    Integer.toString(m_port));
        }
        try {
            m_ctx = new InitialContext(properties);
            String msg = "Created intial context for host " + m_host;
            if (m_port > 0) {
                msg += " on port " + m_port;
            }
            LOGGER.info(msg);
        } catch (NamingException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            throw new IllegalArgumentException("Unable to connect to " + m_host
                    + ":" + msg, e);
        }
    }

    /**
     * Servers that do not respond to requests get the older RepositoryBeanRemote, wrapped in
     * RepositoryBeanPre35 so callers always receive a Server2RepositoryBeanRemote.
     */
    public Server2RepositoryBeanRemote getRemoteRepository() {
        checkLoggedIn();
        if (!getServerFeatures().respondsToRequests()) {
            // Return the deprecated bean if requests are not supported
            return new RepositoryBeanPre35(getBean(RepositoryBeanRemote.class));
        }
        return getBean(Server2RepositoryBeanRemote.class);
    }

    /**
     * Guard used by every public bean getter. The flag is set only at the end of a successful,
     * uncancelled login and is cleared by logout or by another context's login.
     */
    private void checkLoggedIn() {
        if (!m_isLoggedIn.get()) {
            throw new IllegalStateException("Not logged in to server " + m_host);
        }
    }

    public WorkflowDownloadBeanRemote getWorkflowDownloadBean() {
        checkLoggedIn();
        return getBean(WorkflowDownloadBeanRemote.class);
    }

    /**
     * The version check picks the bean. For a server at "3.6.2", the comparison with {3, 7} finds
     * 6 < 7 and returns false, so the older upload bean is wrapped in WorkflowUploadBeanPre37;
     * "3.7" or newer gets the direct bean.
     */
    public Server2WorkflowUploadBeanRemote getWorkflowUploadBean() {
        checkLoggedIn();
        // Use deprecated bean if server is pre 3.7
        if (!isSameOrNewerVersion(new int[]{3, 7}, getServerFeatures().serverVersion())) {
            return new WorkflowUploadBeanPre37(getBean(WorkflowUploadBeanRemote.class));
        } else {
            return getBean(Server2WorkflowUploadBeanRemote.class);
        }
    }

    public FileDownloadBeanRemote getFileDownloadBean() {
        checkLoggedIn();
        return getBean(FileDownloadBeanRemote.class);
    }

    /**
     * Throws UnsupportedOperationException, rather than returning null, when the server features
     * say data files cannot be hosted.
     */
    public FileUploadBeanRemote getFileUploadBean() {
        checkLoggedIn();
        // Return the bean only if the server supports the file uploads
        if (!getServerFeatures().canHostDataFiles()) {
            throw new UnsupportedOperationException(
                    "Can't get FileUploadBean: " + "Server does not support file upload.");
        }
        return getBean(FileUploadBeanRemote.class);
    }

    public WorkflowExecutorBeanRemote getExecutorBean() {
        checkLoggedIn();
        return getBean(WorkflowExecutorBeanRemote.class);
    }

    /**
     * Servers older than 3.7 (same comparison as the upload bean) get ExecutionSchedulerBeanRemote
     * wrapped in SchedulerBeanPre38.
     */
    public SchedulerBeanRemote getSchedulerBean() {
        checkLoggedIn();
        
        // Return bean from older version if server is pre 3.7
        if (!ServerContext.isSameOrNewerVersion(new int[]{3, 7}, getServerFeatures().serverVersion())) {
            return new SchedulerBeanPre38(getBean(ExecutionSchedulerBeanRemote.class));
        } else {
            return getBean(SchedulerBeanRemote.class);
        }
    }

    /**
     * Throws IllegalStateException when the server features say job information can't be provided.
     */
    public WorkflowPoolManagerBeanRemote getWorkflowPoolBean() {
        checkLoggedIn();
        if (!getServerFeatures().canProvideJobInfo()) {
            throw new IllegalStateException("The connected server can't "
                    + "provide the requested job information");
        }
        return getBean(WorkflowPoolManagerBeanRemote.class);
    }

    public ServerPermissionsRemote getPermissionsBean() {
        checkLoggedIn();
        return getBean(ServerPermissionsRemote.class);
    }
    
    /* No login check; used during login. */
    private VersionCheckerBeanRemote getVersionCheckerBean_private() {
        return getBean(VersionCheckerBeanRemote.class);
    }

    public VersionCheckerBeanRemote getVersionCheckerBean() {
        checkLoggedIn();
        return getBean(VersionCheckerBeanRemote.class);
    }

    @SuppressWarnings("unchecked")
    private <T> T getBean(final Class<T> beanterface) {
        try {
            String bName = beanterface.getName();
            return (T)m_ctx.lookup(bName);
        } catch (NamingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Starts a new session with the server and attempts to login as a given
     * user with the given password.
     * 
     * @param password user password
     * @param cancelFlag aborts the login when set
     * @throws Exception If an error occurs.
     */
    public synchronized void login(final String password,
            final AtomicBoolean cancelFlag) throws Exception {
        // A context that is already logged in must call logout first; the steps below run in a
        // fixed order: reachability probe, authentication, version check, welcome or hello call,
        // then setting the flag.
        if (m_isLoggedIn.get()) {
            throw new IllegalStateException("Already logged in to server "
                    + m_host + ". Can't login again.");
        }
        // Reset state
        m_isLoggedIn.set(false);
        // Fails fast with an IOException if the host cannot be reached, before any authentication
        // is tried.
        checkConnection(m_host, m_port);
        m_isAdmin = false;

        if (m_auth == null) {
            m_auth = new ProgrammaticLogin();
        }
        LOGGER.fine("Login request for user \"" + m_user + "\" (realm: \""
                + REALM + "\")");
        // Mark all other contexts as logged out.
        for (ServerContext otherContext : m_serverContexts.values()) {
            // Other contexts are marked logged out before this login is tried, so
            // getAuthenticatedServerContext no longer returns them even if this login fails.
            if (otherContext != this) {
                otherContext.m_isLoggedIn.set(false);
            }
        }
        m_auth.login(m_user, password, REALM, false);
        
        // A cancel during authentication logs out again and returns without setting the logged-in
        // flag.
        if (cancelFlag.get()) {
            // cancelled: log out again and abort the login
            m_auth.logout(); 
            return;
        }
        
        // Runs outside the try below, so its UnsupportedOperationException reaches the caller
        // without being rewrapped as a login failure.
        checkVersion();
        try {
            // Fetches and caches the server features, which the public getters later reuse.
            ServerFeatures serverFeatures = getServerFeatures_private(); // no login check since we are not logged in at this point yet.
            if ( serverFeatures.respondsToRequests()) {
                VersionCheckerBeanRemote beanRemote = getVersionCheckerBean_private();
                // Sends the client version string; a server reply of failure aborts the login with
                // the server's message.
                IWelcomeResponse response = beanRemote.welcomeLicenseCheck(new WelcomeRequest(getVersionString()));
                if (!response.success()) {
                    LOGGER.log(Level.SEVERE, response.getServerMessage().getMessage());
                    // Logging out first leaves the session unauthenticated, so a retry starts from
                    // a known state.
                    m_auth.logout(); // Perform logout so that we start off in a 'good' known state in case the user tries to (re-)login
                    throw new Exception(response.getServerMessage().getMessage());
                } else {
                    LOGGER.log(Level.INFO, response.getServerMessage().getMessage());
                }                 
            } else { // no request support
            	 // For servers without request support, a harmless repository call checks that the
            	 // credentials are actually accepted.
            	 getBean(RepositoryBeanRemote.class).sayHello("Client login test for user " 
            			 + m_user);
            }
        } catch (Exception e) {
            // Any failure in the block, including the failed welcome reply, is rethrown as a
            // generic Exception. A NO_PERMISSION anywhere in the unwrapped cause chain is reported
            // as a likely wrong password; otherwise the deepest cause's message is used.
            Throwable causeThrowable = getCauseThrowable(e);
            if (containsCause(causeThrowable, NO_PERMISSION.class)) {
                throw new Exception("Login failed for user \"" + m_user
                        + "\": no permission, probably the password is wrong", e);
            } else {
                throw new Exception("Login failed for user \"" + m_user
                        + "\": " + causeThrowable.getMessage(), e);
            }        	
        }
        
        // Cancellation is checked again because the remote calls above may take time; a late
        // cancel still logs out.
        if (cancelFlag.get()) {
            // cancelled: log out again
            m_auth.logout(); 
        } else {
            // The flag is set before the admin query. That query runs through getBean directly,
            // and any failure there leaves m_isAdmin false without failing the login.
            m_isLoggedIn.set(true);
            try {
                m_isAdmin = getBean(ServerPermissionsRemote.class).isAdmin();
            } catch (Exception e) {
                // We can still login without the ServerPermissionsRemote bean.
                LOGGER.fine("Failed to retrieve ServerPermission bean for user "
                        + m_user + ". Assuming 'not admin'!");
            }
        }
    }

    /** Checks the client version with the server - throws an UnsupportedOperationException in case
     * the client/server combination is incompatible. */
    private void checkVersion() throws IllegalStateException {
        // Example: a client "3.7.1" against a server that supports it and reports "3.6.0" passes
        // both checks. If the server reports "3.4.0", the comparison with {3, 4, 1} finds 0 < 1
        // and throws.
        String clientVersion = getVersionString();
        String serverVersion = "";
        boolean supported = false;
        // If the version bean cannot be queried at all, the method returns without any check, and
        // m_canHostMetaNodeTemplates keeps its previous value.
        try {
            VersionCheckerBeanRemote versionChecker = getVersionCheckerBean_private();
            supported = versionChecker.supportsVersion(clientVersion);
            serverVersion = versionChecker.getVersion();
            m_canHostMetaNodeTemplates = isSameOrNewerVersion(MINIMUM_TEMPLATE_SERVER_VERSION, serverVersion);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Could not retrieve server version.");
            return;
        }

        // A client version the server rejects throws UnsupportedOperationException, with both
        // versions in the message.
        if (!supported) {
            throw new UnsupportedOperationException("Client version "
                    + clientVersion + " is not supported by the server " + "(" + serverVersion + ").");
        }

        // Servers below 3.4.1 are rejected, with one exception: exactly "3.4" is allowed when the
        // host name contains either of the two listed domains.
        if (!isSameOrNewerVersion(MINIMUM_SERVER_VERSION, serverVersion)) {  
            // A 3.4 server is still accepted on the public and community hosts
            if ("3.4".equals(serverVersion) && (m_host.contains("publicserver.vendor.example") || m_host.contains("community.vendor.example"))) {
                return;
            }
            
            throw new UnsupportedOperationException("Server version " + serverVersion
                    + " is not supported by the client " + "(" + clientVersion + ").");
        }
    }
    
    /**
     * @deprecated The minimum version template/metanode hosting works
     *             from now on, this is always true
     * @return True, if this server correctly handles metanode templates.
     */
    @Deprecated()
    public boolean canHostMetaNodeTemplates() {
        // Stays false until a login's checkVersion has read a server version of 3.4 or newer.
        return m_canHostMetaNodeTemplates ;
    }

    /**
     * @param referenceVersion A reference version, e.g. {3, 5, 0}
     * @param version The version to be checked against the referenceVersion, e.g. "3.5.3-SNAPSHOT"
     * @return True if version is the same as referenceVersion or newer
     */
    public static boolean isSameOrNewerVersion(final int[] referenceVersion, final String version){

        // A null reference or null version gives false.
        if(referenceVersion != null && version != null) {
            // Only the "-SNAPSHOT" suffix is removed before splitting; any other non-numeric
            // segment makes Integer.parseInt throw NumberFormatException.
            String v = version.replace("-SNAPSHOT","");

            String[] serverVersion = v.split("\\.");
                // Missing parts on either side count as 0, so "3.5" equals {3, 5, 0}. Example:
                // "3.5.3-SNAPSHOT" against {3, 5, 0} matches 3 and 5, then 3 > 0 returns true.
                for (int i = 0; i < Math.max(serverVersion.length, referenceVersion.length); i++) {

                    int serverRev;
                    if (i < serverVersion.length) {
                        serverRev = Integer.parseInt(serverVersion[i]);
                    } else {
                        serverRev = 0;
                    }

                    int referenceRev;
                    if (i < referenceVersion.length) {
                        referenceRev = referenceVersion[i];
                    } else {
                        referenceRev = 0;
                    }

                    // The version is higher - no need to compare further
                    if (serverRev > referenceRev) {
                        return true;
                    } else if (serverRev < referenceRev) {
                    // The version is lower - no need to compare further
                        return false;
                    }
                }
                // All parts were equal, which also counts as newer-or-same.
                return true; // Versions are the same
            }
        return false;
    }

    /**
     * Reads the Bundle-Version header of the named OSGi bundle and drops its last dot-separated
     * segment, so "3.7.1.qualifier" becomes "3.7.1"; a version without any dot makes substring
     * throw.
     */
    private String getVersionString() {
        Bundle eclipseCore = Platform.getBundle("com.talbetia.enterprise.client.glassfish");
        final String clientVersionString;
        String version = (String)eclipseCore.getHeaders().get(Constants.BUNDLE_VERSION);

        int dot = version.lastIndexOf('.');
        clientVersionString = version.substring(0, dot);
        return clientVersionString;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getUser() {
        return m_user;
    }

    /**
     * Same data as the private variant, but only after a login; the value is cached for the life
     * of this context.
     */
    public ServerFeatures getServerFeatures() {
        checkLoggedIn();
        return getServerFeatures_private();
    }
    
    /** private version of this function - no login check! */
    private ServerFeatures getServerFeatures_private(){
        // Servers at 3.5 or newer supply their own features. Older ones get a locally built
        // ServerFeaturesResponse(0) whose only explicitly set value is the template flag found by
        // checkVersion.
        if (m_serverFeatures == null) {
            VersionCheckerBeanRemote bean = getBean(VersionCheckerBeanRemote.class);
            String serverVersion = bean.getVersion();
            if (isSameOrNewerVersion(new int[] {3, 5}, serverVersion)) {
                m_serverFeatures = bean.getServerFeatures();
            } else {
                ServerFeaturesResponse sf = new ServerFeaturesResponse(0);
                sf.canHostMetanodeTemplates(m_canHostMetaNodeTemplates);
                m_serverFeatures = sf;
            }
        }
        return m_serverFeatures;
    }

    public boolean isAdmin() {
        checkLoggedIn();
        return m_isAdmin;
    }

    public boolean isLoggedIn() {
        return m_isLoggedIn.get();
    }

    /**
     * Throws IllegalStateException when not logged in. Local flags are cleared before the remote
     * logout, so this context counts as logged out even if the server call fails; that failure is
     * only logged.
     */
    public void logout() {
        checkLoggedIn();
        m_isLoggedIn.set(false);
        m_isAdmin = false;
        if (m_auth != null) {
            try {
                if (m_auth.logout(true)) {
                    LOGGER.info("Successfully logged out from server " + m_host
                            + " as user \"" + m_user + "\"");
                } else {
                    LOGGER.log(Level.SEVERE, "Logout failed for user \""
                            + m_user + "\"");
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "<no details>";
                }
                LOGGER.log(Level.SEVERE, "Logout failed for user \"" + m_user
                        + "\", reason " + msg, e);
            }
        }
    }

    /**
     * Compares port, host and user, the same three values getServerContext uses to find a cached
     * context.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ServerContext)) {
            return false;
        }
        ServerContext sc = (ServerContext)obj;
        if (sc.m_port != m_port) {
            return false;
        }
        if (!sc.m_host.equals(m_host)) {
            return false;
        }
        if (sc.m_user != null) {
            if (!sc.m_user.equals(m_user)) {
                return false;
            }
        } else if (m_host != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // XORs the host hash, the port and the user hash, so equal contexts always get equal
        // hashes.
        int h = m_host.hashCode();
        h = h ^ m_port;
        if (m_user != null) {
            h = h ^ m_user.hashCode();
        }
        return h;
    }
    
    /**
     * Creates a deep copy of the given Throwable, the deep copy is then checked for base causes. For 
     * example: An ExecutorException might have a WorkflowRuntimeException as a cause, which might have
     * a NO_PERMISSION as a cause. The last cause is returned in this case.
     * @param t Throwable to find cause for
     * @return Last cause of throwable
     */
    public static Throwable getCauseThrowable(final Throwable t) {
        // work on a deep copy of the throwable
        Throwable e = t;
        // A serialization round trip gives an independent copy to walk; if any step fails, for
        // example with a non-serializable cause, the original throwable is used.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os;
            os = new ObjectOutputStream(bos);
            os.writeObject(t);
            os.close();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            Object cloned = ois.readObject();
            e = (Throwable)cloned;
        } catch (Throwable t2) {
            LOGGER.log(Level.FINE, "Unable to clone throwable.", t2);
        }
        Throwable cause = e;
        // Unwraps known wrapper types one level per pass. Example: an ExecutorException caused by
        // a RemoteException whose cause is NO_PERMISSION steps to the RemoteException, then to
        // NO_PERMISSION, which is returned because it is not a wrapper.
        while (e != null) {
            if (e instanceof EJBException) {
                // an EJBException caused by a marshalling error is kept as it is
                if (e.getCause() instanceof MARSHAL) {
                    break;
                } else {           
                    EJBException ejbE = (EJBException)e;
                    cause = ejbE.getCausedByException();
                }
            } else if (e instanceof RemoteException) {
                RemoteException se = (RemoteException)e;
                if (se.getCause() != null) {
                    cause = se.getCause();
                } else {
                    cause = se.detail;
                }
            } else if (e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException)e).getTargetException();
            } else if (e instanceof ExecutorException) {
                cause = e.getCause();
            } else {
                cause = e;
                break;
            }
            // A wrapper that reports itself as its cause stops the loop instead of spinning.
            if (cause == e) {
                break;
            } else if (cause == null) {
                cause = e;
                break;
            } else {
                e = cause;
            }
        }
        return cause;
    }
    
    /**
     * Returns a user-friendly message of the last cause of the given throwable.
     * (see {@link ServerContext#getCauseThrowable(Throwable)}.
     * @param t Throwable to find last cause for.
     * @return user-friendly error message
     */
    public static String getCauseMessage(final Throwable t) {
        // NO_PERMISSION maps to a fixed authorization message; a null or empty message keeps the
        // generic fallback text.
        Throwable cause = getCauseThrowable(t);
        String message = "Unknow error occurred.";
        if (cause != null) {
            if (cause instanceof NO_PERMISSION) {
                message = "User is not authorized for this operation.";
            } else if (cause.getMessage() != null && !cause.getMessage().isEmpty()) {
                message = cause.getMessage();
            }
        }
        return message;
    }

    /**
     * Checks all base causes of t1 for one or equal class to causeClass.
     * @param t1 throwable to check all causes of
     * @param causeClass every cause is checked against this class
     * @return true if matching cause found, false otherwise
     */
    public static boolean containsCause(final Throwable t1, final Class<? extends Throwable> causeClass) {
        // Follows getCause links from t1 itself. isAssignableFrom also matches subclasses of
        // causeClass, and a self-referencing cause ends the walk with false.
        Throwable cause = t1;
        while (cause != null) {
            if (causeClass.isAssignableFrom(cause.getClass())) {
                return true;
            } else if (cause == cause.getCause()) {
                return false;
            } else {
                cause = cause.getCause();
            }
        }
        return false;
    }
}
