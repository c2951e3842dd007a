package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.util.StringFormat;
import org.knime.core.node.workflow.Credentials;
import org.knime.core.node.workflow.NodeContainerState;
import org.knime.core.node.workflow.NodeContext;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.NodeStateChangeListener;
import org.knime.core.node.workflow.NodeStateEvent;
import org.knime.core.node.workflow.UnsupportedWorkflowVersionException;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowLoadHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.node.workflow.WorkflowPersistor;
import org.knime.core.util.LockFailedException;

/**
 * Maintains all job related information, i.e map from UUID to {@link WorkflowJob} with meta-data about the
 * workflow instanced upon job creation.
 *
 */
public class JobPool {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(JobPool.class);

    private final Map<UUID, WorkflowJob> m_jobMap =
        Collections.synchronizedMap(new HashMap<UUID, WorkflowJob>());

    /** Event service to register/unregister any loaded {@link WorkflowManager} at. */
    private final JobEventService m_eventService;

    /** Creates pool.
     * @param eventService To register loaded {@link WorkflowManager}, see
     * {@link #loadWorkflow(UUID, WorkflowContext, Map, boolean)}
     */
    public JobPool(final JobEventService eventService) {
        m_eventService = eventService;
    }

    public WorkflowJob getJob(final UUID id) throws ExecutorException {
        WorkflowJob workflowJob = m_jobMap.get(id);
        if (workflowJob == null) {
            throw new ExecutorException("No workflow with id '" + id + "' is known in this executor.");
        }
        return workflowJob;
    }

    /**
     * Load a workflow from the current location of the given context into this job pool. The loaded workflow
     * is stored in an internal map under the given <code>uuid</code> and registered at the event service.
     *
     * @param uuid The id for that workflow, must be unique in this pool.
     * @param context the context if the loaded workflow
     * @param credentials The credentials which will be used when restoring the workflow
     * @param updateMetaNodeLinks if linked metanodes should be updated while loading
     * @return The node id of the loaded workflow.
     * @throws ExecutorException If anything fishy happens.
     */
    public NodeID loadWorkflow(final UUID uuid, final WorkflowContext context,
        final Map<String, WorkflowCredentials> credentials, final boolean updateMetaNodeLinks)
        throws ExecutorException {
        File workflowDir = context.getCurrentLocation();
        if (workflowDir == null || !workflowDir.isDirectory()) {
            throw new ExecutorException("Invalid workflow directory given: " + workflowDir);
        }
        // Duplicate ids are rejected before any loading starts, so an existing job is never
        // replaced.
        if (m_jobMap.get(uuid) != null) {
            throw new ExecutorException("UUID '" + uuid + "' is already used by another workflow job, "
                    + "cannot load workflow from " + workflowDir);
        }
        try {
            SlaveWorkflowLoadHelper cl = new SlaveWorkflowLoadHelper(credentials, context);
            WorkflowPersistor.WorkflowLoadResult loadResult = WorkflowManager.loadProject(
                workflowDir, new ExecutionMonitor(), cl);
            WorkflowManager wfm = loadResult.getWorkflowManager();
            if (loadResult.hasErrors()) {
                NodeID flowID = wfm.getID();
                // The partly loaded project is removed from its parent before throwing, so a
                // failed load leaves nothing registered.
                wfm.getParent().removeProject(flowID);
                throw new ExecutorException("Errors loading workflow '" + workflowDir.getName() + "': "
                        + loadResult.getFilteredError("",
                            WorkflowPersistor.LoadResultEntry.LoadResultEntryType.Error));
            }

            boolean success = false;
            WorkflowJob job = null;
            try {
                // if requested, update the linked metanodes
                if (updateMetaNodeLinks) {
                    LOGGER.debug("Checking for meta node link updates...");
                    wfm.updateMetaNodeLinks(new SlaveWorkflowTemplateLoadHelper(cl), true, new ExecutionMonitor());
                    LOGGER.debug("Checking for meta node link updates... done");
                }

                job = new WorkflowJob(loadResult, workflowDir);
                // The job is stored before event registration. Clients first hear of the workflow once
                // it can be found under its id.
                m_jobMap.put(uuid, job);
                // make sure workflow related events are propagated to the client
                m_eventService.addAsWorkflowListener(wfm, uuid);
                success = true;
                return wfm.getID();
            } finally {
                if (!success) {
                    if (job != null) {
                        m_jobMap.remove(uuid, job);
                    }
                    wfm.getParent().removeProject(wfm.getID());
                }
            }
        } catch (IOException | CanceledExecutionException | InvalidSettingsException
            | UnsupportedWorkflowVersionException | LockFailedException e) {
            throw new ExecutorException("Unable to load workflow '" + workflowDir + "': " + e.getMessage(), e);
        }

    }

