package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.events.IJobEventService;
import com.talbetia.enterprise.slave.api.events.JobEventListener;
import com.talbetia.enterprise.utility.WorkflowState;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.NodeContainerState;
import org.knime.core.node.workflow.NodeStateChangeListener;
import org.knime.core.node.workflow.NodeStateEvent;
import org.knime.core.node.workflow.WorkflowManager;

/**
 * Implementation of the <code>IJobEventService</code> interface. It keeps both the client-side and the
 * workflow-side listeners. This implementation can be shared as it covers concurrent access.
 *
 */
public class JobEventService implements IJobEventService {

    /** After more than <code>MAX_NOTIFICATION_FAILURES</code> failed notifications the listener (client) will
     *  be removed from the list since it's assumed to no longer exist. */
    public static final int MAX_NOTIFICATION_FAILURES = 50;

    /**
     * Each client listener maps to its count of failed notifications. Re-adding a listener puts a
     * fresh counter of zero, and a successful notification does not reset it.
     */
    private final Map<JobEventListener, AtomicInteger> m_listeners = new ConcurrentHashMap<>();
    private final Map<WorkflowManager, NodeStateChangeListener> m_workflowListeners
        = new ConcurrentHashMap<>();

    /** {@inheritDoc} */
    @Override
    public void addListener(final JobEventListener listener) throws RemoteException {
        // Re-adding a known listener resets its failure count to zero.
        m_listeners.put(listener, new AtomicInteger());
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final JobEventListener listener) throws RemoteException {
        m_listeners.remove(listener);
    }

    /** Register this event service as an
     * {@link WorkflowManager#addNodeStateChangeListener(NodeStateChangeListener) state change listener}. On each
     * state change of the workflow all registered clients are notified about the translated state.
     *
     * @param wfm the manager to register, cannot be <code>null</code>
     * @param jobID the job ID passed on to the clients
     * @throws NullPointerException If wfm is null.
     * @see #removeWorkflowListener(WorkflowManager)
     */
    public void addAsWorkflowListener(final WorkflowManager wfm, final UUID jobID) {
        NodeStateChangeListener l = new NodeStateChangeListener() {
            @Override
            public void stateChanged(final NodeStateEvent event) {
                // The event is ignored. The current state of the whole workflow is read and sent
                // to every client.
                WorkflowState state = translateState(wfm);
                Iterator<Map.Entry<JobEventListener, AtomicInteger>> it = m_listeners.entrySet().iterator();
                while(it.hasNext()) {
                    Map.Entry<JobEventListener, AtomicInteger> e = it.next();
                    try {
                        e.getKey().stateChanged(jobID, state);
                    } catch (RemoteException ex) {
                        // The listener is dropped on the failure that lifts its count past the
                        // limit, so with a limit of 50 it goes on the 51st failure. The iterator's
                        // remove is allowed because the map is a ConcurrentHashMap.
                        if (e.getValue().incrementAndGet() > MAX_NOTIFICATION_FAILURES) {
                            NodeLogger.getLogger(JobEventService.class).error(
                                "Could not notify event listener " + e.getKey() + " for " + MAX_NOTIFICATION_FAILURES
                                + ", removing it permanently");
                            it.remove();
                        } else {
                            NodeLogger.getLogger(JobEventService.class).error(
                                "Could not notify event listener " + e.getKey() + ": " + ex.getMessage(), ex);
                        }
                    }
                }
            }
        };
        wfm.addNodeStateChangeListener(l);
        // Call this at most once per manager. A second call replaces the stored callback, so
        // removeWorkflowListener would detach only the latest one.
        m_workflowListeners.put(wfm, l);
    }

    /** Removes a previously registered callback of the argument {@link WorkflowManager}. If no such callback
     * exists, nothing happens.
     * @param wfm The workflow manager to deregister.
     * @see #addAsWorkflowListener(WorkflowManager, UUID)
     */
    public void removeWorkflowListener(final WorkflowManager wfm) {
        NodeStateChangeListener l = m_workflowListeners.remove(wfm);
        if (l != null) {
            wfm.removeNodeStateChangeListener(l);
        }
    }

    /** Translate state from a WorkflowManager to a {@link WorkflowState}.
     * Supported are "executed", "configured", "idle" and "executing"; anything else is undefined.
     * @param wfm To translate state from.
     * @return WorkflowState the corresponding translation (or undefined)
     */
    public static final WorkflowState translateState(final WorkflowManager wfm) {
        NodeContainerState wfmState = wfm.getNodeContainerState();
        // Order matters. A workflow waiting to be executed reports EXECUTING, because that test
        // comes before the test for the configured state.
        if (wfmState.isExecuted()) {
            return WorkflowState.EXECUTED;
        } else if (wfmState.isExecutionInProgress() || wfmState.isWaitingToBeExecuted()) {
            return WorkflowState.EXECUTING;
        } else if (wfmState.isConfigured()) {
            return WorkflowState.CONFIGURED;
        } else if (wfmState.isIdle()) {
            return WorkflowState.IDLE;
        } else {
            return WorkflowState.UNDEFINED;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void ping() throws RemoteException {
    }

}
