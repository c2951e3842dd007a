/*
 * Wraps the job registry so that every operation first checks the current user's rights and then
 * delegates unchanged. Job reads (listing, pages, reports, outputs, web resources, saveAs) need
 * the read right on the job through canSee, and job changes and execution need the write right
 * through checkWritePermissions, which first repeats the read check. Loading a workflow and saving
 * a job instead check the execute or write right on a repository item under a read view of the
 * repository. The view is closed again before the registry call, and the user's name is handed on
 * for loadWorkflow and saveAs.
 */
package com.talbetia.enterprise.server.application.jobs;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.jobs.UpdateCounter;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Gives the current user the jobs of the job manager that the user may see and use (own jobs; administrators see and
 * use all): checks the user's rights on the job, or on the workflow that is loaded or written, and then delegates.
 */
public class PermissionAwareWorkflowJobManagerImpl implements PermissionAwareWorkflowJobManager {

    /**
     * The unfiltered registry; every job lookup and job operation in this class ends up here.
     */
    private final WorkflowJobManager m_jobManager;

    /**
     * Every check and every user name passed on comes from this one object, so an instance acts
     * for a single user.
     */
    private final UserRightsManager m_rights;

    /**
     * Used only for the item checks in loadWorkflow and saveAs, always through a read view that is
     * closed before delegating.
     */
    private final WorkflowRepositoryManager m_repository;

    /**
     * @param repositoryManager the repository
     * @param jobManager the job registry
     * @param rights the current user's rights
     */
    public PermissionAwareWorkflowJobManagerImpl(final WorkflowRepositoryManager repositoryManager,
        final WorkflowJobManager jobManager, final UserRightsManager rights) {
        m_jobManager = jobManager;
        m_rights = rights;
        m_repository = repositoryManager;
    }

