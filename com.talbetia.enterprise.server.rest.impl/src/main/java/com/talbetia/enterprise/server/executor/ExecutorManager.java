package com.talbetia.enterprise.server.executor;

import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.slave.api.ISlaveManager;
import com.talbetia.enterprise.slave.api.IVersionChecker;
import com.talbetia.enterprise.slave.api.IWorkflowExecutor;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.LoopbackSocketFactory;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.knime.core.util.PathUtils;

/**
 * Starts the executor process that runs the jobs (the command in
 * {@link KnimeServerConstants#SYSPROPERTY_KNIME_EXECUTABLE}, its RMI registry on localhost at
 * {@link KnimeServerConstants#SYSPROPERTY_KNIME_RMI_PORT}), checks that it supports
 * this server's version and hands out its remote objects. A dead executor is started again when it is next needed, as
 * is one older than its maximum lifetime that holds no job. The executor's output goes into a log file in the server's
 * data folder.
 *
 * @param <E> the type of the executor's remote objects
 */
public class ExecutorManager<E extends Remote> implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ExecutorManager.class.getName());

    /** The system property from which the executor reads the port of its registry. */
    private static final String START_PORT = "com.talbetia.server.executor.start_port";

    /** How many objects the executor binds in its registry. */
    private static final int BOUND_OBJECTS = 7;

    private static final Duration START_TIMEOUT = Duration.ofMinutes(2);

    private final ServerConfig m_config;

    private final Path m_dir;

    private final List<Consumer<ExecutorManager<E>>> m_startListeners = new ArrayList<>();

    private Process m_process;

    private Registry m_registry;

    private int m_port;

    private Instant m_startedAt;

    private String m_version;

    private int m_starts;

    private volatile boolean m_closed;

    /** The executor process that takes no new jobs. */
    private volatile Process m_draining;

    private volatile boolean m_terminating;

    /**
     * @param config the server's settings
     */
    public ExecutorManager(final ServerConfig config) {
        m_config = config;
        m_dir = config.getDataRoot().resolve("executor");
        useLoopback();
    }

    /** The server's RMI objects (event listeners, streams) listen on, and its stubs name, the loopback address. */
    private static synchronized void useLoopback() {
        System.setProperty("java.rmi.server.hostname", "localhost");
        if (RMISocketFactory.getSocketFactory() == null) {
            try {
                RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "RMI cannot be limited to the loopback address: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Adds a listener that is told each (re)start of the executor, after its objects are bound.
     *
     * @param listener the listener
     */
    public synchronized void addStartListener(final Consumer<ExecutorManager<E>> listener) {
        m_startListeners.add(listener);
    }

    /**
     * Starts the executor in the background, so that it is ready when the first job needs it.
     */
    public void startInBackground() {
        final Thread t = new Thread(() -> {
            try {
                get(IVersionChecker.class);
            } catch (ExecutorException ex) {
                LOGGER.log(Level.SEVERE, "Executor did not start: " + ex.getMessage(), ex);
            }
        }, "Executor start");
        t.setDaemon(true);
        // the job event listener made for the executor reads its calls' arguments with this thread's class loader, which
        // must not be the one of an earlier (stopped) web application
        t.setContextClassLoader(ExecutorManager.class.getClassLoader());
        t.start();
    }

    /**
     * Hands out one of the executor's remote objects, starting the executor first if it does not run.
     *
     * @param <T> the type of the object
     * @param type the object's interface
     * @return the object
     * @throws ExecutorException if the executor cannot be started or does not have the object
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Remote> T get(final Class<T> type) throws ExecutorException {
        if (m_closed) {
            throw new ExecutorException("The server is stopping; its executor is not available");
        }
        if ((m_process == null) || !m_process.isAlive()) {
            if (m_process != null) {
                LOGGER.warning("Executor ended with code " + m_process.exitValue() + "; starting it again");
            }
            start();
        } else if (Instant.now().isAfter(m_startedAt.plus(Duration.ofMinutes(getMaxLifetime()))) && isIdle()) {
            LOGGER.info("Executor has reached its maximum lifetime; starting it again");
            stop();
            start();
        }
        try {
            return (T)m_registry.lookup(type.getSimpleName());
        } catch (RemoteException | NotBoundException ex) {
            throw new ExecutorException("Executor object " + type.getSimpleName() + " unavailable: " + ex.getMessage(),
                ex);
        }
    }

    private boolean isIdle() {
        try {
            return ((IWorkflowExecutor)m_registry.lookup(IWorkflowExecutor.class.getSimpleName())).getWorkflowIDs()
                .isEmpty();
        } catch (RemoteException | NotBoundException | ExecutorException ex) {
            return false;
        }
    }

    private long getMaxLifetime() {
        final String v = m_config.get(KnimeServerConstants.SYSPROPERTY_MAX_EXECUTOR_LIFETIME);
        return v.isEmpty() ? KnimeServerConstants.DEFAULT_MAX_EXECUTOR_LIFETIME : Long.parseLong(v);
    }

    private void start() throws ExecutorException {
        final String exe = m_config.get(KnimeServerConstants.SYSPROPERTY_KNIME_EXECUTABLE);
        if (exe.isEmpty()) {
            throw new ExecutorException(
                "No executor is configured (" + KnimeServerConstants.SYSPROPERTY_KNIME_EXECUTABLE + ")");
        }
        final String port = m_config.get(KnimeServerConstants.SYSPROPERTY_KNIME_RMI_PORT);
        try {
            m_port = port.isEmpty() || "0".equals(port) ? freePort() : Integer.parseInt(port);
            // the temporary files of an earlier executor (reports, workflow temp folders) are no one's any more
            PathUtils.deleteDirectoryIfExists(m_dir.resolve("tmp"));
            Files.createDirectories(m_dir.resolve("tmp"));
            final List<String> cmd = new ArrayList<>();
            final List<String> props = Arrays.asList("-D" + START_PORT + "=" + m_port,
                "-Djava.rmi.server.hostname=localhost", "-Djava.io.tmpdir=" + m_dir.resolve("tmp"));
            if (exe.endsWith(".jar")) {
                cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
                cmd.addAll(props);
                cmd.addAll(Arrays.asList("-jar", Path.of(exe).toAbsolutePath().toString(), "-consoleLog"));
            } else {
                cmd.addAll(Arrays.asList(exe.trim().split("\\s+")));
                cmd.addAll(Arrays.asList("-consoleLog", "-vmargs"));
                cmd.addAll(props);
            }
            m_starts++;
            LOGGER.info("Starting executor: " + String.join(" ", cmd));
            m_process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(m_dir.resolve("executor.log").toFile())).start();
            m_startedAt = Instant.now();
            m_registry = LocateRegistry.getRegistry("localhost", m_port);
            waitForRegistry();
            final IVersionChecker checker = (IVersionChecker)m_registry.lookup(IVersionChecker.class.getSimpleName());
            m_version = checker.getVersion();
            if (!checker.supportsVersion(KnimeServerConstants.KNIME_SERVER_VERSION)) {
                throw new ExecutorException("Executor version " + m_version + " does not support server version "
                    + KnimeServerConstants.KNIME_SERVER_VERSION);
            }
        } catch (IOException | NotBoundException | InterruptedException | ExecutorException ex) {
            stop();
            throw ex instanceof ExecutorException ? (ExecutorException)ex
                : new ExecutorException("Executor could not be started: " + ex.getMessage(), ex);
        }
        LOGGER.info("Executor " + m_version + " runs at localhost:" + m_port);
        for (Consumer<ExecutorManager<E>> l : m_startListeners) {
            l.accept(this);
        }
    }

    private void waitForRegistry() throws InterruptedException, ExecutorException {
        final long end = System.nanoTime() + START_TIMEOUT.toNanos();
        while (System.nanoTime() < end) {
            if (m_closed || !m_process.isAlive()) {
                throw new ExecutorException("Executor ended during its start" + (m_closed ? ""
                    : " with code " + m_process.exitValue() + ", see " + m_dir.resolve("executor.log")));
            }
            try {
                if (m_registry.list().length >= BOUND_OBJECTS) {
                    return;
                }
            } catch (RemoteException ex) {
                // not up yet
            }
            Thread.sleep(100);
        }
        throw new ExecutorException("Executor did not bind its objects within " + START_TIMEOUT.toSeconds() + " s");
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private void stop() {
        final Process p = m_process;
        if ((p == null) || !p.isAlive()) {
            return;
        }
        try {
            try {
                ((ISlaveManager)m_registry.lookup(ISlaveManager.class.getSimpleName())).stopSlave();
                p.waitFor(10, TimeUnit.SECONDS);
            } catch (RemoteException | NotBoundException | RuntimeException ex) {
                // not (yet) reachable: ended below
            }
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            p.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the running executor's process, empty if none runs (waits while the executor starts or stops)
     */
    public synchronized Optional<ProcessHandle> getProcess() {
        return (m_process != null) && m_process.isAlive() ? Optional.of(m_process.toHandle()) : Optional.empty();
    }

    /**
     * @return the version that the running executor's {@link IVersionChecker} tells
     */
    public synchronized String getVersion() {
        return m_version;
    }

    /**
     * @return the executor's folder in the data folder (its log file, its temporary files in <code>tmp</code>)
     */
    public Path getDirectory() {
        return m_dir;
    }

    /**
     * @return whether the running executor takes no new jobs
     */
    public boolean isDraining() {
        final Process p = m_draining;
        return (p != null) && p.isAlive();
    }

    /**
     * @param draining whether the running executor takes no new jobs: they are refused until draining is set off
     *            or that executor has stopped
     */
    public synchronized void setDraining(final boolean draining) {
        m_draining = draining ? m_process : null;
    }

    /**
     * @return whether the executor is being stopped
     */
    public boolean isTerminating() {
        return m_terminating;
    }

    /**
     * @param terminating whether the executor is being stopped (it takes no new jobs meanwhile)
     */
    public void setTerminating(final boolean terminating) {
        m_terminating = terminating;
    }

    /**
     * Refuses a new job while the executor is draining or being stopped.
     *
     * @throws ExecutorException if it takes no new jobs
     */
    public void checkTakesJobs() throws ExecutorException {
        if (isDraining() || m_terminating) {
            throw new ExecutorException("The executor takes no new jobs: it is " + (m_terminating ? "stopping"
                : "draining"));
        }
    }

    /**
     * Stops the running executor; a new one is started when a job next needs it.
     */
    public synchronized void stopExecutor() {
        stop();
    }

    /**
     * Stops the executor; it is not started again.
     */
    @Override
    public void close() {
        m_closed = true;
        synchronized (this) {
            stop();
        }
    }

    /**
     * Opens a file of a bundle of the executor's install (the bundles lie as <code>&lt;name&gt;.jar</code> beside the
     * launcher jar), e.g. a web resource that the executor names.
     *
     * @param key the bundle's name, a slash and the file's path in the bundle
     * @return the file's content
     * @throws IOException if the bundle or file does not exist
     */
    public InputStream openBundleEntry(final String key) throws IOException {
        final int slash = key.indexOf('/');
        final Path plugins =
            Path.of(m_config.get(KnimeServerConstants.SYSPROPERTY_KNIME_EXECUTABLE)).toAbsolutePath().getParent();
        final ZipFile bundle = new ZipFile(plugins.resolve(key.substring(0, slash) + ".jar").toFile());
        final ZipEntry entry = bundle.getEntry(key.substring(slash + 1));
        if (entry == null) {
            bundle.close();
            throw new FileNotFoundException("No file '" + key + "' in the executor's install");
        }
        return new FilterInputStream(bundle.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                bundle.close();
            }
        };
    }

    /**
     * Adds the log files of the executor to a zip archive, under <code>executors/</code>.
     *
     * @param zip the archive
     * @param authToken a token the executors accept from the server (the executor's log is read from its file)
     * @throws IOException if writing fails
     */
    public void retrieveLogFiles(final ZipOutputStream zip, final String authToken) throws IOException {
        if (!Files.isDirectory(m_dir)) {
            return;
        }
        try (DirectoryStream<Path> logs = Files.newDirectoryStream(m_dir, "*.log")) {
            for (Path log : logs) {
                zip.putNextEntry(new ZipEntry("executors/" + log.getFileName()));
                Files.copy(log, zip);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String toString() {
        final String cmd = m_config.get(KnimeServerConstants.SYSPROPERTY_KNIME_EXECUTABLE);
        if ((m_process == null) || !m_process.isAlive()) {
            return "Executor '" + cmd + "': not running (" + m_starts + " starts)";
        }
        return "Executor '" + cmd + "' version " + m_version + ": pid " + m_process.pid() + ", RMI at localhost:"
            + m_port + ", running since " + m_startedAt + " (" + m_starts + " starts)";
    }
}
