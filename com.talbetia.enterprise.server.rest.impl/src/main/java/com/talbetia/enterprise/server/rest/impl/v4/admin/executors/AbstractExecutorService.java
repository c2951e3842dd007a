package com.talbetia.enterprise.server.rest.impl.v4.admin.executors;

import com.talbetia.enterprise.server.executor.ExecutorManager;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.admin.executors.Executor;
import com.talbetia.enterprise.server.rest.api.v4.admin.executors.ent.ExecutorInfo;
import com.talbetia.enterprise.server.rest.impl.v4.admin.AbstractAdminRESTService;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Base of the executor resources: the executor process that the executor manager runs, as far as the server can read
 * it for the process (core tokens, groups and reservation rules are not known to this server).
 */
public abstract class AbstractExecutorService extends AbstractAdminRESTService {

    /**
     * @param wait how long to wait for the executor manager (in ms), busy while it starts or stops the executor
     * @return the running executor's process, empty if none runs or the manager does not tell it in time
     */
    protected Optional<ProcessHandle> runningExecutor(final long wait) {
        final ExecutorManager<?> manager = m_rmiManager;
        try {
            return CompletableFuture.supplyAsync(manager::getProcess).get(wait, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            return Optional.empty();
        }
    }

    /**
     * @param id an executor's id
     * @param wait how long to wait for the executor manager (in ms)
     * @return the process of the running executor with the id
     * @throws NoSuchElementException if no such executor runs
     */
    protected ProcessHandle executor(final UUID id, final long wait) {
        return runningExecutor(wait).filter(p -> id(p).equals(id))
            .orElseThrow(() -> new NoSuchElementException("No executor with id '" + id + "' runs"));
    }

    /** An executor's id: the same for the life of its process. */
    private static UUID id(final ProcessHandle process) {
        return UUID.nameUUIDFromBytes((process.pid() + "@" + process.info().startInstant().orElse(null))
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param process the running executor's process
     * @return its information
     */
    protected ExecutorInfo info(final ProcessHandle process) {
        final long uptime =
            process.info().startInstant().map(s -> Duration.between(s, Instant.now()).toMillis()).orElse(-1L);
        final Map<WorkflowState, Integer> jobs = m_jobManager.getAllWorkflowInstances().stream()
            .filter(wi -> wi.readLocked(v -> !v.isSwappedOut() && (v.getState() != WorkflowState.LOAD_ERROR)))
            .collect(Collectors.groupingBy(wi -> wi.readLocked(v -> v.getState()), Collectors.summingInt(wi -> 1)));
        final File dir = m_rmiManager.getDirectory().toFile();
        final File tmp = new File(dir, "tmp");
        String platformVersion = null;
        try (InputStream in = m_rmiManager.openBundleEntry("org.knime.core/META-INF/MANIFEST.MF")) {
            platformVersion = new Manifest(in).getMainAttributes().getValue("Bundle-Version");
        } catch (IOException ex) {
            m_logger.fine("No version of the platform in the executor's install: " + ex.getMessage());
        }
        final UUID id = id(process);
        return ExecutorInfo.builder().executorId(id.toString()).executorName("Executor (pid " + process.pid() + ")")
            .executorUptime(uptime).workflowMap(jobs).ips(List.of(InetAddress.getLoopbackAddress().getHostAddress()))
            .workspacePath(dir.toString()).freeWorkspaceDiskSpace(dir.getUsableSpace())
            .totalWorkspaceDiskSpace(dir.getTotalSpace()).tempDirPath(tmp.toString())
            .freeTempDirDiskSpace(tmp.getUsableSpace()).totalTempDirDiskSpace(tmp.getTotalSpace())
            .executorConnectorVersion(m_rmiManager.getVersion()).analyticsPlatformVersion(platformVersion)
            .cpuLoad(process.info().totalCpuDuration().map(d -> (double)d.toMillis() / Math.max(1, uptime)
                / Runtime.getRuntime().availableProcessors()).orElse(-1.0))
            .isDraining(m_rmiManager.isDraining()).isTerminating(m_rmiManager.isTerminating())
            .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
            .addControl(Control.builder(Relation.SELF, m_uriInfo.getBaseUriBuilder().path(Executor.class).build(id))
                .build())
            .build();
    }
}
