package com.talbetia.enterprise.client.beanlookup;

import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.api.ExecutionSchedulerBeanRemote;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.IWelcomeResponse;
import com.talbetia.enterprise.client.api.MountPointRequest;
import com.talbetia.enterprise.client.api.RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.ServerFeaturesResponse;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.VersionCheckerBeanRemote;
import com.talbetia.enterprise.client.api.WelcomeRequest;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.poolbean.WorkflowPoolManagerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.servercontrolbean.ServerControllerTestBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.beanlookup.wrapper35.RepositoryBeanPre35;
import com.talbetia.enterprise.client.beanlookup.wrapper35.SchedulerBeanPre38;
import com.talbetia.enterprise.client.beanlookup.wrapper35.WorkflowUploadBeanPre37;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.KnimeServerConstants;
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
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.eclipse.core.runtime.Platform;
import org.knime.core.util.Version;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.osgi.framework.Bundle;

/**
 * The {@link AbstractServerContext} of a server reached through the app server's naming service: looks the beans up by
 * their interface names and signs in with the app server's programmatic login.
 */
public final class ServerContext extends AbstractServerContext {

    /** Logger for this class. */
    private static final Logger LOGGER = Logger.getLogger(ServerContext.class.getName());

    /** The minimum supported server version. Everything up to (not including) this is not supported. */
    private static final Version MINIMUM_SERVER_VERSION = new Version(3, 4, 1);

    /** The minimum supported server version for metanode template support. Everything up to (not including) this is not supported. */
    private static final Version MINIMUM_TEMPLATE_SERVER_VERSION = new Version(3, 4, 0);

    /** java property name that can be passed in as -D to overwrite which realm
     * the client will use to authenticate with the server. */
    public static final String PROPERTY_AUTH_REALM_NAME_DEFAULT = "com.talbetia.enterprise.server.client.realm";

    /** the name of the default realm: "file". */
    public static final String DEFAULT_REALM = "file";

    /** realm that will be used to authenticate with the server. */
    public static String REALM;

