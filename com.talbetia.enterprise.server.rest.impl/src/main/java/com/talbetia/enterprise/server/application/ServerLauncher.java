package com.talbetia.enterprise.server.application;

import com.sun.enterprise.naming.RemoteBeanListener;
import com.talbetia.enterprise.server.admin.JdbcUserManager;
import com.talbetia.enterprise.server.admin.UserManager;
import com.talbetia.enterprise.server.beans.RemoteBeans;
import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.server.executor.ExecutorManager;
import com.talbetia.enterprise.server.jobs.ScheduledJobManager;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.jobs.WorkflowJobManagerImpl;
import com.talbetia.enterprise.server.licenses.LicenseServer;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.rest.impl.RESTApplication;
import com.talbetia.enterprise.server.tokens.TokenServer;
import com.talbetia.enterprise.server.util.ObjectStore;
import com.talbetia.enterprise.server.util.ServerLicenseHandler;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.IOException;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.SecureRandom;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceRoot.ResourceSetType;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.juli.FileHandler;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.glassfish.jersey.servlet.ServletContainer;
import org.knime.core.util.PathUtils;

/**
 * Starts the server: reads the settings, creates the services that {@link ApplicationContext} hands out and serves
 * {@link RESTApplication} at <code>&lt;context&gt;/rest/*</code> in an embedded Tomcat on localhost. Users sign in
 * with BASIC or with the server's tokens against the users database in the data folder.
 */
