package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.jobactions.Action;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.util.Collection;
import java.util.List;

import javax.ejb.Remote;

import org.knime.core.util.report.ReportingConstants;

/**
 * <code>ExecutorBeanRemote</code> represents and encapsulates the connection to an execution server on which the
 * loaded workflow resides.
 *
 * <p>
 * Objects of this class only make sense in combination with a connection to a KNIME execution server. They are
 * returned, if the workflow loading was successful, from an request to load a workflow as part of a
 * <code>LoadWorkflowResponse</code> and can only be used on the connection they were acquired from.
 *
 * </p><p>
 * Due to some high memory usage by objects on the server side, if you are going to end your client session, you
 * must make sure that any <code>ExecutorBeanRemote</code>s on the server side are informed about this event via the
 * <code>discard</code>-call.
 *
 * </p>
 *
 */
@Remote
public interface ExecutorBeanRemote {
    /**
     * Load a workflow on the workflow server, thus prepare the workflow for execution. This will NOT yet
     * execute the workflow itself but will keep a reference to the job, which can be used to perform further
     * operations upon it (like adjusting settings or checking the progress.)
     *
     * @param pRequest  <code>LoadWorkflowRequest</code> encapsulating the information about the workflow to load.
     * @return          <code>LoadWorkflowResponse</code> with information about the result of the operation.
     */
    public ILoadWorkflowResponse loadWorkflow(final LoadWorkflowRequest pRequest);

    /**
     *  Attempt to reconnect to a KNIME flow that is identified by the provided <code>ExecFlowID</code>. If this works
     *  the resulting <code>ExecutorBeanRemote</code> can be used as any other one. It is important to note here
     *  that such reconnected jobs do not inherit any information from jobs they might have been "cloned" from.
     *  For example a job that was cancelled can be reconnected to but will only succeed loading -- but it cannot be
     *  executed.
     *
     * @param pRequest A <code>ReconnectRequest</code> encapsulating the flow to connect to.
     * @return A <code>ReconnectResponse</code> with information about and access to the connected flow (if such a
     *         flow could exist on the execution server.)
     */
    public IReconnectResponse reconnect(final ReconnectRequest pRequest);

    /**
     * Reset the workflow this <code>ExecutorBeanRemote</code> is associated with. That is, resetting all nodes
     * to pristine state.
     *
     * @param pRequest a <code>ResetNodesRequest</code> encapsulating messages granularity.
     * @return an <code>AbstractResponse</code> with information about the result of the operation.
     */
    public IResetResponse resetWorkflowNodes(final ResetNodesRequest pRequest);

    /**
     * Set the given <code>WorkflowVariable</code>s at the ExecutorBean's Workflow.
     *
     * @param pFlowVars the <code>WorkflowVariable</code>s to set.
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public void setWorkflowVariables(final WorkflowVariable[] pFlowVars) throws ExecutorException;

    /**
     * Retrieve the <code>WorkflowVariable</code>s from the ExecutorBean's Workflow. The returned List can of course only
     * be used as a template. Modifying it will not affect the Workflow. To modify the Workflow's variables, create an
     * updated array of <code>WorkflowVariable</code> and hand that to <code>setWorkflowVariables</code>
     *
     * @return the local <code>List</code> containing the Workflow's current <code>WorkflowVariable</code>s
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public List<WorkflowVariable> getWorkflowVariables() throws ExecutorException;

    /**
     * Retrieve all <code>WorkflowCredential</code>s form the ExecutorBean's Workflow, i.e. values of type
     * {@link org.knime.core.node.workflow.CredentialsProvider.CredentialsImpl}. The returned List can of course only
     * be used as a template or custom description. Modifying it will not affect the Workflow. To modify the Workflow's
     * variables, create an updated array of <code>WorkflowCredentials</code> and hand that to
     * <code>setWorkflowCredentials</code>
     *
     * @return the local <code>List</code> containing the Workflow's current <code>WorkflowCredentials</code>s
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public List<WorkflowCredentials> getWorkflowCredentials() throws ExecutorException;
    
    /**
     * Set <code>WorkflowCredential</code>s form the ExecutorBean's Workflow
     * 
     * @param pCredentials values to set
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     * 
     */
    public void setWorkflowCredentials(final WorkflowCredentials[] pCredentials) throws ExecutorException;
    