    static {
        String realmProperty = null;
        try {
            realmProperty = System.getProperty(PROPERTY_AUTH_REALM_NAME_DEFAULT);
        } catch (final Exception e) {
            // maybe SecurityException
            LOGGER.log(Level.SEVERE,
                    "Unable to read java property \"" + PROPERTY_AUTH_REALM_NAME_DEFAULT + "\": " + e.getMessage(), e);
        }
        // An empty property counts as unset and falls back to "file".
        if ((realmProperty == null) || (realmProperty.length() <= 0)) {
            // set to default
            REALM = DEFAULT_REALM;
        } else {
            LOGGER.fine("Using realm \"" + realmProperty + "\"");
            REALM = realmProperty;
        }

        // Installs a JVM-wide JAAS configuration, replacing any existing one. The name
        // "certificate" gets the client certificate module and every other name the password
        // module, both REQUIRED and with debug off.
        Configuration.setConfiguration(new javax.security.auth.login.Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                final Map<String, Boolean> options = new HashMap<String, Boolean>();
                options.put("debug", Boolean.FALSE);
                if ("certificate".equals(name)) {
                    return new AppConfigurationEntry[]{
                            new AppConfigurationEntry(
                                    "com.sun.enterprise.security.auth.login.ClientCertificateLoginModule",
                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
                } else {
                    return new AppConfigurationEntry[]{
                            new AppConfigurationEntry(
                                    "com.sun.enterprise.security.auth.login.ClientPasswordLoginModule",
                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
                }
            }

            @Override
            public void refresh() {
            }
        });
    }

    /** Map of all known (succesfully instantiated) server contexts. */
    private static final Map<ServerContext, ServerContext> m_serverContexts =
            new ConcurrentHashMap<ServerContext, ServerContext>();

    /**
     * Returns the server context for the given host, port and user. An already known context is reused, otherwise
     * a new one with an initial naming context is created.
     *
     * @param host the server host, <code>localhost</code> if null or empty
     * @param port the server port, the default port if not positive
     * @param user the user name
     * @return the server context
     * @throws IOException
     */
    public static ServerContext getServerContext(final String host, final int port, final String user)
            throws IOException {
        // The new instance serves as the lookup key. It is cached only after its naming context is
        // created, so a failed creation leaves no entry.
        final ServerContext sc = new ServerContext(host, port, user);
        final ServerContext existing = m_serverContexts.get(sc);
        if (existing != null) {
            return existing;
        }
        sc.createInitialContext();
        m_serverContexts.put(sc, sc);
        return sc;
    }

    private static void checkConnection(final String host, int port) throws IOException, UnknownHostException {
        final Socket socket = new Socket();
        // A port of zero means unset. The connection check then probes 3700, while
        // createInitialContext omits the ORB port property.
        port = port > 0 ? port : 3700;
        socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 10000);
        socket.close();
    }

    /**
     * Returns any of the existing {@link ServerContext}s that successfully created an initial JNDI context and
     * logged in. If no such {@link ServerContext} exist <code>null</code> is returned.
     *
     * @return one random authenticated {@link ServerContext} or null
     */
    public static ServerContext getAuthenticatedServerContext() {
        // Returns the first match in the map's iteration order.
        for (final ServerContext sc : m_serverContexts.values()) {
            if (sc.isLoggedIn()) {
                return sc;
            }
        }
        return null;
    }

    private final String m_host;

    private final int m_port;

    private final String m_user;

    /**
     * flag indicating whether the user authenticated with this server context is an admin.
     */
    private boolean m_isAdmin = false;

    /** The authentication object. */
    private ProgrammaticLogin m_auth = null;

    /** Naming context. */
    private InitialContext m_ctx;

    /** true while logged in to the server. */
    private AtomicBoolean m_isLoggedIn = new AtomicBoolean(false);

    /** whether the server version supports metanode templates. */
    private boolean m_canHostMetaNodeTemplates = false;

    private ServerFeatures m_serverFeatures;

    /**
     * Host and port are normalised here, so null, "" and "localhost" give equal keys in the
     * context map. An empty user throws IllegalArgumentException even though getServerContext only
     * declares IOException.
     */
    private ServerContext(final String host, final int port, final String user) throws IllegalArgumentException {
        if ((host == null) || (host.isEmpty())) {
            this.m_host = "localhost";
        } else {
            this.m_host = host;
        }
        if (port > 0) {
            this.m_port = port;
        } else {
            this.m_port = 0;
        }
        if ((user == null) || (user.isEmpty())) {
            throw new IllegalArgumentException("The user must be specified");
        }
        m_user = user;
    }

    /**
     * Creates the initial naming context.
     */
    private void createInitialContext() {

        final Properties props = new Properties();

        props.setProperty("java.naming.factory.initial", "com.sun.enterprise.naming.SerialInitContextFactory");
        props.setProperty("java.naming.factory.url.pkgs", "com.sun.enterprise.naming");
        props.setProperty("java.naming.factory.state", "com.sun.corba.ee.impl.presentation.rmi.JNDIStateFactoryImpl");
        props.setProperty("org.omg.CORBA.ORBInitialHost", m_host);
        if (m_port > 0) {
            // With port 0 the ORB port property is left out entirely.
            props.setProperty("org.omg.CORBA.ORBInitialPort", Integer.toString(m_port));
        }
        try {
            m_ctx = new InitialContext(props);
            String msg = "Created intial context for host " + m_host;
            if (m_port > 0) {
                msg += " on port " + m_port;
            }
            LOGGER.info(msg);
        } catch (final NamingException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "<no details>";
            }
            // Failure surfaces as IllegalArgumentException, so getServerContext never caches this
            // context.
            throw new IllegalArgumentException("Unable to connect to " + m_host + ":" + msg, e);
        }
    }

    /**
     * Returns the remote repository bean.
     *
     * @return the repository bean.
     */
    public Server2RepositoryBeanRemote getRemoteRepository() {
        checkLoggedIn();
        ServerFeatures s = getServerFeatures();
        Version version = s.serverVersion();
        // Servers before VERSION_35 only offer the old repository bean, which is wrapped to the
        // newer interface.
        if (version.isSameOrNewer(KnimeServerConstants.VERSION_35)) {
            return getBean(Server2RepositoryBeanRemote.class);
        }
        return new RepositoryBeanPre35(getBean(RepositoryBeanRemote.class));
    }

