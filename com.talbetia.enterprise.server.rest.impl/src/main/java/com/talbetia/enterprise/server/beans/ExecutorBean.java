/*
 * Serves one job to a remote client across several calls. loadWorkflow creates the job, or
 * reconnect attaches to an existing one, and either stores the job's ID in m_id, which most later
 * calls act on. Calls on the current job go through job(), which fails when no ID is held and
 * otherwise checks the caller's write permission, so loading or reconnecting must come first.
 * Commands with a response object run inside answer(), which turns any exception into the
 * response's server message. The other setters and getters throw ExecutorException instead.
 * Settings of the job instance are changed through change(), which holds a write view open during
 * the change.
 */
package com.talbetia.enterprise.server.beans;

import com.sun.enterprise.naming.RemoteBeanListener;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.execbean.CancelRequest;
import com.talbetia.enterprise.client.api.execbean.DiscardRequest;
import com.talbetia.enterprise.client.api.execbean.ExecuteRequest;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.execbean.ICancelExecResponse;
import com.talbetia.enterprise.client.api.execbean.IDiscardResponse;
import com.talbetia.enterprise.client.api.execbean.IExecuteResponse;
import com.talbetia.enterprise.client.api.execbean.ILoadWorkflowResponse;
import com.talbetia.enterprise.client.api.execbean.IReconnectResponse;
import com.talbetia.enterprise.client.api.execbean.IResetResponse;
import com.talbetia.enterprise.client.api.execbean.ISaveResponse;
import com.talbetia.enterprise.client.api.execbean.LoadWorkflowRequest;
import com.talbetia.enterprise.client.api.execbean.MultiDiscardRequest;
import com.talbetia.enterprise.client.api.execbean.ReconnectRequest;
import com.talbetia.enterprise.client.api.execbean.ResetNodesRequest;
import com.talbetia.enterprise.client.api.execbean.SaveRequest;
import com.talbetia.enterprise.client.api.execbean.SimpleExecCmdResponse;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManager;
import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManagerImpl;
import com.talbetia.enterprise.server.executor.ExecutorManager;
import com.talbetia.enterprise.server.jobs.WorkflowJobManager;
import com.talbetia.enterprise.server.jobs.instances.ReadWriteWorkflowInstanceView;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.slave.api.IWorkflowExecutor;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.core.util.report.ReportingConstants.RptOutputOptions;

/**
 * Runs one job of the server's job layer (the same jobs as the REST API's): it loads a workflow as a job, or is
 * reconnected to one, and keeps it between the client's calls.
 */
@Stateful
public class ExecutorBean extends AbstractBean implements ExecutorBeanRemote {

    /**
     * Key under which loadWorkflow always adds the caller's own name and password to the job's
     * credentials.
     */
    private static final String DEFAULT_CREDENTIALS = "knime.system.default";

    /**
     * ID of the job this bean serves. It is null until loadWorkflow or reconnect succeeds. It is
     * left unchanged when either fails, since the assignment is their last step.
     */
    private UUID m_id;

    /** A step of a command whose failure is the answer's message. */
    private interface Command {
        /**
         * Receives the job ID as held when the command starts, which is null for a first
         * loadWorkflow. Most commands ignore it and call job() for the checked ID instead.
         */
        void run(UUID id) throws Exception; // NOSONAR every failure is the answer's message
    }

    /**
     * Looked up anew on each call from the default application context rather than held in a
     * field.
     */
    private static WorkflowJobManager core() {
        return ApplicationContext.getDefault().getService(WorkflowJobManager.class);
    }

    /**
     * A new permission-aware manager on each call, built from the repository, the core manager and
     * whatever rights() returns at that moment.
     */
    private PermissionAwareWorkflowJobManager jobs() {
        return new PermissionAwareWorkflowJobManagerImpl(m_repository, core(), rights());
    }

    /** @return the job of this bean, which the user may change */
    private UUID job() throws ExecutorException {
        // Without a loaded or reconnected job there is nothing to act on.
        if (m_id == null) {
            throw new ExecutorException("No job is loaded");
        }
        // Write permission is checked again on every use of the job, not only when it was loaded.
        // A permission failure is rewrapped, so callers of job() see only ExecutorException.
        try {
            jobs().checkWritePermissions(m_id);
        } catch (PermissionException ex) {
            throw new ExecutorException(ex.getMessage(), ex);
        }
        return m_id;
    }

