package com.talbetia.enterprise.server.application.jobs;

import com.talbetia.enterprise.server.jobs.UpdateCounter;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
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
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.json.JsonObject;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

/**
 * The jobs as the current user may see and use them.
 */
public interface PermissionAwareWorkflowJobManager {

    /** @return the jobs the current user may see */
    Collection<WorkflowInstance> getAllWorkflowInstances();

    /**
     * @param workflowPath a workflow's path
     * @return the jobs of the workflow that the current user may see
     */
    Collection<WorkflowInstance> getWorkflowInstances(String workflowPath);

    /**
     * @param id a job id
     * @return the job
     * @throws PermissionException if the current user may not see the job
     */
    WorkflowInstance getWorkflowInstanceFromId(UUID id) throws PermissionException;

    /** @return the counter of changes to the job list */
    UpdateCounter getLastJobUpdate();

    /**
     * @param id a job id
     * @throws PermissionException if the current user may not change the job
     */
    void checkWritePermissions(UUID id) throws PermissionException;

    /**
     * Marks the jobs of a workflow as outdated.
     *
     * @param item the workflow
     * @return how many jobs were marked
     */
    int markJobsOutDated(RepositoryCacheItem item);

    /**
     * Loads a workflow into an executor as a new job.
     *
     * @param workflowPath the workflow's path
     * @param credentials credentials for the job
     * @param authToken a token the job may use to call the server
     * @param mode the execution mode
     * @param usePool whether a pooled job may be used
     * @param timeout how long to wait
     * @return the job
     * @throws PermissionException if the current user may not execute the workflow
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if loading takes too long
     */
    WorkflowInstance loadWorkflow(String workflowPath, Map<String, WorkflowCredentials> credentials, String authToken,
        WorkflowExecutionMode mode, boolean usePool, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException;

    /**
     * Loads a workflow into an executor as a new job with a configuration.
     *
     * @param workflowPath the workflow's path
     * @param credentials credentials for the job
     * @param authToken a token the job may use to call the server
     * @param mode the execution mode
     * @param usePool whether a pooled job may be used
     * @param timeout how long to wait
     * @param configuration the workflow's configuration, <code>null</code> for its default one
     * @param asyncLoading whether to return at once with the new job instead of waiting until it is loaded
     * @return the job
     * @throws PermissionException if the current user may not execute the workflow
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if loading takes too long
     */
    WorkflowInstance loadWorkflow(String workflowPath, Map<String, WorkflowCredentials> credentials, String authToken,
        WorkflowExecutionMode mode, boolean usePool, Duration timeout, JsonObject configuration, boolean asyncLoading)
        throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @throws PermissionException if the current user may not change the job
     * @throws ExecutorException if the executor fails
     */
    void discard(UUID id) throws PermissionException, ExecutorException;

    /**
     * @param id a job id
     * @throws PermissionException if the current user may not change the job
     * @throws ExecutorException if the executor fails
     */
    void reset(UUID id) throws PermissionException, ExecutorException;

    /**
     * @param id a job id
     * @param input the input parameters
     * @throws PermissionException if the current user may not change the job
     * @throws ExecutorException if the executor fails
     */
    void setInput(UUID id, Map<String, ExternalNodeData> input) throws PermissionException, ExecutorException;

    /**
     * @param id a job id
     * @param inputId the input's id
     * @param fileName the uploaded file's name
     * @param content the file's content
     * @throws PermissionException if the current user may not change the job
     * @throws ExecutorException if the executor fails
     * @throws IOException if the content cannot be read
     */
    void setInput(UUID id, String inputId, String fileName, InputStream content)
        throws PermissionException, ExecutorException, IOException;

    /**
     * @param id a job id
     * @throws PermissionException if the current user may not execute the job
     * @throws ExecutorException if the executor fails
     */
    void asyncExec(UUID id) throws PermissionException, ExecutorException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @throws PermissionException if the current user may not execute the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if execution takes too long
     */
    void syncExec(UUID id, Duration timeout) throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @throws PermissionException if the current user may not change the job
     * @throws ExecutorException if the executor fails
     */
    void cancelExecution(UUID id) throws PermissionException, ExecutorException;

    /**
     * @param id a job id
     * @param forward whether the next (else the previous) page is asked for
     * @return whether the job has that page
     * @throws PermissionException if the current user may not see the job
     * @throws ExecutorException if the executor fails
     */
    boolean hasPage(UUID id, boolean forward) throws PermissionException, ExecutorException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @return the current page
     * @throws PermissionException if the current user may not see the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    String getCurrentPage(UUID id, Duration timeout) throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param input the page's input
     * @param initial whether this is the first execution
     * @param timeout how long to wait
     * @return the next page, if there is one
     * @throws PermissionException if the current user may not execute the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    Optional<String> syncExecuteToNextPage(UUID id, String input, boolean initial, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param input the page's input
     * @param initial whether this is the first execution
     * @param timeout how long to wait
     * @return the validation errors of the page's input, if any
     * @throws PermissionException if the current user may not execute the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    Optional<String> asyncExecuteToNextPage(UUID id, String input, boolean initial, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @throws PermissionException if the current user may not execute the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    void resetToPreviousPage(UUID id, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param format the report format
     * @param timeout how long to wait
     * @return the rendered report
     * @throws PermissionException if the current user may not see the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    byte[] renderReport(UUID id, RptOutputFormat format, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException;

    /**
     * @param id a job id
     * @param resourceId an output resource's id
     * @param out where the resource is written
     * @param timeout how long to wait
     * @throws PermissionException if the current user may not see the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     * @throws IOException if writing fails
     */
    void streamOutput(UUID id, String resourceId, OutputStream out, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException, IOException;

    /**
     * @param id a job id
     * @param destination where the web resources go
     * @param timeout how long to wait
     * @throws PermissionException if the current user may not see the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     * @throws IOException if writing fails
     */
    void collectAvailableWebResources(UUID id, Path destination, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException, IOException;

    /**
     * @param id a job id
     * @param timeout how long to wait
     * @throws PermissionException if the current user may not change the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    void swapJob(UUID id, Duration timeout) throws PermissionException, ExecutorException, TimeoutException;

    /**
     * Saves a job as a workflow in the repository.
     *
     * @param id a job id
     * @param path the workflow's path
     * @param timeout how long to wait
     * @return the saved workflow
     * @throws PermissionException if the current user may not see the job or write the workflow
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     * @throws InvalidNameException if a name on the path is invalid
     * @throws IOException if the repository cannot store the workflow
     */
    RepositoryCacheWorkflowItem saveAs(UUID id, String path, Duration timeout)
        throws PermissionException, ExecutorException, TimeoutException, InvalidNameException, IOException;

    /**
     * @param id a job id
     * @param protocol the request's protocol
     * @param request the request
     * @param timeout how long to wait
     * @param async whether the request is answered asynchronously
     * @return the answer
     * @throws PermissionException if the current user may not use the job
     * @throws ExecutorException if the executor fails
     * @throws TimeoutException if it takes too long
     */
    byte[] sendGenericRequest(UUID id, String protocol, byte[] request, Duration timeout, boolean async)
        throws PermissionException, ExecutorException, TimeoutException;
}