    /** Restore a workflow from its swap directory. This is the same as
     * {@link #loadWorkflow(UUID, WorkflowContext, Map, boolean)} without credentials and without updating
     * linked metanodes.
     * @param uuid The UUID for the new job in this job pool.
     * @param context The location for the swap archive
     * @return The node id of the restored workflow.
     * @throws ExecutorException If the workflow cannot be loaded.
     */
    public NodeID restoreWorkflowFromSwap(final UUID uuid, final WorkflowContext context) throws ExecutorException {
        // An empty map rather than null is passed, so every stored credential is kept as loaded.
        return loadWorkflow(uuid, context, Collections.<String, WorkflowCredentials> emptyMap(), false);
    }

    /** Stop (if running) and remove workflow from this job pool.
     * @param uuid The id of the workflow to remove
     * @return The number of jobs present in this job pool, useful for implementing a shutdown after the last
     * job has been removed.
     * @throws ExecutorException If no such workflow is known or waiting for cancelation is interrupted
     */
    public int discard(final UUID uuid) throws ExecutorException {
        final WorkflowManager wfm = getWFManager(uuid);
        final WorkflowManager parent = wfm.getParent();
        NodeContext.pushContext(wfm);
        // Clients stop getting events before cancelation starts, so the discard's own state
        // changes are never sent.
        m_eventService.removeWorkflowListener(wfm);

        try {
            LOGGER.debugWithFormat("Discard request for workflow \"%s\"", wfm.getNameWithID());
            if (wfm.getNodeContainerState().isExecutionInProgress()) {
                parent.cancelExecution(wfm);
                try {
                    int secondTimeOut = 60;
                    // This waits up to 60 seconds. On timeout it only logs and goes on; the
                    // still-running case is handled below.
                    if (!wfm.waitWhileInExecution(60, TimeUnit.SECONDS)) {
                        LOGGER.debugWithFormat("Discard request will potentially fail as workflow could not be "
                                + "canceled within %d seconds", secondTimeOut);
                    }
                } catch (InterruptedException ie) {
                    throw new ExecutorException("Waiting for cancelation interrupted", ie);
                }
            }
            final int newSize;
            // Removal and size are read under the map's own lock. The returned count then includes
            // this removal and no half-finished change from another thread.
            synchronized (m_jobMap) {
                m_jobMap.remove(uuid);
                newSize = m_jobMap.size();
            }
            final boolean isInExecution = wfm.getNodeContainerState().isExecutionInProgress();
            // can happen if execution lasts longer than the one minute above or it does not respond to
            // cancelation signals
            if (isInExecution) {
                // The job has already left the pool. The workflow itself is removed later by the
                // listener, once it stops executing.
                addShutdownListenerTo(wfm); // will remove (=shut down) workflow when done
                LOGGER.warnWithFormat("Cannot remove workflow \"%s\", it is still executing after cancelation request "
                        + "- will be discarded when it reaches a stable state", wfm.getNameWithID());
                LOGGER.debug("Status of workflow:\n" + wfm.printNodeSummary(wfm.getID(), 0));
            } else {
                try {
                    // A failure here is only logged. The job is already out of the pool, and the
                    // caller still gets the new size.
                    wfm.getParent().removeProject(wfm.getID());
                } catch (Exception e) {
                    LOGGER.error("Could not remove workflow \"" + wfm.getNameWithID() + "\": " + e.getMessage(), e);
                }
            }
            return newSize;
        } finally {
            // Pairs with the pushContext above, so the context stack stays balanced even when
            // cancelation is interrupted.
            NodeContext.removeLastContext();
        }
    }

    /** A job was cancelled but is still executing; remove it once it is no longer in execution.
     * @param manager To discard / shut down.
     */
    private static void addShutdownListenerTo(final WorkflowManager manager) {
        final long registerTime = System.currentTimeMillis();
        NodeStateChangeListener l = new NodeStateChangeListener() {
            @Override
            public void stateChanged(final NodeStateEvent stateEvent) {
                NodeContainerState newState = manager.getNodeContainerState();
                if (!newState.isExecutionInProgress()) {
                    try {
                        manager.getParent().removeNode(manager.getID());
                        // The listener detaches only after a successful removal, so a failure is
                        // retried on the next state change.
                        manager.removeNodeStateChangeListener(this);
                        LOGGER.debugWithFormat("Discarded orphaned job \"%s\" -- %s after main discard request",
                                manager.getNameWithID(),
                                StringFormat.formatElapsedTime(System.currentTimeMillis() - registerTime));
                    } catch (Exception e) {
                        LOGGER.error("Failed to discard orphaned workflow after reaching non-executing state \""
                                + newState + " - will retry with next state change", e);
                    }
                }
            }
        };
        manager.addNodeStateChangeListener(l);
        // This call with a null event covers execution that ended before the listener was added.
        // The listener reads the state itself and never uses the event.
        l.stateChanged(null);
    }


