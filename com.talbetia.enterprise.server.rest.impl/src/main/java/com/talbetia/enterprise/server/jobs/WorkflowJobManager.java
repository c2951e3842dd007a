package com.talbetia.enterprise.server.jobs;

import com.talbetia.enterprise.server.application.jobs.PermissionAwareWorkflowJobManager;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.json.JsonObject;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * Keeps the server's jobs and runs their life cycle on the executor, without checking permissions (that is the work
 * of {@link PermissionAwareWorkflowJobManager}, whose methods of the same names describe these). An unknown job id
 * gives a {@link java.util.NoSuchElementException}.
 */
public interface WorkflowJobManager {

    /** @return all jobs */
    Collection<WorkflowInstance> getAllWorkflowInstances();

    /**
     * @param id a job id
     * @return the job, if it exists
     */
    Optional<WorkflowInstance> getWorkflowInstance(UUID id);

    /** @return the counter of changes to the job list */
    UpdateCounter getLastJobUpdate();

    /**
     * @param token a token without expiry
     * @return <code>true</code> if the token was issued to a job
     */
    boolean authTokenBelongsToJob(String token);

    /**
     * Marks the jobs of a workflow as outdated (the workflow changed after they were loaded).
     *
     * @param workflowPath the workflow's path
     * @return how many jobs were marked
     */
    int markJobsOutDated(String workflowPath);

    /**
     * Loads a workflow of the repository into the executor as a new job of a user.
     *
     * @param workflowPath the workflow's path
     * @param user the job's owner
     * @param credentials credentials for the job
     * @param authToken the token issued to the job
     * @param mode the execution mode
     * @param usePool whether a job of the workflow's pool may be used (and the job is kept in the pool)
     * @param timeout how long to wait
     * @param configuration input values for the workflow, <code>null</code> for none
     * @param asyncLoading whether to return at once while the job is loading
     * @return the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if loading takes too long
     */
    WorkflowInstance loadWorkflow(String workflowPath, String user, Map<String, WorkflowCredentials> credentials,
        String authToken, WorkflowExecutionMode mode, boolean usePool, Duration timeout, JsonObject configuration,
        boolean asyncLoading) throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @throws ExecutorException if the executor fails
     */
    void discard(UUID id) throws ExecutorException;

    /**
     * @param id a job id
     * @throws ExecutorException if the executor fails
     */
    void reset(UUID id) throws ExecutorException;

    /**
     * @param id a job id
     * @param input input values
     * @throws ExecutorException if the executor fails
     */
    void setInput(UUID id, Map<String, ExternalNodeData> input) throws ExecutorException;

    /**
     * @param id a job id
     * @param inputId the input's id
     * @param fileName the file's name
     * @param content the file's content
     * @throws ExecutorException if the executor fails
     */
    void setInput(UUID id, String inputId, String fileName, InputStream content) throws ExecutorException;

    /**
     * @param id a job id
     * @throws ExecutorException if the executor fails
     */
    void asyncExec(UUID id) throws ExecutorException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    void syncExec(UUID id, Duration timeout) throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @throws ExecutorException if the executor fails
     */
    void cancelExecution(UUID id) throws ExecutorException;

    /**
     * @param id a job id
     * @param forward next (else previous) page
     * @return whether the job has that page
     * @throws ExecutorException if the executor fails
     */
    boolean hasPage(UUID id, boolean forward) throws ExecutorException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @return the current wizard page
     * @throws ExecutorException if the executor fails or the job shows no page
     * @throws TimeoutException if it takes too long
     */
    String getCurrentPage(UUID id, Duration timeout) throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param input the current page's input
     * @param initial whether this is the first step (the input is not used)
     * @param async whether to return at once
     * @param timeout how long to wait
     * @return the validation errors of the input, if any
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    Optional<String> executeToNextPage(UUID id, String input, boolean initial, boolean async, Duration timeout)
        throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    void resetToPreviousPage(UUID id, Duration timeout) throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param format the report's format
     * @param timeout how long to wait
     * @return the rendered report
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    byte[] renderReport(UUID id, RptOutputFormat format, Duration timeout) throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param resourceId an output's id
     * @param out where the output resource is written
     * @param timeout how long to wait
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     * @throws IOException if writing fails
     */
    void streamOutput(UUID id, String resourceId, OutputStream out, Duration timeout)
        throws ExecutorException, TimeoutException, IOException;

    /**
     * @param id a job id
     * @param destination the folder the executor's web resources are copied into
     * @param timeout how long to wait
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     * @throws IOException if copying fails
     */
    void collectAvailableWebResources(UUID id, Path destination, Duration timeout)
        throws ExecutorException, TimeoutException, IOException;

    /**
     * Saves the job into its folder and unloads it from the executor; it is loaded again when it is next used.
     *
     * @param id a job id
     * @param timeout how long to wait
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    void swapJob(UUID id, Duration timeout) throws ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param path the workflow's path in the repository (created or overwritten)
     * @param user who saves it (owner of new items)
     * @param timeout how long to wait
     * @return the workflow
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     * @throws InvalidNameException if a name on the path is invalid
     * @throws IOException if the repository cannot store the workflow
     */
    RepositoryCacheWorkflowItem saveAs(UUID id, String path, String user, Duration timeout)
        throws ExecutorException, TimeoutException, InvalidNameException, IOException;

    /**
     * @param id a job id
     * @param protocol the request's protocol
     * @param request the request
     * @param timeout how long to wait
     * @param async whether the answer comes later
     * @return the answer
     * @throws ExecutorException if the executor fails
     */
    byte[] sendGenericRequest(UUID id, String protocol, byte[] request, Duration timeout, boolean async)
        throws ExecutorException;

    /**
     * @param workflowDir a workflow's folder
     * @return the credentials the workflow asks for, by name (names and logins, no passwords)
     * @throws ExecutorException if the executor cannot load the workflow
     */
    Map<String, WorkflowCredentials> getCredentials(Path workflowDir) throws ExecutorException;

    /**
     * @param id a job id
     * @return the job's workflow variables
     * @throws ExecutorException if the executor fails
     */
    List<WorkflowVariable> getWorkflowVariables(UUID id) throws ExecutorException;

    /**
     * @param id a job id
     * @param variables workflow variables to set (replacing those of the same name)
     * @throws ExecutorException if the executor fails
     */
    void setWorkflowVariables(UUID id, WorkflowVariable[] variables) throws ExecutorException;

    /**
     * @param id a job id
     * @return the job's credentials (without passwords)
     * @throws ExecutorException if the executor fails
     */
    List<WorkflowCredentials> getWorkflowCredentials(UUID id) throws ExecutorException;

    /**
     * @param id a job id
     * @param credentials credentials to set
     * @throws ExecutorException if the executor fails
     */
    void setWorkflowCredentials(UUID id, WorkflowCredentials[] credentials) throws ExecutorException;
}