    /**
     * Check if it is possible (and valid) to reset the execution of the workflow to a previous state. Used for
     * server requests and server wide configurations.
     *
     * @return <code>true</code>, if reset the workflow's execution state to a previous point is possible,
     * <code>false</code> otherwise
     * @deprecated QuickForms are not supported anymore
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    @Deprecated
    public boolean canResetExecutionBackToPreviousQuickFormInElements() throws ExecutorException;

    /**
     * Check whether the workflow execution has been started. Used for server requests, i.e. operations performed
     * during workflow execution must call this prior to the actual operation, to ensure the correct behavior of
     * the server.
     *
     * @return <code>true</code> if the workflow execution has been started. <code>false</code> otherwise
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public boolean hasExecutionStarted() throws ExecutorException;

    /**
     * Reset the workflow execution back to the &quot;state&quot; it had before the execution of the
     * QuickForm-Nodes.
     *
     * @deprecated QuickForms are not supported anymore
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    @Deprecated
    public void resetExecutionBackToPreviousQuickFormInElements() throws ExecutorException;

    /**
     * Execute the loaded workflow. The workflow <b>must</b> have been loaded successfully with
     * {@link com.talbetia.enterprise.client.api.repositorybean.KNIMERepositoryRemote#loadWorkflow(LoadWorkflowRequest)
     * loadWorkflow}
     * before this request can be processed.
     *
     * <p>
     * This response will return immediately after the workflow execution has been started.
     *
     * </p>
     *
     *  <p>
     * It is necessary to poll the execution {@link #getState() state} to determine that the execution has
     * finished (either by throwing an error or by reaching the {@link WorkflowState.EXECUTED} node state).
     *
     * </p><p>
     * Alternatively, {@link #notifyAfterExec(Destination ...) notify} must be set prior to this request, so
     * that appropriately registered
     * {@link com.talbetia.enterprise.client.api.jobactions.Action action}s will be executed when execution has been
     * finished.
     *
     * </p><p>
     * The executed workflow can be asynchronously {@link #cancelExecution(CancelRequest) canceled} at any point
     * by calling <code>cancel</code>.
     *
     * </p>
     *
     * @see #notifyAfterExec(Destination ...)
     * @see #cancelExecution(CancelRequest)
     * @param pRequest  <code>ExecuteRequest</code>
     * @return          <code>ExecuteResponse</code> indicating whether the execution has been established successfully
     */
    public IExecuteResponse execute(final ExecuteRequest pRequest);

    /**
     * Suggest that the current kNIME job should be discarded after successful execution. This call MUST be done prior
     * to submitting an <code>ExecuteRequest</code> or else the client will notice no difference once the execution is
     * finished.
     *
     * Note that by definition such discarded jobs cannot be reconnected to -- since they are gone after execution
     * and cannot reenter the 'pool' of free executor objects during the same session. There are exceptions to this
     * rule like executor objects that have been "recycled" once and for which this call is a no-op. To be able to
     * reconnect to such a flow it is necessary to store (or remember) it by calling {@link #saveAs(SaveRequest)} with
     * an adequate save location before the execution completes.
     *
     * Also be aware that in the current implementation this option is (like cloning) only supported for standard
     * executions, i.e. calls to {@link #execute(ExecuteRequest)}. Note that KNIME workflows might contain reporting
     * nodes. Therefore discarding such flows can only be allowed by client applications after checking this
     * condition using {@link #isReportFlow()}.
     *
     * @param pFlag <code>true</code> to discard the job after successful execution
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public void setDiscardAfterSuccessfulExec(final boolean pFlag) throws ExecutorException;

    /**
     * Register the names of the {@link com.talbetia.enterprise.client.api.jobactions.Destination}s of the given
     * Server Instance to use once the execution has been finished.
     *
     * @param pDestinationNames the names of all Destinations -- must not be null
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public void notifyAfterExec(final String... pDestinationNames) throws ExecutorException;

    /**
     * Register the {@link NotificationSettings} to use once the workflow executions has been finished, i.e.
     * either in the {@link WorkflowState#EXECUTED} or in the  {@link WorkflowState#CANCELED} state.
     *
     * @param pNS the NotificationSettings to use -- must not be null
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public void notifyAfterExec(final NotificationSettings pNS) throws ExecutorException;

    /**
     * Register the {@link com.talbetia.enterprise.client.api.jobactions.Action}s on the executor -- which is
     * only there to emulate the notification capabilities of a 'real' server. The download request will
     * download the output to the client as usual.
     *
     * @param pActions the actions to use once the execution has finished that must not be <code>null</code>
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public void notifyAfterExec(Collection<Action> pActions) throws ExecutorException;

    /**
     * Get a flag whether this executor bean will be discarded after successful execution.
     *
     * @return <code>true</code> if the workflow on this execution server will be discarded server side after successful
     * execution, <code>false</code> otherwise. If this has not been explicitly set before this call will do nothing
     * and return <var>false</var>
     *
     * @throws ExecutorException if anything goes wrong in the
     * communication with the Executor
     */
    public boolean isDiscardedAfterExec() throws ExecutorException;