    /**
     * Read right on a job, judged from a read view of it; try-with-resources closes the view even
     * when the permission lookup throws.
     */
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
        // Filters the registry's full list, so jobs the user may not read are left out silently
        // instead of causing an exception.
        return m_jobManager.getAllWorkflowInstances().stream().filter(this::canSee).collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<WorkflowInstance> getWorkflowInstances(final String workflowPath) {
        // Builds on the filtered list, so the read check has already run; a job matches when
        // workflowPath equals the view's getWorkflowName value, compared under the job's read
        // lock.
        return getAllWorkflowInstances().stream()
            .filter(wi -> wi.readLocked(v -> workflowPath.equals(v.getWorkflowName()))).collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance getWorkflowInstanceFromId(final UUID id) throws PermissionException {
        // A missing job raises the unchecked NoSuchElementException, which is not declared, rather
        // than a PermissionException.
        final WorkflowInstance wi = m_jobManager.getWorkflowInstance(id)
            .orElseThrow(() -> new NoSuchElementException("No job with id '" + id + "' exists"));
        // Only checked after the lookup, so an unknown id and a hidden job give different
        // exceptions.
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
        // Runs the read check first, so a user who may not read a job gets the read-access
        // message, not the change one.
        final WorkflowInstance wi = getWorkflowInstanceFromId(id);
        try (ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
            // The write right is asked of a fresh read view, separate from the one canSee opened.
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
        // Passes only the item's full path; the registry decides which jobs belong to it, and the
        // count it returns comes back unchanged.
        return m_jobManager.markJobsOutDated(item.getFullPath());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance loadWorkflow(final String workflowPath, final Map<String, WorkflowCredentials> credentials,
        final String authToken, final WorkflowExecutionMode mode, final boolean usePool, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        // Same as the full overload with no configuration (null) and synchronous loading
        // (asyncLoading false).
        return loadWorkflow(workflowPath, credentials, authToken, mode, usePool, timeout, null, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowInstance loadWorkflow(final String workflowPath, final Map<String, WorkflowCredentials> credentials,
        final String authToken, final WorkflowExecutionMode mode, final boolean usePool, final Duration timeout,
        final JsonObject configuration, final boolean asyncLoading)
        throws PermissionException, ExecutorException, TimeoutException {
        // The existence and execute checks run inside the view; the view closes before the job is
        // loaded.
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem item = view.find(workflowPath);
            // A missing workflow raises NoSuchElementException before any rights are looked at.
            if (item == null) {
                throw new NoSuchElementException("'" + workflowPath + "' does not exist");
            }
            // Execute is the right that counts here, not read or write.
            if (!m_rights.getUserPermission(item, true).can(Right.EXECUTE)) {
                throw new PermissionException(
                    "User '" + m_rights.getUsername() + "' may not execute '" + workflowPath + "'");
            }
        }
        // The current user's name goes along, so the new job is created for the caller.
        return m_jobManager.loadWorkflow(workflowPath, m_rights.getUsername(), credentials, authToken, mode, usePool,
            timeout, configuration, asyncLoading);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void discard(final UUID id) throws PermissionException, ExecutorException {
        // Discarding needs the write right, like every job change in this class.
        checkWritePermissions(id);
        m_jobManager.discard(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(final UUID id) throws PermissionException, ExecutorException {
        checkWritePermissions(id);
        m_jobManager.reset(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(final UUID id, final Map<String, ExternalNodeData> input)
        throws PermissionException, ExecutorException {
        checkWritePermissions(id);
        m_jobManager.setInput(id, input);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInput(final UUID id, final String inputId, final String fileName, final InputStream content)
        throws PermissionException, ExecutorException {
        checkWritePermissions(id);
        m_jobManager.setInput(id, inputId, fileName, content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void asyncExec(final UUID id) throws PermissionException, ExecutorException {
        checkWritePermissions(id);
        m_jobManager.asyncExec(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void syncExec(final UUID id, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        checkWritePermissions(id);
        m_jobManager.syncExec(id, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelExecution(final UUID id) throws PermissionException, ExecutorException {
        checkWritePermissions(id);
        m_jobManager.cancelExecution(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPage(final UUID id, final boolean forward) throws PermissionException, ExecutorException {
        // Result discarded: the call is made only for its existence and read checks, so reading
        // pages needs no write right.
        getWorkflowInstanceFromId(id);
        return m_jobManager.hasPage(id, forward);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCurrentPage(final UUID id, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        // Read check only, as in hasPage.
        getWorkflowInstanceFromId(id);
        return m_jobManager.getCurrentPage(id, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> syncExecuteToNextPage(final UUID id, final String input, final boolean initial,
        final Duration timeout) throws PermissionException, ExecutorException, TimeoutException {
        // Write check because paging forward executes the job; false selects the synchronous run.
        checkWritePermissions(id);
        return m_jobManager.executeToNextPage(id, input, initial, false, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String> asyncExecuteToNextPage(final UUID id, final String input, final boolean initial,
        final Duration timeout) throws PermissionException, ExecutorException, TimeoutException {
        // Same checks as the synchronous variant; true selects the asynchronous run.
        checkWritePermissions(id);
        return m_jobManager.executeToNextPage(id, input, initial, true, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetToPreviousPage(final UUID id, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        checkWritePermissions(id);
        m_jobManager.resetToPreviousPage(id, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderReport(final UUID id, final RptOutputFormat format, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        // Rendering a report only reads the job, so the read check is enough.
        getWorkflowInstanceFromId(id);
        return m_jobManager.renderReport(id, format, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void streamOutput(final UUID id, final String resourceId, final OutputStream out,
        final Duration timeout) throws PermissionException, ExecutorException, TimeoutException, IOException {
        // The read check happens before anything is written to out, so a refused user gets no
        // partial output.
        getWorkflowInstanceFromId(id);
        m_jobManager.streamOutput(id, resourceId, out, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectAvailableWebResources(final UUID id, final Path destination, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException, IOException {
        // Read check only; the registry writes below destination.
        getWorkflowInstanceFromId(id);
        m_jobManager.collectAvailableWebResources(id, destination, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void swapJob(final UUID id, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException {
        // Swapping changes the job, so the write right is needed.
        checkWritePermissions(id);
        m_jobManager.swapJob(id, timeout);
    }

    /**
     * {@inheritDoc} The user needs the write right on the workflow that is overwritten, or else on the group that
     * will hold it.
     */
    @Override
    public RepositoryCacheWorkflowItem saveAs(final UUID id, final String path, final Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException, InvalidNameException, IOException {
        // Reading the job is enough on the job side; the write right is checked on the repository
        // target instead.
        getWorkflowInstanceFromId(id);
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            String p = path;
            RepositoryCacheItem item = view.find(p);
            // Walks up to the nearest existing ancestor: for "/a/b/c" with only "/a" present, it
            // tries "/a/b/c", "/a/b", then "/a"; the loop stops before p would become "", since
            // lastIndexOf('/') is then 0.
            while ((item == null) && (p.lastIndexOf('/') > 0)) {
                p = p.substring(0, p.lastIndexOf('/'));
                item = view.find(p);
            }
            // Nothing on the path exists, or the path has no inner '/', so the check falls back to
            // the item found under "".
            if (item == null) {
                item = view.find("");
            }
            // A write right on an existing workflow lets the user overwrite it; otherwise the
            // write right on the nearest existing group decides.
            if (!m_rights.getUserPermission(item, true).can(Right.WRITE)) {
                throw new PermissionException("User '" + m_rights.getUsername() + "' may not write '" + path + "'");
            }
        }
        // The job manager receives the original path, not the trimmed p, together with the user's
        // name.
        return m_jobManager.saveAs(id, path, m_rights.getUsername(), timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] sendGenericRequest(final UUID id, final String protocol, final byte[] request,
        final Duration timeout, final boolean async) throws PermissionException, ExecutorException {
        // A generic request may change the job, so it needs the write right, not just read.
        checkWritePermissions(id);
        return m_jobManager.sendGenericRequest(id, protocol, request, timeout, async);
    }
}
