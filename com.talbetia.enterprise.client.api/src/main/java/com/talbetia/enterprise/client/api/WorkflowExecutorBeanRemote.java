package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.json.ExecuteToNextPageRequest;
import com.talbetia.enterprise.client.api.json.ExecutionModeRequest;
import com.talbetia.enterprise.client.api.json.GetAvailableWebResourcesRequest;
import com.talbetia.enterprise.client.api.json.GetCurrentPageRequest;
import com.talbetia.enterprise.client.api.json.HasPageRequest;
import com.talbetia.enterprise.client.api.json.IExecuteToNextPageResponse;
import com.talbetia.enterprise.client.api.json.IExecutionModeResponse;
import com.talbetia.enterprise.client.api.json.IGetAvailableWebResourcesResponse;
import com.talbetia.enterprise.client.api.json.IGetCurrentPageResponse;
import com.talbetia.enterprise.client.api.json.IHasPageResponse;
import com.talbetia.enterprise.client.api.json.IResetToPreviousPageResponse;
import com.talbetia.enterprise.client.api.json.ResetToPreviousPageRequest;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

import org.knime.core.util.report.ReportingConstants;

/**
 * Remote interface implemented by the workflow executor session bean.
 *
 */
@Remote
@Deprecated
public interface WorkflowExecutorBeanRemote {

    /**
     * Loads the passed workflow. This sets the workflow as the one to be executed by this
     * executor.
     * @param path the path to the workflow folder on the server
     * @throws ExecutorException
     */
    void loadWorkflow(final String path) throws ExecutorException;

    /**
     * Loads the passed workflow case or the default flow variables. In addition encrypted credentials are initialized.
     *
     * @param path the path to the workflow case or to the default flow variables folder on the server
     * @param credentials a map of all credentials. The map's keys are the credential ids. If easy encryption
     *            or the helper node should be used, this may be null.
     * @throws ExecutorException
     */
    public void loadWorkflow(final String path, final Map<String, WorkflowCredentials> credentials)
            throws ExecutorException;

    /**
     * Reconnects an existing workflow represented by the passed ID to a remote
     * executor. This will release the workflow this executor was previously
     * working on (if any). No workflow will get discarded from the {@link ExecutionPool}
     * if successful.
     * @param id the {@link ExecFlowID} of the workflow to reconnect
     */
    void reconnect(final ExecFlowID id);

    /**
     * Reset all nodes in the WorkflowManager. Does nothing if an execution is in progress.
     * @throws ExecutorException
     */
    void resetWorkflow() throws ExecutorException;

    /**
     * Sets all passed {@link WorkflowVariable}s.
     * @param variables
     * @throws ExecutorException
     */
    void setWorkflowVariables(final WorkflowVariable[] variables)
            throws ExecutorException;

    /**
     * Retrieves all of the workflow's {@link WorkflowVariable}s.
     * @return
     * @throws ExecutorException
     */
    List<WorkflowVariable> getWorkflowVariables() throws ExecutorException;

    /**
     * Retrieves all of the workflow's {@link WorkflowCredentials}.
     * @return
     * @throws ExecutorException
     */
    List<WorkflowCredentials> getWorkflowCredentials() throws ExecutorException;

    /**
     * Sets all of the workflow's {@link WorkflowCredentials}.
     * @param credentials
     * @throws ExecutorException
     */
    void setWorkflowCredentials(final WorkflowCredentials[] credentials) throws ExecutorException;

    /**
     * Returns the workflow variable named "name" or null if not available.
     * @param name the name of the {@link WorkflowVariable} to retrieve (the name is case-sensitive)
     * @return
     */
    WorkflowVariable getWorkflowVariable(String name) throws ExecutorException;

    /**
     * Allows to retrieve a json representation of the current form displayed in the current job.
     * This expects the executor to wait at a node that has a visual interface. In addition a URL
     * interface is necessary to retrieve the available web resources.
     *
     * @param request a request object containing the desired page id and input
     * @return a response object
     * @throws ExecutorException if the server encounters a problem while creating the json object
     */
    public IGetAvailableWebResourcesResponse getAvailableWebResources(final GetAvailableWebResourcesRequest request)
            throws ExecutorException;

    /**
     * Allows to retrieve a json representation of the current page displayed in the current job.
     * This expects the executor to wait at a node that has a visual interface.
     *
     * @param request a request object
     * @return a response object
     * @throws ExecutorException if this workflow executor is not waiting at a node, or if the server encounters a
     *             problem while creating the json object
     */
    public IGetCurrentPageResponse getCurrentPage(final GetCurrentPageRequest request)
            throws ExecutorException;