public final class ServerLauncher implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ServerLauncher.class.getName());

    /** The files of swagger-ui in its jar (org.webjars:swagger-ui, the version in the pom). */
    private static final String SWAGGER_UI = "/META-INF/resources/webjars/swagger-ui/5.35.1";

    private final Tomcat m_tomcat;

    private final String m_dbUrl;

    private final Handler m_logFile;

    private final WorkflowJobManagerImpl m_jobs;

    private final ExecutorManager<?> m_executors;

    private final Thread m_stopExecutors;

    private final RemoteBeanListener m_remoteBeans;

    private ServerLauncher(final Tomcat tomcat, final String dbUrl, final Handler logFile,
        final WorkflowJobManagerImpl jobs, final ExecutorManager<?> executors, final RemoteBeanListener remoteBeans) {
        m_tomcat = tomcat;
        m_remoteBeans = remoteBeans;
        m_dbUrl = dbUrl;
        m_logFile = logFile;
        m_jobs = jobs;
        m_executors = executors;
        m_stopExecutors = new Thread(executors::close, "Executor stop");
        Runtime.getRuntime().addShutdownHook(m_stopExecutors);
    }

    /**
     * Starts the server with the settings file and system properties, and waits until it is stopped.
     *
     * @param args not used
     * @throws Exception if the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        final ServerConfig config = ServerConfig.load();
        final ServerLauncher server = start(config);
        LOGGER.info("Server listening at http://localhost:" + server.getPort() + config.getContextPath() + "/rest"
            + ", remote API at port " + server.getRemotePort());
        server.m_tomcat.getServer().await();
    }

    /**
     * Starts the server.
     *
     * @param config the settings
     * @return the running server
     * @throws IOException if the data folder cannot be set up
     * @throws SQLException if the users database cannot be opened
     * @throws LifecycleException if Tomcat cannot start
     */
    public static ServerLauncher start(final ServerConfig config)
        throws IOException, SQLException, LifecycleException {
        final Path data = config.getDataRoot();
        // jobs do not outlive the server that ran them: the folders of an earlier run's jobs are no one's any more
        PathUtils.deleteDirectoryIfExists(data.resolve("jobs"));
        Files.createDirectories(config.getTempRoot());
        Files.createDirectories(config.getRepositoryRoot());
        Files.createDirectories(config.getClientProfilesRoot());
        // the server's log files (catalina.<date>.log), which GET /v4/admin/logs hands out
        final Path logs = data.resolve("logs");
        System.setProperty("catalina.logs", logs.toString());
        final Handler logFile = new FileHandler(logs.toString(), "catalina.", ".log");
        Logger.getLogger("").addHandler(logFile);
        System.setProperty(KnimeServerConstants.SYSPROPERTY_WORKFLOW_REPOSITORY_ROOT,
            config.getRepositoryRoot().toString());
        System.setProperty(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_USERS,
            config.get(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_USERS));
        System.setProperty(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_GROUP,
            config.get(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_GROUP));

        final String dbUrl = "jdbc:h2:" + data.resolve("users").resolve("users") + ";DB_CLOSE_DELAY=-1";
        final JdbcUserManager users = new JdbcUserManager(dbUrl);
        final String admin = config.get("server.admin_user");
        if (users.getUser(admin).isEmpty()) {
            final String adminGroup = config.get(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_GROUP);
            users.addUser(admin, config.get("server.admin_password"),
                adminGroup.isEmpty() ? List.of() : List.of(adminGroup));
        }

        final WorkflowRepositoryManager repository =
            new WorkflowRepositoryManager(new com.talbetia.enterprise.repository.WorkflowRepositoryManager());
        final ServerLicenseHandler licenses = new ServerLicenseHandler();
        final LoginManager loginManager = new LoginManager();
        final ApplicationContext ctx = ApplicationContext.getDefault();
        ctx.registerService(ServerConfig.class, config);
        ctx.registerService(WorkflowRepositoryManager.class, repository);
        final ExecutorManager<?> executors = new ExecutorManager<>(config);
        final WorkflowJobManagerImpl jobs = new WorkflowJobManagerImpl(config, repository, executors);
        ctx.registerService(WorkflowJobManager.class, jobs);
        ctx.registerService(ExecutorManager.class, executors);
        ctx.registerService(ScheduledJobManager.class, new ScheduledJobManager(repository));
        ctx.registerService(UserManager.class, users);
        ctx.registerService(JdbcUserManager.class, users);
        ctx.registerService(LoginManager.class, loginManager);
        ctx.registerService(ServerLicenseHandler.class, licenses);
        ctx.registerService(LicenseServer.class, new LicenseServer(licenses));
        ctx.registerService(TokenServer.class, new TokenServer());
        ctx.registerService(ObjectStore.class, new ObjectStore(data.resolve("objects")));

        final Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(data.resolve("tomcat").toString());
        final Connector connector = new Connector();
        connector.setPort(config.getPort());
        connector.setProperty("address", "localhost");
        // the REST API's links carry repository paths with encoded slashes (%2F)
        connector.setEncodedSolidusHandling("passthrough");
        tomcat.setConnector(connector);

        // the web application's folder holds what the services write for clients, e.g. the web resources of jobs
        final Path webapp = Files.createDirectories(data.resolve("webapp"));
        final Context context = tomcat.addContext(config.getContextPath(), webapp.toString());
        final Wrapper jersey = Tomcat.addServlet(context, "rest", new ServletContainer());
        jersey.addInitParameter("javax.ws.rs.Application", RESTApplication.class.getName());
        jersey.addInitParameter("jersey.config.server.wadl.disableWadl", "true");
        jersey.setLoadOnStartup(1);
        context.addServletMappingDecoded("/rest/*", "rest");
        // the page that shows an OpenAPI document (...:openapi?showInUI=true): this jar's doc/index.html, which opens
        // the document given as "url" with the files of swagger-ui
        final WebResourceRoot resources = new StandardRoot(context);
        resources.createWebResourceSet(ResourceSetType.POST, "/rest/doc",
            ServerLauncher.class.getProtectionDomain().getCodeSource().getLocation(), "/doc");
        resources.createWebResourceSet(ResourceSetType.POST, "/rest/doc",
            ((JarURLConnection)ServerLauncher.class.getResource(SWAGGER_UI).openConnection()).getJarFileURL(),
            SWAGGER_UI);
        context.setResources(resources);
        Tomcat.addServlet(context, "doc", new DefaultServlet());
        context.addServletMappingDecoded("/rest/doc/*", "doc");
        Tomcat.addDefaultMimeTypeMappings(context);

        final JdbcUserRealm realm = new JdbcUserRealm(users);
        context.setRealm(realm);
        final LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        login.setRealmName("Workflow Server");
        context.setLoginConfig(login);
        context.setPreemptiveAuthentication(true);
        // the key the server signs its tokens with; the remote API's beans sign with it too
        final Key tokenKey = loadTokenKey(data);
        ctx.registerService(Key.class, tokenKey);
        context.getPipeline().addValve(new ServerAuthenticator(tokenKey, loginManager));
        // all of the REST API needs a signed-in user, except the entry points that tell clients how to sign in and
        // what the REST client's helpers fetch without signing in (client profiles and client licences)
        context.addConstraint(constraint(true, "/rest/*"));
        context.addConstraint(constraint(false, "/rest", "/rest/", "/rest/v4", "/rest/v4/", "/rest/v4/profiles",
            "/rest/v4/profiles/contents", "/rest/v4/licenses", "/rest/v4/licenses/*"));

        tomcat.start();
        // the remote API (EJB style): its users sign in against the same realm
        final RemoteBeanListener remoteBeans = RemoteBeans.start(config, realm::authenticate);
        executors.startInBackground();
        return new ServerLauncher(tomcat, dbUrl, logFile, jobs, executors, remoteBeans);
    }

    private static SecurityConstraint constraint(final boolean signInRequired, final String... patterns) {
        final SecurityConstraint c = new SecurityConstraint();
        final SecurityCollection collection = new SecurityCollection();
        for (String p : patterns) {
            collection.addPatternDecoded(p);
        }
        c.addCollection(collection);
        if (signInRequired) {
            c.addAuthRole(SecurityConstraint.ROLE_ALL_AUTHENTICATED_USERS);
            c.setAuthConstraint(true);
        }
        return c;
    }

    /** The key the server signs its tokens with, created on the first start and kept in the data folder. */
    private static Key loadTokenKey(final Path data) throws IOException {
        final Path file = data.resolve("token.key");
        if (!Files.exists(file)) {
            final byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.write(file, key);
        }
        return new SecretKeySpec(Files.readAllBytes(file), "HmacSHA256");
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return m_tomcat.getConnector().getLocalPort();
    }

    /**
     * @return the port of the remote API's listener
     */
    public int getRemotePort() {
        return m_remoteBeans.getPort();
    }

    /**
     * Stops the server, its schedule timer and its executor, closes the users database and the log file.
     *
     * @throws LifecycleException if Tomcat fails to stop
     * @throws SQLException if the users database fails to close
     * @throws IOException if the remote API's port fails to close
     */
    @Override
    public void close() throws LifecycleException, SQLException, IOException {
        m_remoteBeans.close();
        ApplicationContext.getDefault().getService(ScheduledJobManager.class).close();
        m_tomcat.stop();
        m_tomcat.destroy();
        m_jobs.close();
        m_executors.close();
        Runtime.getRuntime().removeShutdownHook(m_stopExecutors);
        try (var c = DriverManager.getConnection(m_dbUrl); var s = c.createStatement()) {
            s.execute("SHUTDOWN");
        }
        ApplicationContext.getDefault().clear();
        Logger.getLogger("").removeHandler(m_logFile);
        m_logFile.close();
        // Tomcat keeps its first base folder in these; a server started next would make that folder again
        System.clearProperty("catalina.home");
        System.clearProperty("catalina.base");
    }
}