    /** Get list of all jobs currently maintained in this object.
     * @return Those job's IDs, may be sorted or not.
     */
    public List<UUID> getWorkflowIDs() {
        // This returns a copy, so callers can iterate without holding the map's lock.
        return new ArrayList<UUID>(m_jobMap.keySet());
    }

    /** Get the manager with the given job id.
     * @param uuid The identifier of the manager, is {@link #getWorkflowIDs() listed}.
     * @return The manager, not null
     * @throws ExecutorException If no workflow with that is known is job pool.
     */
    public WorkflowManager getWFManager(final UUID uuid) throws ExecutorException {
        final WorkflowJob job = getJob(uuid);
        return job.getLoadResult().getWorkflowManager();
    }

    /**
     * Workflow load helper implementation that will make sure that it uses the passed credentials to fill
     * those "unknown credential" objects with the passed password/user.
     */
    private static final class SlaveWorkflowLoadHelper extends WorkflowLoadHelper {

        private final Map<String, WorkflowCredentials> m_credentials;
        private final List<Credentials> m_newCredentials = new ArrayList<Credentials>();

        /** Passed on to {@link #getWorkflowContext()}. It's the root location of the workflow in question. */
        private final WorkflowContext m_context;

        private SlaveWorkflowLoadHelper(final Map<String, WorkflowCredentials> credentials,
                final WorkflowContext context) {
            // Null credentials are treated like an empty map, so every loaded entry is kept
            // unchanged.
            m_credentials = credentials == null ? Collections.<String, WorkflowCredentials> emptyMap() : credentials;
            m_context = context;
        }

        /** {@inheritDoc} */
        @Override
        public List<Credentials> loadCredentials(final List<Credentials> credentials) {
            if (credentials == null) {
                return null;
            }
            m_newCredentials.clear();
            for (Credentials cred : credentials) {
                String login = null;
                String password = null;
                String name = cred.getName();
                // Entries are matched by name. A match is rebuilt with the given user and
                // password, and anything else passes through unchanged.
                if (m_credentials.containsKey(name)) {
                    WorkflowCredentials currCred = m_credentials.get(cred.getName());
                    login = currCred.getUsername();
                    password = currCred.getPassword();
                    m_newCredentials.add(new Credentials(name, login, password));
                } else {
                    // keep the credentials entry as loaded
                    m_newCredentials.add(cred);
                }
            }
            // The field is cleared on each call and a copy is returned, so every call only gets
            // the entries of its own list.
            return new ArrayList<Credentials>(m_newCredentials);
        }

        /** {@inheritDoc} */
        @Override
        public UnknownKNIMEVersionLoadPolicy getUnknownKNIMEVersionLoadPolicy(final String workflowVersionString) {
            // Workflows from an unknown version are still loaded rather than refused.
            return UnknownKNIMEVersionLoadPolicy.Try;
        }

        /** {@inheritDoc} */
        @Override
        public WorkflowContext getWorkflowContext() {
            return m_context;
        }
    }

    /** Special case for template resolution. */
    private static class SlaveWorkflowTemplateLoadHelper extends WorkflowLoadHelper {
        private final SlaveWorkflowLoadHelper m_loadHelper;

        SlaveWorkflowTemplateLoadHelper(final SlaveWorkflowLoadHelper loadHelper) {
            super(true);
            m_loadHelper = loadHelper;
        }

        /** {@inheritDoc} */
        @Override
        public List<Credentials> loadCredentials(final List<Credentials> credentials) {
            // Templates get the same credential substitution as the main workflow.
            return m_loadHelper.loadCredentials(credentials);
        }

        /** {@inheritDoc} */
        @Override
        public UnknownKNIMEVersionLoadPolicy getUnknownKNIMEVersionLoadPolicy(final String workflowVersionString) {
            return UnknownKNIMEVersionLoadPolicy.Try;
        }
    }

}
