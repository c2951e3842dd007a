package com.talbetia.enterprise.server.application.jobs;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.jobs.UpdateCounter;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Gives the current user the jobs of the job registry that the user may see (own jobs; administrators see all).
 * Everything that needs an executor is the job service's work and not available yet: those calls throw
 * {@link UnsupportedOperationException}.
 */
public class PermissionAwareWorkflowJobManagerImpl implements PermissionAwareWorkflowJobManager {

    private static final String NO_EXECUTOR = "Jobs need an executor, which this server does not run yet";

    private final WorkflowJobManager m_jobManager;

    private final UserRightsManager m_rights;

    /**
     * @param repositoryManager the repository
     * @param jobManager the job registry
     * @param rights the current user's rights
     */
    public PermissionAwareWorkflowJobManagerImpl(final WorkflowRepositoryManager repositoryManager,
        final WorkflowJobManager jobManager, final UserRightsManager rights) {
        m_jobManager = jobManager;
        m_rights = rights;
    }

    private boolean canSee(final WorkflowInstance wi) {
        try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
            return m_rights.getUserPermission(view).can(Right.READ);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<WorkflowInstance> getAllWorkflowInstances() {
        return m_jobManager.getAllWorkflowInstances().stream().filter(this::canSee).collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<WorkflowInstance> getWorkflowInstances(final String workflowPath) {
        return getAllWorkflowInstances().stream()
            .filter(wi -> wi.readLocked(v -> workflowPath.equals(v.getWorkflowName()))).collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance getWorkflowInstanceFromId(final UUID id) throws PermissionException {
        final WorkflowInstance wi = m_jobManager.getWorkflowInstance(id)
            .orElseThrow(() -> new NoSuchElementException("No job with id '" + id + "' exists"));
        if (!canSee(wi)) {
            throw new PermissionException("User '" + m_rights.getUsername() + "' may not access job '" + id + "'");
        }
        return wi;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateCounter getLastJobUpdate() {
        return m_jobManager.getLastJobUpdate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkWritePermissions(final UUID id) throws PermissionException {
        final WorkflowInstance wi = getWorkflowInstanceFromId(id);
        try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
            if (!m_rights.getUserPermission(view).can(Right.WRITE)) {
                throw new PermissionException("User '" + m_rights.getUsername() + "' may not change job '" + id + "'");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int markJobsOutDated(final RepositoryCacheItem item) {
        return m_jobManager.markJobsOutDated(item.getFullPath());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance loadWorkflow(final String workflowPath, final Map<String, WorkflowCredentials> credentials,
        final String authToken, final WorkflowExecutionMode mode, final boolean usePool, final Duration timeout) {
        return loadWorkflow(workflowPath, credentials, authToken, mode, usePool, timeout, null, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance loadWorkflow(final String workflowPath, final Map<String, WorkflowCredentials> credentials,
        final String authToken, final WorkflowExecutionMode mode, final boolean usePool, final Duration timeout,
        final JsonObject configuration, final boolean asyncLoading) {
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void discard(final UUID id) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(final UUID id) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(final UUID id, final Map<String, ExternalNodeData> input) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(final UUID id, final String inputId, final String fileName, final InputStream content)
        throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void asyncExec(final UUID id) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void syncExec(final UUID id, final Duration timeout) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelExecution(final UUID id) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPage(final UUID id, final boolean forward) throws PermissionException {
        getWorkflowInstanceFromId(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentPage(final UUID id, final Duration timeout) throws PermissionException {
        getWorkflowInstanceFromId(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> syncExecuteToNextPage(final UUID id, final String input, final boolean initial,
        final Duration timeout) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> asyncExecuteToNextPage(final UUID id, final String input, final boolean initial,
        final Duration timeout) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetToPreviousPage(final UUID id, final Duration timeout) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderReport(final UUID id, final RptOutputFormat format, final Duration timeout)
        throws PermissionException {
        getWorkflowInstanceFromId(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void streamOutput(final UUID id, final String resourceId, final OutputStream out,
        final Duration timeout) throws PermissionException {
        getWorkflowInstanceFromId(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectAvailableWebResources(final UUID id, final Path destination, final Duration timeout)
        throws PermissionException {
        getWorkflowInstanceFromId(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void swapJob(final UUID id, final Duration timeout) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryCacheWorkflowItem saveAs(final UUID id, final String path, final Duration timeout)
        throws PermissionException {
        getWorkflowInstanceFromId(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] sendGenericRequest(final UUID id, final String protocol, final byte[] request,
        final Duration timeout, final boolean async) throws PermissionException {
        checkWritePermissions(id);
        throw new UnsupportedOperationException(NO_EXECUTOR);
    }
}