    /**
     * Allows to step execution to the next visual interface in the current job and returns
     * it as a json object.
     *
     * @param request A request object containing the desired pageId and the current pageValues
     * @return a response object
     * @throws ExecutorException if an error occurred while executing up to the next page.
     */
    public IExecuteToNextPageResponse executeToNextPage(final ExecuteToNextPageRequest request)
            throws ExecutorException;

    /**
     * Allows to reset the current job to the previous visual interface (that might get changed)
     * and returns it as a json object.
     *
     * @param request a request object containing the desired page id and page values
     * @return a response object
     * @throws ExecutorException if no previous page is provided or if the server encounters an error
     *             while creating the JsonObject of the page
     */
    public IResetToPreviousPageResponse resetToPreviousPage(final ResetToPreviousPageRequest request)
            throws ExecutorException;

    /**
     * Allows to check if the current job holds a page with the a desired id.
     * These pages can be a quick form (either as flow variable or as configuration)
     * or a report configuration (set as flow variables).
     *
     * @param request a wrapper for the pageId of the desired page
     * @return a response indicating, if the current job holds a page with the desired id
     * @throws ExecutorException if this workflow executor is not waiting at a node or if the server encounters a
     *             problem while creating the json object
     */
    public IHasPageResponse hasPage(final HasPageRequest request) throws ExecutorException;

    /**
     * Allows to check whether the current job is running in {@link ExecutionMode#STEPWISE}
     * or in {@link ExecutionMode#AUTO}.
     *
     * @param executionMode a wrapper object for a desired {@link ExecutionMode}
     * @return a response indicating the current {@link ExecutionMode} of the run job
     */
    public IExecutionModeResponse getExecutionMode(ExecutionModeRequest executionMode) throws ExecutorException;

    /**
     * Executes all nodes leading up to the next node with a visual interface.
     * This is part of the "step-through" execution mode. The next node's interface is
     * displayed to the user, after execution stopped.
     * @deprecated as the quickform methods are deprecated
     * @throws ExecutorException
     */
    @Deprecated
    void stepExecutionUpToNextQuickFormInElements() throws ExecutorException;

    /**
     * @deprecated as the quickform methods are deprecated
     * @return whether execution can be reset back to a previous quickform, i.e. step up in the wizard
     * @throws ExecutorException
     */
    @Deprecated
    boolean canResetExecutionBackToPreviousQuickFormInElements() throws ExecutorException;

    /**
     * @return whether execution has started in the selected node for the current job
     * @throws ExecutorException
     */
    boolean hasExecutionStarted() throws ExecutorException;

    /**
     * Puts the Workflow back into the state right before it had reached the last
     * visual interface.
     * @deprecated as the quickform methods are deprecated
     * @throws ExecutorException
     */
    @Deprecated
    void resetExecutionBackToPreviousQuickFormInElements() throws ExecutorException;


    /**
     * Executes the prepared workflow (waits until finished).
     * Use {@link #save()} to persist the workflow if desired.
     * @throws ExecutorException
     */
    void execute() throws ExecutorException;

    /**
     * Sets the flag whether the job should be discarded after successful execution.
     * NOTE: If the job is automatically discarded, a save operation will not be allowed
     * and throw an exception.
     * @param discard the value of the flag
     * @throws ExecutorException
     */
    void setDiscardAfterSuccessfulExec(boolean discard) throws ExecutorException;

    /**
     * Sets the email addresses to be notified after the execution of this workflow finishes.
     * @throws ExecutorException
     */
    void notifyAfterExec(final String... emails) throws ExecutorException;

    /**
     * Sets a NotificationListener attached to this workflow. This listener will listen to the
     * workflow state changes and depending on the settings it will send a notification to the
     * given email addresses. <br>
     * By default a DefaultWorkflowNotifier will be assigned with default settings, so if this method is never called,
     * it will assume success if the job finished normally and failure if it was canceled.
     * @param settings
     * @throws ExecutorException
     */
    void notifyAfterExec(NotificationSettings settings) throws ExecutorException;

    /**
     * @return true, if the workflow will be discarded after successful execution
     * @throws ExecutorException
     */
    boolean isDiscardedAfterExec() throws ExecutorException;

    /**
     * Cancels the execution of the current workflow.
     * @throws ExecutorException
     */
    void cancelExecution() throws ExecutorException;

    /**
     * @return true, is the workflow is canceled somewhere in its execution
     * @throws ExecutorException
     */
    boolean isCanceled() throws ExecutorException;