    private void checkLoggedIn() {
        if (!m_isLoggedIn.get()) {
            throw new IllegalStateException("Not logged in to server " + m_host);
        }
    }

    /**
     * Returns the workflow download bean.
     *
     * @return a workflow download bean
     */
    public WorkflowDownloadBeanRemote getWorkflowDownloadBean() {
        checkLoggedIn();
        return getBean(WorkflowDownloadBeanRemote.class);
    }

    /**
     * Returns the workflow upload bean used to upload workflows to the server context. Delegates to
     * {@link #getBean(Class)}.
     *
     * @return a workflow upload bean.
     */
    public Server2WorkflowUploadBeanRemote getWorkflowUploadBean() {
        checkLoggedIn();
        // Servers before VERSION_37 get the old upload bean in a wrapper.
        return getServerFeatures().serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_37)
            ? getBean(Server2WorkflowUploadBeanRemote.class) : new WorkflowUploadBeanPre37(getBean(WorkflowUploadBeanRemote.class));
    }

    /**
     * Returns a file download bean. It's used to download files from the server context.
     *
     * @return a file download bean,
     */
    public FileDownloadBeanRemote getFileDownloadBean() {
        checkLoggedIn();
        return getBean(FileDownloadBeanRemote.class);
    }

    /**
     * Returns a file upload bean, which can be used to upload files to the server context.
     *
     * @return a file upload bean.
     */
    public FileUploadBeanRemote getFileUploadBean() {
        checkLoggedIn();
        // Fails here rather than returning a bean the server cannot serve.
        if (!getServerFeatures().canHostDataFiles()) {
            throw new UnsupportedOperationException(
                    "Can't get FileUploadBean: Server does not support file upload.");
        }
        return getBean(FileUploadBeanRemote.class);
    }

    /**
     * Returns the executor bean used to execute workflows on the server context. Delegates to {@link #getBean(Class)}.
     *
     * @return a workflow executor bean.
     */
    @Override
    public ExecutorBeanRemote getExecutorBean() {
        checkLoggedIn();
        return getBean(ExecutorBeanRemote.class);
    }

    /**
     * Returns a scheduler bean used to schedule workflows on this server context. Older servers get a wrapper around
     * their execution scheduler bean.
     *
     * @return a workflow scheduler bean.
     */
    public SchedulerBeanRemote getSchedulerBean() {
        checkLoggedIn();
        // Servers before VERSION_37 get their execution scheduler bean in a wrapper.
        return getServerFeatures().serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_37)
                ? getBean(SchedulerBeanRemote.class)
                : new SchedulerBeanPre38(getBean(ExecutionSchedulerBeanRemote.class));
    }

    /**
     * Returns a workflow poolbean for starting and managing remote 'poolable' workflows.
     *
     * @return new {@link WorkflowPoolManagerBeanRemote} implementation
     */
    public WorkflowPoolManagerBeanRemote getWorkflowPoolBean() {
        checkLoggedIn();
        if (!getServerFeatures().canProvideJobInfo()) {
            throw new IllegalStateException("The connected server can't provide the requested job information");
        }
        return getBean(WorkflowPoolManagerBeanRemote.class);
    }

    /**
     * Returns a permission bean.
     *
     * @return new {@link ServerPermissionsRemote} bean
     */
    public ServerPermissionsRemote getPermissionsBean() {
        checkLoggedIn();
        return getBean(ServerPermissionsRemote.class);
    }

    /**
     * Returns the Trash Bean
     *
     * @return {@link TrashBeanRemote}
     */
    public TrashBeanRemote getTrashBean() {
        checkLoggedIn();
        return getBean(TrashBeanRemote.class);
    }

    /**
     * Skips checkLoggedIn because login uses it before the context is marked logged in.
     */
    private VersionCheckerBeanRemote getVersionCheckerBean_private() {
        return getBean(VersionCheckerBeanRemote.class);
    }

    /**
     * Returns the version checker bean to check the version of this server context with the version of the client.
     *
     * @return a version checker bean.
     */
    public VersionCheckerBeanRemote getVersionCheckerBean() {
        checkLoggedIn();
        return getBean(VersionCheckerBeanRemote.class);
    }

    public VersioningBeanRemote getVersioningBean() {
        checkLoggedIn();
        return getBean(VersioningBeanRemote.class);
    }

    public ServerControllerTestBeanRemote getServerControllerTestBeanRemote() {
        checkLoggedIn();
        return getBean(ServerControllerTestBeanRemote.class);
    }

    /**
     * Returns a bean instance for the given bean remote interface <code>beanterface</code>.
     * <p>
     * Beans are looked up using the fully qualified name of their remote interface.
     * </p>
     *
     * @param <T> type of the bean to get.
     * @param beanterface a class literal of the bean class
     * @return a bean instance
     * @throws RuntimeException if the remote bean cannot be looked up
     */
    private <T> T getBean(final Class<T> beanterface) {
        try {

            final String bName = beanterface.getName();
            // The JNDI name is the interface's fully qualified name. The cast is unchecked, so a
            // mismatched bound object fails with ClassCastException in the caller.
            return (T)m_ctx.lookup(bName);

        } catch (final NamingException e) {
            // Naming failures become unchecked, so the bean getters need no throws clause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Performs the login request on the remote server with the given password. It is assumed that an initial context
     * has been established earlier. If a problem occurred an exception is thrown.
     *
     * @param password the password to authenticate user
     * @param cancelFlag checked after the login and again before finishing -- if it is set, the server context logs
     *        out again.
     * @throws Exception
     * @throws IllegalStateException if this instance is already logged in and not logged out
     *
     */
    public synchronized void login(final String password, final AtomicBoolean cancelFlag) throws Exception {
        if (m_isLoggedIn.get()) {
            throw new IllegalStateException(
                    "Already logged in to server " + m_host + ". Can't login again.");
        }
        m_isLoggedIn.set(false);


        // A plain TCP connect runs first, so an unreachable host fails within 10 seconds instead
        // of inside the login call.
        checkConnection(m_host, m_port);

        m_isAdmin = false;
        if (m_auth == null) {
            m_auth = new ProgrammaticLogin();
        }
        LOGGER.fine("Login request for user \"" + m_user + "\" (realm: \"" + REALM + "\")");

        // mark all other server contexts as logged out
        for (ServerContext otherContext : m_serverContexts.values()) {
            // Every other context is marked logged out before authenticating, so a successful
            // login leaves at most this one reporting logged in. This happens even if the login
            // below fails or is cancelled.
            if (otherContext != this) {
                otherContext.m_isLoggedIn.set(false);
            }
        }

        m_auth.login(m_user, password, REALM, false);
        // On cancel right after authentication the session is dropped and the method returns
        // normally without marking this context logged in. Callers must check isLoggedIn rather
        // than wait for an exception.
        if (cancelFlag.get()) {
            m_auth.logout();
            return;
        }
        // checkVersion must run before getServerFeatures_private. For servers older than
        // VERSION_35 the feature set is built from the template flag that checkVersion sets.
        checkVersion();
        try {
            ServerFeatures features = getServerFeatures_private();
            if (features.serverVersion().isSameOrNewer(KnimeServerConstants.VERSION_37)) {
                // From VERSION_37 on, the server checks the client version and license. An
                // unsuccessful answer fails the login with the server's own message.
                IWelcomeResponse welcome = getVersionCheckerBean_private().welcomeLicenseCheck(
                    new WelcomeRequest(getVersionString(), this));

                if (!welcome.success()) {
                    LOGGER.log(Level.SEVERE, welcome.getServerMessage().getMessage());
                    // rethrow the server's message
                    throw new Exception(welcome.getServerMessage().getMessage());
                } else {
                    LOGGER.log(Level.INFO, welcome.getServerMessage().getMessage());
                }
            } else {
                // Older servers have no welcome check, so this call serves as the login test; any
                // exception counts as a failed login.
                getBean(RepositoryBeanRemote.class).sayHello("KNIME login test for user " + m_user);
            }

        } catch (final Exception e) {
            // The remote session and the cached features are dropped, so a failed login leaves
            // neither behind.
            m_auth.logout();
            m_serverFeatures = null;
            Throwable causeThrowable = getCauseThrowable(e);

            // A NO_PERMISSION anywhere in the cause chain is reported as a probable wrong
            // password. Other failures carry the unwrapped cause's message.
            if (containsCause(causeThrowable, NO_PERMISSION.class)) {
                throw new Exception("Login failed for user \"" + m_user + "\": no permission, probably the"
                        + " password is wrong", e);
            } else {
                throw new Exception("Login failed for user \"" + m_user + "\": " + causeThrowable.getMessage(), e);
            }
        }

        // Second cancel check after the handshake, with the same silent return.
        if (cancelFlag.get()) {
            m_auth.logout();
            return;
        }
        m_isLoggedIn.set(true);
        // The context is already marked logged in here. A failing admin lookup leaves the user as
        // non-admin but does not undo the login.
        try {
            final ServerPermissionsRemote remotePermissionBean =
                    getBean(ServerPermissionsRemote.class);
            m_isAdmin = remotePermissionBean.isAdmin();
        } catch (final Exception e) {
            // permission bean not available, so print message to debug and don't throw an exception.
            LOGGER.fine("Failed to retrieve ServerPermission bean for user " + m_user + ". Assuming 'not admin'!");
        }
    }

    private void checkVersion() throws IllegalStateException {
        final String clientVersion = getVersionString();
        Version serverVersion = new Version(0, 0, 0);
        boolean supported = false;
        final VersionCheckerBeanRemote versionChecker;
        try {
            versionChecker = getVersionCheckerBean_private();
            supported = versionChecker.supportsVersion(clientVersion);
            serverVersion = new Version(versionChecker.getVersion());
            m_canHostMetaNodeTemplates = serverVersion.isSameOrNewer(MINIMUM_TEMPLATE_SERVER_VERSION);
        } catch (Exception e) {
            // If the server version cannot be read, the check is skipped and login continues. The
            // template flag then keeps its previous value.
            LOGGER.log(Level.FINE, "Could not retrieve server version.");
            return;
        }

        if (!supported) {
            throw new UnsupportedOperationException("Client version " + clientVersion
                    + " is not supported by the server " + "(" + serverVersion + ").");
        }
        // Servers below MINIMUM_SERVER_VERSION are rejected. The one exception is a server
        // reporting exactly VERSION_34 on one of the two hosts named below.
        if (!serverVersion.isSameOrNewer(MINIMUM_SERVER_VERSION)) {
            if (KnimeServerConstants.VERSION_34.equals(serverVersion)
                    && (m_host.contains("shared-demo.example") || m_host.contains("forum-demo.example"))) {
                // the public servers are accepted with this version
                return;
            }
            throw new UnsupportedOperationException("Server version " + serverVersion
                    + " is not supported by the client " + "(" + clientVersion + ").");
        }
    }

    /**
     * @return <code>true</code> if the connected server supports metanode templates, <code>false</code> otherwise
     */
    @Deprecated
    public boolean canHostMetaNodeTemplates() {
        return m_canHostMetaNodeTemplates;
    }

    private String getVersionString() {
        final Bundle eclipseCore = Platform.getBundle("com.talbetia.enterprise.client.glassfish");
        final String version = (String)eclipseCore.getHeaders().get("Bundle-Version");
        // Drops the last dot-separated segment; for example, bundle version "3.7.2.qualifier"
        // gives "3.7.2". The bundle version must contain a dot.
        return version.substring(0, version.lastIndexOf('.'));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServerAddress() {
        return m_host + ":" + m_port;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkConnection() throws IOException {
        checkConnection(m_host, m_port);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalIPAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) { // NOSONAR no address to tell
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientType getClientType() {
        return ClientType.Explorer;
    }

    /**
     * Returns the server host name for the {@link ServerContext} to the given server.
     *
     * @return host name
     */
    public String getHost() {
        return m_host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return m_port;
    }

    /**
     * Returns the user name of this {@link ServerContext}.
     *
     * @return user name
     */
    public String getUser() {
        return m_user;
    }

    /**
     * Returns the feature set of the server context.
     *
     * @return the server context feature set.
     */
    @Override
    public ServerFeatures getServerFeatures() {
        // while logging in, the features are read before the welcome request, which is written with them
        if (m_serverFeatures == null) {
            checkLoggedIn();
        }
        return getServerFeatures_private();
    }

    /**
     * No login check here, since login calls this before setting the logged-in flag.
     */
    private ServerFeatures getServerFeatures_private() {

        // Features are fetched once and cached. Logout and a failed login clear the cache, so the
        // next login asks the server again.
        if (m_serverFeatures == null) {
            VersionCheckerBeanRemote bean = getBean(VersionCheckerBeanRemote.class);
            Version serverVersion = new Version(bean.getVersion());
            if (serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_35)) {
                m_serverFeatures = bean.getServerFeatures();
            } else {
                // Older servers cannot report their features, so only the metanode template flag
                // is filled in, taken from the earlier version check.
                ServerFeaturesResponse sf = new ServerFeaturesResponse(0);
                sf.canHostMetanodeTemplates(m_canHostMetaNodeTemplates);
                m_serverFeatures = sf;
            }
        }
        return m_serverFeatures;
    }

    /**
     * Returns true if the user connected with this client is an administrator and can perform additional actions
     * inaccessible to normal users (e.g. changing permissions of folders).
     *
     * @return true if the user performing this call to the server is an administrative user
     */

    public boolean isAdmin() {
        checkLoggedIn();
        return m_isAdmin;
    }

    /** @return true if current user have logged in, false otherwise. */
    public boolean isLoggedIn() {
        return m_isLoggedIn.get();
    }


    /** logs out. throws IllegalStateException if not logged in. */
    public void logout() {
        checkLoggedIn();
        // Local state is cleared before the remote logout, so the context counts as logged out
        // even if that call fails. Such failures are only logged.
        m_isLoggedIn.set(false);
        m_isAdmin = false;
        m_serverFeatures = null;

        if (m_auth != null) {
            try {
                if (m_auth.logout(true)) {
                    LOGGER.info("Successfully logged out from server " + m_host
                            + " as user \"" + m_user + "\"");
                } else {
                    LOGGER.log(Level.SEVERE, "Logout failed for user \"" + m_user
                            + "\"");
                }
            } catch (final Exception e) {
                // the exception is logged and ignored.
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "<no details>";
                }
                LOGGER.log(Level.SEVERE, "Logout failed for user \"" + m_user + "\", reason " + msg, e);
            }
        }

    }

    /**
     * Retrieves the default mount point ID from the server if the server supports it. Otherwise the first part of
     * the host name is returned, or <code>null</code> if the host is an IPv4 address.
     *
     * @return ID of default mount point
     */

    public String getDefaultMountPointID() {
        // Requires being logged in on both paths, because getServerFeatures checks it.
        if (getServerFeatures().supportsDefaultMountIDs()) {
            VersionCheckerBeanRemote versionCheckerBean = getVersionCheckerBean();
            return versionCheckerBean.getDefaultMountPointID(new MountPointRequest()).getDefaultMountPointID();
        } else {
            String standardDefault = m_host;
            // pattern to match ipv4 addresses
            Pattern ipPattern = Pattern.compile("^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$");

            if (ipPattern.matcher(m_host).matches()) {
                // if an ipv4 address, there is no default mount point ID,
                // and "null" should be returned
                return null;
            }

            int firstDot = m_host.indexOf('.');
            // "srv.example.com" gives "srv". A host without a dot, or starting with a dot, is
            // returned whole.
            if (firstDot > 0) {
                standardDefault = m_host.substring(0, firstDot);
            }

            return standardDefault;
        }
    }


    /**
     * Equality on port, host and user lets each instance act as its own key in m_serverContexts.
     * hashCode combines the same fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ServerContext)) {
            return false;
        }
        final ServerContext sc = (ServerContext)obj;
        if ((sc.m_port != m_port)) {
            return false;
        }
        if (!sc.m_host.equals(m_host)) {
            return false;
        }
        if (sc.m_user != null) {
            if (!sc.m_user.equals(m_user)) {
                return false;
            }
        } else {
            if (m_host != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        int h = m_host.hashCode();
        h = h ^ m_port;
        if (m_user != null) {
            h = h ^ m_user.hashCode();
        }
        return h;
    }

    /**
     * Check to see which, if any, of the exceptions from the provided throwable, is the cause. This will parse down the
     * exception until it finds the most probable cause, instead of just looking through one level of the exception.
     *
     * @param t The exception to examine.
     * @return the most probable cause
     */
    public static Throwable getCauseThrowable(final Throwable t) {
        Throwable e = t;
        //create a clone of the throwable for parsing (so we don't modify the original):
        try {
            // The throwable is examined through a serialized copy so the original is not altered.
            // If serialization fails, the original is examined instead.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(t);
            os.close();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream is = new ObjectInputStream(bis);
            Object copy = is.readObject();
            e = (Throwable)copy;
        } catch (Throwable ex) {
            LOGGER.log(Level.FINE, "Unable to clone throwable.", ex);
        }
        //evaluate the most important cause:
        Throwable cause = e;
        while (e != null) {
            if (e instanceof EJBException) {
                // A marshalling failure is kept as the EJB exception itself rather than unwrapped.
                if (e.getCause() instanceof MARSHAL) {
                    // if the cause is a marshalling error, we stick to this
                    cause = e;
                } else {
                    EJBException ejbE = (EJBException)e;
                    cause = ejbE.getCausedByException();
                }
            } else if (e instanceof RemoteException) {
                RemoteException se = (RemoteException)e;
                if (se.getCause() != null) {
                    cause = se.getCause();
                } else {
                    // Without a chained cause, the nested exception in the detail field is used.
                    cause = se.detail;
                }
            } else if (e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException)e).getTargetException();
            } else if (e instanceof ExecutorException) {
                cause = e.getCause();
            } else {
                // Any throwable of another type is itself taken as the cause.
                cause = e;
                break;
            }
            // Stops when unwrapping yields the same object.
            if (cause == e) {
                // avoid endless loop
                break;
            }
            // no deeper cause, keep the current one
            if (cause == null) {
                // When unwrapping yields null, the wrapper itself is returned.
                cause = e;
                break;
            }
            e = cause;
        }
        return cause;
    }

    /**
     * For a given exception, returns a nice error message in respect of the cause.
     * @param t The throwable to build the message from.
     * @return a string with the error (to be propagated to the user).
     */
    public static String getCauseMessage(final Throwable t) {

        Throwable cause = getCauseThrowable(t);
        String message = "Unknow error occurred.";
        if (cause != null) {
            // NO_PERMISSION gets a fixed text. A null or empty message keeps the generic text.
            if (cause instanceof NO_PERMISSION) {
                message = "User is not authorized for this operation.";
            } else {
                if (cause.getMessage() != null && !cause.getMessage().isEmpty()) {
                    message = cause.getMessage();
                }
            }
        }
        return message;
    }

    /**
     * Checks whether the throwable or one of its causes is of the given class.
     *
     * @param t1 the throwable to examine
     * @param causeClass the class to look for
     * @return true if a matching cause was found
     */
    public static boolean containsCause(final Throwable t1, final Class<? extends Throwable> causeClass) {
        Throwable cause = t1;
        while (cause != null) {
            // Subclasses of causeClass match too.
            if (causeClass.isAssignableFrom(cause.getClass())) {
                return true;
            }
            // A throwable that is its own cause ends the walk.
            if (cause == cause.getCause()) { // avoid possibility of infinite loops
                return false;
            }
            cause = cause.getCause();
        }
        return false;
    }
}