    /**
     * Cancel the execution of a workflow.
     * This command is asynchronous, meaning that it can only signal the execution service to
     * cancel the ongoing workflow execution. Cancellation is usually not immediate and can be determined by
     * calling {@link #isCanceled()}. Alternatively, registered {@link Action actions} can be used to get notified
     * once the workflow has been {@link WorkflowState.CANCELED canceled}
     *
     * @param pRequest a <code>CancelRequest</code>
     * @return <code>CancelExecResponse</code> indicating whether execution could be cancelled.
     *
     * @see #notifyAfterExec(Destination...)
     * @see #isCanceled()
     */
    public ICancelExecResponse cancelExecution(final CancelRequest pRequest);

    /**
     * Determine whether cancellation is still in progress.
     *
     * @return <code>true</code> if the workflow execution has been canceled.
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public boolean isCanceled() throws ExecutorException;

    /**
     * Determine whether saving is allowed.
     *
     * @return <code>true</code> if workflow saving is allowed, <code>false</code> otherwise.
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public boolean canSave() throws ExecutorException;

    /**
     * Saves the associated, i.e. loaded workflow to the location denoted by the <code>SaveRequest</code> to allow
     * debugging. <br>
     * An error condition during the save process will result in a <code>ServerException</code> comprising the given
     * failure reason.
     *
     * @param pRequest   <code>SaveRequest</code> with all needed save information.
     *
     * @return           <code>SaveResponse</code> with information about the result of the save operation.
     */
    public ISaveResponse saveAs(final SaveRequest pRequest);

    /**
     * Discards the workflow on the execution server, therefore the associated <code>ExecutorBean</code> will be of no
     * further use on the client side. This can also be the case on the server side, but for performance reasons,
     * the server may simply *repurpose* that job and mark it as the 'next free instance for re-use`.
     *
     * Trying to call any other command on the <code>ExecutorBeanRemote</code> which this method is called on will fail,
     * causing an exception on the client side.
     *
     * @param pRequest a <code>DiscardRequest</code>
     * @return a <code>DiscardResponse</code> with information about the result of the operation.
     */
    public IDiscardResponse discard(final DiscardRequest pRequest);

    /**
     * Attempt to discard a set of kNIME jobs -- the server /may/ enforce limits on this. The request returns
     * immediately at the cost that nothing is known about the success of the individual requests. It merely says
     * that the request has been handed over to the execution server and it's now up to that one to actually do the
     * internal discard operation. Afterwards it is possible to query the remaining list of referenced executor beans
     * via a call to {@link com.talbetia.enterprise.client.api.repositorybean.KNIMERepositoryRemote#getReferencedExecObjects()}
     * and count the remaining kNIME jobs or get a Actor Beans list using
     * {@link com.talbetia.enterprise.client.api.repositorybean.KNIMERepositoryRemote#getAllReferencedExecObjects()}
     * to get a list of remaining executor beans in full detail.
     *
     * @param pRequest <code>MultiDiscardRequest</code> with a set of IDs to do the discard with.
     * @return         <code>IDiscardResponse</code> with information about the result of the operation.
     */
    public IDiscardResponse discardMultipleJobs(final MultiDiscardRequest pRequest);

    /**
     * Check for the existence of the workflow on the execution server.
     *
     * @return <code>true</code> if the workflow associated with this <code>ExecutorBeanRemote</code>
     * exists on the execution server, <code>false</code> otherwise.
     */
    public boolean exists();