    /**
     * Builds the response for the client's protocol version. Success is set only when the command
     * returns normally. Any exception, checked or not, becomes the server message through
     * failure(), so a failing command yields an unsuccessful response rather than an exception.
     */
    private SimpleExecCmdResponse answer(final int version, final String command, final Command c) {
        final SimpleExecCmdResponse response = new SimpleExecCmdResponse(version, command);
        try {
            c.run(m_id);
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * Applies the change while a write view of the job instance is open; try-with-resources closes
     * the view even if the change throws. If the core manager no longer has the instance,
     * orElseThrow throws NoSuchElementException, which is not an ExecutorException and reaches the
     * caller as it is.
     */
    private void change(final Consumer<ReadWriteWorkflowInstanceView> change) throws ExecutorException {
        try (ReadWriteWorkflowInstanceView view = core().getWorkflowInstance(job()).orElseThrow().openWriteView()) {
            change.accept(view);
        }
    }

    /**
     * Loads the workflow with the given credentials and the user's own as <code>knime.system.default</code>.
     *
     * {@inheritDoc}
     */
    @Override
    public ILoadWorkflowResponse loadWorkflow(final LoadWorkflowRequest pRequest) {
        return answer(pRequest.getClientProtocolVersion(), "loadWorkflow", id -> {
            // A new map, so adding the default entry leaves the request's own map untouched. With
            // no credentials in the request, the default entry is the only one.
            final Map<String, WorkflowCredentials> credentials = new HashMap<>();
            if (pRequest.getCredentials() != null) {
                credentials.putAll(pRequest.getCredentials());
            }
            // Put after the client's entries, so it replaces any entry the client sent under the
            // same key.
            credentials.put(DEFAULT_CREDENTIALS, new WorkflowCredentials(DEFAULT_CREDENTIALS, rights().getUsername(),
                RemoteBeanListener.getCallerPassword()));
            // The job gets a freshly built token of the caller, the regular execution mode and the
            // configured load timeout in milliseconds. m_id is replaced only once the load
            // returns, so a failed load keeps any previous job.
            m_id = jobs().loadWorkflow(pRequest.getWorkflowPath(), credentials,
                rights().getAuthTokenBuilder().compact(), WorkflowExecutionMode.REGULAR, false,
                Duration.ofMillis(m_config.getDefaultJobLoadTimeout())).getID();
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IReconnectResponse reconnect(final ReconnectRequest pRequest) {
        // The job ID is taken from the client's flow ID. m_id takes the ID of the instance the
        // lookup returns, and only if the lookup returns.
        return answer(pRequest.getClientProtocolVersion(), "reconnect",
            id -> m_id = jobs().getWorkflowInstanceFromId(pRequest.getFlowID().getJobID()).getID());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResetResponse resetWorkflowNodes(final ResetNodesRequest pRequest) {
        // Reset goes through the permission-aware manager, after job() has checked write
        // permission.
        return answer(pRequest.getClientProtocolVersion(), "resetWorkflowNodes", id -> jobs().reset(job()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowVariables(final WorkflowVariable[] pFlowVars) throws ExecutorException {
        // Variables and credentials go to the core manager directly and rely on job() alone for
        // the write check.
        core().setWorkflowVariables(job(), pFlowVars);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkflowVariable> getWorkflowVariables() throws ExecutorException {
        // Returned as a new ArrayList holding the manager's variables, so the client gets a plain
        // list.
        return new ArrayList<>(core().getWorkflowVariables(job()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkflowCredentials> getWorkflowCredentials() throws ExecutorException {
        return new ArrayList<>(core().getWorkflowCredentials(job()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorkflowCredentials(final WorkflowCredentials[] pCredentials) throws ExecutorException {
        core().setWorkflowCredentials(job(), pCredentials);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canResetExecutionBackToPreviousQuickFormInElements() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasExecutionStarted() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetExecutionBackToPreviousQuickFormInElements() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IExecuteResponse execute(final ExecuteRequest pRequest) {
        // The response only tells whether asyncExec returned without an exception.
        return answer(pRequest.getClientProtocolVersion(), "execute", id -> jobs().asyncExec(job()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDiscardAfterSuccessfulExec(final boolean pFlag) throws ExecutorException {
        // Stored on the job instance inside a write view, like the notification, action and name
        // settings below.
        change(v -> v.setDiscardAfterExec(pFlag));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyAfterExec(final String... pDestinationNames) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyAfterExec(final NotificationSettings pNS) throws ExecutorException {
        change(v -> v.setNotificationSettings(pNS));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyAfterExec(final Collection<Action> pActions) throws ExecutorException {
        change(v -> v.setActions(pActions));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDiscardedAfterExec() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICancelExecResponse cancelExecution(final CancelRequest pRequest) {
        // Cancelling a job the caller cannot write fails in job(), and the failure becomes the
        // response's message.
        return answer(pRequest.getClientProtocolVersion(), "cancelExecution", id -> jobs().cancelExecution(job()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCanceled() {
        return false;
    }

    /**
     * A job may be saved if its user may read (download) its workflow.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean canSave() throws ExecutorException {
        // Save rights are judged on the workflow the job came from. Its path is read under the
        // instance's read lock and then looked up in the repository.
        final String path = core().getWorkflowInstance(job()).orElseThrow().readLocked(v -> v.getWorkflowName());
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem item = view.find(path);
            // A workflow no longer found in the repository cannot be saved; otherwise the caller
            // needs READ on it.
            return (item != null) && rights().getUserPermission(item, true).can(Right.READ);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ISaveResponse saveAs(final SaveRequest pRequest) {
        return answer(pRequest.getClientProtocolVersion(), "saveAs", id -> {
            // The destination is a full repository path whose last segment is the new item's name.
            final String path = pRequest.getDestination();
            // the job's own path in the client's tree (its workflow and its name, as the file system saves it)
            if (path.equals(core().getWorkflowInstance(job()).orElseThrow()
                .readLocked(v -> v.getWorkflowName() + "/" + v.getCustomName()))) {
                // Saving onto the job's own path swaps the job in place and skips the permission
                // checks below. For example, workflow "/group/flow" with custom name "run 1" gives
                // "/group/flow/run 1".
                core().swapJob(job(), Duration.ofMillis(m_config.getDefaultJobLoadTimeout()));
                return;
            }
            // The read view is closed before saving, so the save does not run while it is open.
            try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
                final RepositoryCacheItem existing = view.find(path);
                if (existing != null) {
                    // An existing target is replaced by the save, so checkWriteRecursively checks
                    // write permission on it.
                    checkWriteRecursively(existing);
                } else {
                    // A new target needs WRITE on its parent. The parent is found by cutting after
                    // the last slash, e.g. "/a/b/new" looks up "/a/b/".
                    check(view.find(path.substring(0, path.lastIndexOf('/') + 1)), path, Right.WRITE);
                }
            }
            // The core manager saves the job under the destination path with the caller's name and
            // returns the saved item.
            final RepositoryCacheItem saved = core().saveAs(job(), path, rights().getUsername(),
                Duration.ofMillis(m_config.getDefaultJobLoadTimeout()));
            // Permissions are applied only when the client sent some, in a separate write view
            // opened after the save, where the item is found again by its full path.
            if (pRequest.getPermissions() != null) {
                try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
                    view.changePermissions(view.find(saved.getFullPath()), pRequest.getPermissions(), false);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Remove
    @Override
    public IDiscardResponse discard(final DiscardRequest pRequest) {
        // @Remove ends this stateful bean once the call returns. Because answer() catches
        // failures, the call returns normally even when the discard fails.
        return answer(pRequest.getClientProtocolVersion(), "discard", id -> jobs().discard(job()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDiscardResponse discardMultipleJobs(final MultiDiscardRequest pRequest) {
        // Works without job(), so no job needs to be loaded. Each ID goes through a new
        // permission-aware manager. The first failure stops the loop: earlier jobs stay discarded
        // and later ones are left in place.
        return answer(pRequest.getClientProtocolVersion(), "discardMultipleJobs", id -> {
            for (ExecFlowID job : pRequest.getJobIDs()) {
                jobs().discard(job.getJobID());
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecFlowID getID() {
        // Null until a job has been loaded or reconnected.
        return m_id == null ? null : new ExecFlowID(m_id, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCustomName(final String pName) throws ExecutorException {
        change(v -> v.setCustomName(pName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCustomName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkflowState getState() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<NodeMsg> getNodeMessages() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReportFlow() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] renderReport(final RptOutputFormat pFormat, final RptOutputOptions pOptions) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecFlowItem getExecItem() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String checkExecutor() {
        // Probes the executor manager for a workflow executor. Null means one is available;
        // otherwise the text says why not.
        try {
            ApplicationContext.getDefault().getService(ExecutorManager.class).get(IWorkflowExecutor.class);
            return null;
        } catch (ExecutorException ex) {
            return "No executor is available: " + ex.getMessage();
        }
    }
}
