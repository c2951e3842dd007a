/*
 * Operations on the running executor chosen by its id, which is derived from the process id and
 * start time. Each method checks rights and then resolves the id through executor(), which throws
 * NoSuchElementException if the id is not the running process. Stopping marks the manager as
 * terminating, swaps out every loaded job (cancelling executing ones first), stops the executor,
 * and always clears the flag.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin.executors;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.admin.executors.Executor;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WorkflowState;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.json.JsonObject;
import javax.ws.rs.core.Response;

/** @see Executor */
public class ExecutorImpl extends AbstractExecutorService implements Executor {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getExecutorInformation(final UUID executorId, final long waitTime) throws PermissionException {
        checkUserRights();
        return createResponse(info(executor(executorId, waitTime)));
    }

    /**
     * {@inheritDoc} The jobs it holds are swapped out (executing ones cancelled first) and load again in the new
     * executor that the manager starts when a job next needs it.
     */
    @Override
    public Response stopExecutor(final UUID executorId, final long timeout)
        throws PermissionException, ExecutorException {
        checkUserRights();
        // Only checks that the id names the running executor; the process itself is not needed.
        executor(executorId, timeout);
        // Set before any job is touched and cleared in finally, so a failed stop never leaves the
        // manager marked as terminating.
        m_rmiManager.setTerminating(true);
        try {
            for (WorkflowInstance wi : m_jobManager.getAllWorkflowInstances()) {
                // Swapped-out jobs and jobs that failed to load have nothing in the executor to
                // move.
                if (wi.readLocked(v -> v.isSwappedOut() || (v.getState() == WorkflowState.LOAD_ERROR))) {
                    continue;
                }
                if (wi.readLocked(v -> v.getState()) == WorkflowState.EXECUTING) {
                    // Waits up to timeout for each cancelled job, then swaps it even if it still
                    // executes. The wait is per job, so with three executing jobs and 10000 ms it
                    // can take up to 30 s before the swaps' own time.
                    m_jobManager.cancelExecution(wi.getID());
                    final long end = System.currentTimeMillis() + timeout;
                    while ((wi.readLocked(v -> v.getState()) == WorkflowState.EXECUTING)
                        && (System.currentTimeMillis() < end)) {
                        Thread.sleep(100);
                    }
                }
                // Every swap gets the full timeout as well, so the total time grows with the
                // number of jobs.
                m_jobManager.swapJob(wi.getID(), Duration.ofMillis(timeout));
            }
            // Reached only after every loaded job was swapped; a failing swap ends the loop and
            // the executor keeps running.
            m_rmiManager.stopExecutor();
        } catch (TimeoutException | InterruptedException ex) {
            // The cause is not InvalidSettingsException, so the executor exception mapper answers
            // 500 with the original message.
            throw new ExecutorException(ex.getMessage(), ex);
        } finally {
            m_rmiManager.setTerminating(false);
        }
        return Response.ok("Executor '" + executorId + "' stopped\n").build();
    }

    /**
     * {@inheritDoc} The option <code>isDraining</code> says whether the executor takes no new jobs.
     */
    @Override
    public Response updateExecutor(final UUID executorId, final JsonObject options, final long timeout)
        throws PermissionException, ExecutorException {
        checkUserRights();
        final ProcessHandle process = executor(executorId, timeout);
        // Without the key, draining stays as it is; a value that is not true or false makes
        // getBoolean throw ClassCastException.
        if (options.containsKey("isDraining")) {
            m_rmiManager.setDraining(options.getBoolean("isDraining"));
        }
        // The information is read after the change, so it already shows the new draining state.
        return createResponse(info(process));
    }
}