    /**
     * Get the globally unique execution ID of the loaded remote job. This ID is generated by the executor and
     * can be used to reconnect to an executed job.
     *
     * @return           <code>ExecFlowID</code> of the loaded workflow
     */
    public ExecFlowID getID();

    /**
     * Set a custom name for this job. The name has to be URI compatible, which means it is stripped of any
     * illegal characters below 32 and above 127 (which are usually not printed by common fonts.)
     *
     * @param pName the name to use as a label -- must not be null (if necessary, just pass the empty string)
     *
     * @throws ExecutorException if either the name is not human readable, this <code>ExecutorBeanRemote</code> is
     * already being executed or the executor is in a state that does not allow this kind of setting adjustment.
     */
    public void setCustomName(final String pName) throws ExecutorException;

    /**
     * Get the user label attached to this <code>ExecutorBeanRemote</code> -- if any. This name def must be
     * prepared toward unicode characters.
     *
     * @return the label (which might be the empty string, but never <code>null</code>.
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public String getCustomName() throws ExecutorException;

    /**
     * Get the current state of the current job on this executor.
     *
     * @return the current <code>WorkflowState</code>
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public WorkflowState getState() throws ExecutorException;

    /**
     * Get the collection of the warning and error messages of the workflow nodes associated with this
     * <code>ExecutorBeanRemote</code>.
     *
     * <p>
     * In addition to the list of <code>NodeMsg</code>s returned by this method, a non-<code>null</code> Collection of
     * warning and error messages is always set in the <code>ExecutionMonitorBeanRemote</code>s in which status updates
     * can be received using
     * {@link com.talbetia.enterprise.client.api.monitoring.ExecutionMonitorBeanRemote#statusUpdate statusUpdate}
     * as well as in the
     * {@link WorkflowExecutedListener}. Registered {@link Action action}s will also be informed of the Workflow status
     * when the workflow has finished -- see {@link #notifyAfterExec(Destination ...)} for details.
     *
     * </p>
     *
     * @return           a <code>Collection</code> of nodes containing warning or error messages that for obvious
     *                       reasons must not be <code>null</code>
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     * @see com.talbetia.enterprise.client.api.monitoring.ExecutionMonitorBeanRemote#statusUpdate statusUpdate
     * @see #notifyAfterExec(Destination ...)
     */
    public Collection<NodeMsg> getNodeMessages() throws ExecutorException;

    /**
     * Determine whether the workflow in this <code>ExecutorBeanRemote</code> is a reporting flow.
     *
     * @return <code>true</code> if reporting nodes can be found in the work flow, <code>false</code> otherwise.
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public boolean isReportFlow() throws ExecutorException;

    /**
     * Render the currently loaded and executed report flow to the given export format, potentially suppressing
     * interactive elements from the output.
     *
     * Note that the request will be blocked until the rendering has been finished or an error condition has
     * occurred.
     *
     * @param pFormat the output format to create
     * @param pOptions extra output options
     *
     * @return an array of bytes with the output of the report creation in the given format
     *
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     * @throws IllegalRequestException if some of the options are not supported
     */
    public byte[] renderReport(final ReportingConstants.RptOutputFormat pFormat,
        final ReportingConstants.RptOutputOptions pOptions)
    throws ExecutorException, IllegalRequestException;


    /**
     * Get the <code>ExecFlowItem</code> describing this executor instance -- including the amount of node messages and
     * information like creation and last update timestamps. Or a <code>null</code> value if this
     * <code>ExecutorBeanRemote</code> was not yet properly set up. This might occur if the executor is still busy
     * loading a workflow. Similar timeouts exist for the execution confirmation -- which is why it's possible to get
     * <code>null</code> values here.
     *
     * @return the associated <code>ExecFlowItem</code> or <code>null</code> in the before mentioned cases.
     * @throws ExecutorException if anything goes wrong in the communication with the Executor
     */
    public ExecFlowItem getExecItem() throws ExecutorException;

    /**
     * Perform a brief self check of this executor object. On success this command will return the
     * object's namespace, otherwise it will return <code>null</code>;
     *
     * @return the consistency status
     */
    public String checkExecutor();
}