    /**
     * @return true, if the workflow can be saved.
     * @throws ExecutorException
     */
    boolean canSave() throws ExecutorException;

    /**
     * Saves the job onto the server under its existing name and location.
     * If the object exists at the current location and has the property saved,
     * it will be overwritten. If the object does not exist, it will be saved with the permissions
     * that are defined for the context its saved in.
     * @throws ExecutorException if the workflow can not be saved
     */
    void save() throws ExecutorException;

    /**
     * Saves the job onto the server with a custom path and name.
     * If the object exists at the current location and has the property saved,
     * it will be overwritten.
     * @param path a valid KNIME Server path to the end folder with the name of the object included
     * @param permissions the permissions the saved object will have
     * @throws ExecutorException
     */
    void saveAs(final String path, final WorkflowPermission permissions) throws ExecutorException;

    /**
     * Removes the current flow from the execution pool.
     * NOTE: If the job is currently executing, this will cancel the job and discard it
     * immediately and not wait for it to finish its execution.
     * In addition this will cancel execution if the job is waiting for user input from any node.
     *
     * @throws ExecutorException
     */
    void discard() throws ExecutorException;

    /**
     * Discards multiple jobs, i.e. removes them from the execution pool.
     * The result in the map indicates, whether the discard for this
     * object was successful.
     *
     * @param ids a set of ExecFlowIDs to be discarded
     * @return a Map with the status of the discard operation for each flow
     */
    public HashMap<ExecFlowID, String> discardMultipleJobs(final HashSet<ExecFlowID> ids);

    /**
     * @return true, if the executor is still executing
     */
    boolean exists();

    /**
     * @return the job's {@link ExecFlowID}
     */
    ExecFlowID getID();

    /**
     * Sets a custom name for this job. The job ID remains the same.
     * This method must be called before workflow execution and it has no effect on jobs that are already running or
     * discarded.
     *
     * @param customName
     * @throws ExecutorException
     */
    void setCustomName(String customName) throws ExecutorException;

    /**
     * @return the job's custom name (can return null if no custom name is set)
     * @throws ExecutorException
     */
    String getCustomName() throws ExecutorException;

    /**
     * @return The job's {@link WorkflowState}. Return null if the state cannot be retrieved.
     */
    WorkflowState getState() throws ExecutorException;

    /**
     * @return The job's {@link NodeMsg}
     * @throws ExecutorException
     */
    Collection<NodeMsg> getNodeMessages() throws ExecutorException;

    /**
     * @return Whether this executor's flow is actually a Report flow
     */
    boolean isReportFlow() throws ExecutorException;

    /**
     * Calls the Report flow to run to retrieve the report's document.
     * The data will be stored in the flow and can be retrieved by calling
     * {@link #renderReport(ReportingConstants.RptOutputFormat, ReportingConstants.RptOutputOptions)}.
     *
     * @throws ExecutorException
     */
    void runReport() throws ExecutorException;

    /**
     * Renders the report, i.e. takes the data created by {@link #runReport()} and converts it into the desired output
     * format. This method may only be called after a call to {@link #runReport()}.
     *
     * @param outputFormat
     *            The output format to transform the report's document into.
     * @param outputOptons
     *            Configuration options for the desired output format, e.g. the page size and orientation of pdf output.
     * @return The report render as a byte array.
     * @throws ExecutorException
     */
    byte[] renderReport(ReportingConstants.RptOutputFormat outputFormat,
            ReportingConstants.RptOutputOptions outputOptons)
            throws ExecutorException;

    /**
     * @return true if the report's data has already been computed by calling {@link #runReport()}
     * @throws ExecutorException
     *             If this method is called before a report flow was set
     *             by calling {@link #loadWorkflow(String)} or
     *             {@link #loadWorkflow(String, Map)}
     */
    boolean hasReportRun() throws ExecutorException;

    /**
     * @return the flow item that corresponds to this job (only the job id is set).
     * @throws ExecutorException
     */
    ExecFlowItem getExecItem() throws ExecutorException;

    /**
     * Returns an empty string if the executor is ok and an informational message otherwise.
     *
     * @return an empty string or an informational message
     */
    public String checkExecutor();

    /**
     * Returns the server path to a temporary directory that can be used while executing workflow jobs.
     * This directory is provided by the server and might be removed.
     * It can, however, be changed at a later point in time.
     *
     * @return an absolute path in the server's file system
     * @throws ExecutorException
     */
    String getJobTempDirServerPath() throws ExecutorException;
}
