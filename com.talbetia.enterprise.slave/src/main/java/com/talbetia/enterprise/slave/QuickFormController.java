/*
 * Exposes quick-form input and output handling for jobs held in a JobPool: each method that takes
 * a workflow or job ID resolves its WorkflowManager from the pool and runs its body through
 * RMIUtil.runWithContextFinder. Input elements are read only from the workflow manager waiting
 * next at a non-hidden QuickFormInputNode. Output elements are read from executed output nodes.
 * Both lists are sorted by element weight with FormComparator and returned as insertion-ordered
 * maps. Loading writes each supplied element into its node, then resets, configures and executes
 * those nodes under the workflow lock and waits for them. The overload that takes elements also
 * steps on to the next input stop and returns the new state.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.IQuickFormController;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.WorkflowState;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowLock;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.quickform.in.QuickFormInputNode;
import org.knime.core.quickform.out.QuickFormOutputNode;
import org.knime.core.util.Pair;
import org.knime.core.util.node.quickform.AbstractQuickFormElement;
import org.knime.core.util.node.quickform.in.AbstractQuickFormInElement;
import org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement;

/**
 * Operates on quickforms.
 *
 */
public class QuickFormController implements IQuickFormController {

	/**
	 * Orders node/element pairs by ascending element weight, with null pairs sorted after all
	 * non-null ones; for weights 5 and 100 it returns 5 - 100 = -95, so the weight-5 element comes
	 * first.
	 */
	private static class FormComparator<T extends AbstractQuickFormElement> implements Comparator<Pair<NodeID, T>> {
	    @Override
	    public int compare(final Pair<NodeID, T> o1, final Pair<NodeID, T> o2) {
	        // The identity check also covers both pairs being null, which then compare as equal.
	        if (o1 == o2) {
	            return 0;
	        } else if (o1 == null) {
	            return 1;
	        } else if (o2 == null) {
	            return -1;
	        } else {
	            T t1 = o1.getSecond();
	            T t2 = o2.getSecond();
	            // A pair whose element is null counts as weight 100, so it sorts among elements
	            // weighted 100 rather than at either end.
	            int w1 = (t1 == null) ? 100 : t1.getWeight();
	            int w2 = (t2 == null) ? 100 : t2.getWeight();
	            return w1 - w2;
	        }
	    }
	}

	/**
	 * Used only to log an interrupted wait during loading.
	 */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(QuickFormController.class);

    /**
     * Quick input node class.
     */
    private static final Class<QuickFormInputNode> QUICK_IN_CLASS = QuickFormInputNode.class;

    /**
     * Job pool.
     */
    final JobPool m_jobPool;

    /**
     * Creates new slave quick form controller.
     *
     * @param jobPool Job pool
     */
    public QuickFormController(final JobPool jobPool) {
        // Each method that takes a workflow or job ID looks up its WorkflowManager in this pool.
        m_jobPool = jobPool;
    }

    /**
     * Step execution up to the nodes with available quickform elements.
     *
     * @param workflowID Workflow ID
     * @return Workflow state
     * @throws ExecutorException If nodes could not be executed
     */
    @Override
    public WorkflowState stepExecutionUpToNextQuickFormInElements(final UUID workflowID) throws ExecutorException {
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<WorkflowState>() {
            @Override
            public WorkflowState call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
                // Runs the workflow forward until execution reaches a QuickFormInputNode that
                // passes NOT_HIDDEN_FILTER, and the state is read only after this call returns.
                wfm.stepExecutionUpToNodeType(QUICK_IN_CLASS, QuickFormInputNode.NOT_HIDDEN_FILTER);
                return JobEventService.translateState(wfm);
            }
		});
    }

    /**
     * Finds all input quickform elements in a workflow.
     *
     * @param workflowID Workflow ID
     * @return List of quickform elements with corresponding node ID
     * @throws RemoteException on RMI problem
     * @throws ExecutorException if problems occur
     */
    @Override
    public Map<NodeID, AbstractQuickFormInElement> getQuickFormInElements(final UUID workflowID) throws RemoteException, ExecutorException {
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<NodeID, AbstractQuickFormInElement>>() {
            @Override
            public Map<NodeID, AbstractQuickFormInElement> call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
                // Holds only the nodes waiting in the next waiting workflow manager, so the result
                // is an empty map when nothing is waiting at an input form.
                Map<NodeID, QuickFormInputNode> nodes = findQuickFormInNodes(wfm);
                List<Pair<NodeID, AbstractQuickFormInElement>> formIns = new ArrayList<>();

                for (Map.Entry<NodeID, QuickFormInputNode> e : nodes.entrySet()) {
                    formIns.add(new Pair<>(e.getKey(), e.getValue().getQuickFormElement()));
                }

                // Collections.sort is stable, so elements with equal weight keep the iteration
                // order of the node map.
                Collections.sort(formIns, new FormComparator<AbstractQuickFormInElement>());
                // A LinkedHashMap keeps the weight order for the caller, which a plain HashMap
                // would lose.
                Map<NodeID, AbstractQuickFormInElement> result = new LinkedHashMap<>();
                for (Pair<NodeID, AbstractQuickFormInElement> f : formIns) {
                    result.put(f.getFirst(), f.getSecond());
                }
                return result;
            }
		});
    }

    /**
     * Finds input quickform nodes in a workflow.
     *
     * @param wfm WorkflowManager.
     * @return Map with quickform elements belonging to a particular node
     * @throws ExecutorException if problems occur
     */
    protected Map<NodeID, QuickFormInputNode> findQuickFormInNodes(final WorkflowManager wfm) throws ExecutorException {
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<NodeID, QuickFormInputNode>>() {
            @Override
            public Map<NodeID, QuickFormInputNode> call() throws ExecutorException {
                // Only the manager returned as next waiting at a non-hidden input node is
                // searched; when none is waiting, an immutable empty map is returned instead of
                // null.
                WorkflowManager waitingWfm = wfm.findNextWaitingWorkflowManager(QUICK_IN_CLASS,
                    QuickFormInputNode.NOT_HIDDEN_FILTER);
                if (waitingWfm != null) {
                    return waitingWfm.findWaitingNodes(QUICK_IN_CLASS,
                        QuickFormInputNode.NOT_HIDDEN_FILTER);
                } else {
                    return (Collections.<NodeID, QuickFormInputNode> emptyMap());
                }
            }
		});
    }

    /**
     * Finds all input quickform nodes in a workflow.
     *
     * @param wfm WorkflowManager.
     * @return Map with quickform elements belonging to a particular node
     * @throws ExecutorException if problems occur
     */
    protected Map<NodeID, QuickFormInputNode> findAllQuickFormInNodesForLoading(final WorkflowManager wfm)
            throws ExecutorException {
    	return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<NodeID, QuickFormInputNode>>() {
    		@Override
    		public Map<NodeID, QuickFormInputNode> call() throws ExecutorException {
    			// Unlike the read path, this passes no hidden filter and does not go through the
    			// waiting manager, so any input node found here can receive a loaded element.
    			return wfm.findNodes(QUICK_IN_CLASS, true);
    		}
		});
    }

    /**
     * Loads quickform elements into a workflow.
     *
     * @param workflowID Workflow ID
     * @param elements Map with quickform elements belonging to a particular node
     * @throws RemoteException on RMI problem
     * @throws ExecutorException if problems occur
     */
    @Override
    public void loadQuickFormInElements(final UUID workflowID, final Map<NodeID, AbstractQuickFormInElement> elements)
            throws RemoteException, ExecutorException {
        RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderRunnable() {
		    @SuppressWarnings("resource")
			@Override
		    public void run() throws ExecutorException {

        final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
        // ! might contain entries that are not available in the wfm
        Map<NodeID, AbstractQuickFormInElement> copy = new LinkedHashMap<>(elements);
        // Matched nodes are removed from this map as they are used, so each node is loaded at most
        // once.
        Map<NodeID, QuickFormInputNode> nodes = findAllQuickFormInNodesForLoading(wfm);
        for (Map.Entry<NodeID, AbstractQuickFormInElement> entry : copy.entrySet()) {
            NodeID nodeID = entry.getKey();
            AbstractQuickFormInElement form = entry.getValue();
            // An ID with no matching input node aborts the whole load. Elements earlier in the
            // map's order stay loaded, and nothing is executed.
            QuickFormInputNode node = nodes.remove(nodeID);
            if (node == null) {
                throw new ExecutorException("Unable to load form elements, "
                        + "no input for node with ID \"" + nodeID + "\"");
            }
            try {
                // Invalid settings are rethrown as ExecutorException naming the node, and the
                // original exception is kept as the cause.
                node.loadFromQuickFormElement(form);
            } catch (InvalidSettingsException e1) {
                throw new ExecutorException("Error loading form data into "
                        + "workflow (node with ID \"" + nodeID + "\"): "
                        + e1.getMessage(), e1);
            }
        }
            // make sure to execute *all* nodes up to this point
            WorkflowManager waitingWfm = wfm
                    .findNextWaitingWorkflowManager(QUICK_IN_CLASS,
                            QuickFormInputNode.NOT_HIDDEN_FILTER);
            // The IDs come from the caller's map, so every one has already been matched to a node
            // in the loop above.
            final NodeID[] nodeIDs = elements.keySet().toArray(new NodeID[0]);
            // When no sub-manager is waiting at an input form, the top-level manager is reset and
            // executed instead.
            if (waitingWfm == null) {
                waitingWfm = wfm;
            }

            WorkflowLock lock = null;

            try {
            	// The lock is held across reset, configure, execute and wait, and is closed in
            	// finally; the null check covers lock() itself throwing.
            	lock = waitingWfm.lock();
                for (NodeID nodeID : nodeIDs) {
                    // Each node is reset and reconfigured after its settings changed, before
                    // executeUpToHere runs up to those nodes.
                    waitingWfm.resetAndConfigureNode(nodeID);
                }

                waitingWfm.executeUpToHere(nodeIDs);
                // wait while the nodes are executing, still holding the lock
                try {
                    // Called with a zero timeout while the lock is still held, so this method
                    // returns only once execution has ended or the wait is interrupted.
                    waitingWfm.waitWhileInExecution(0, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    LOGGER.error("Waiting while in execution was interrupted.", ex);
                    // Restores the thread's interrupt flag before converting the interruption into
                    // an ExecutorException, so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new ExecutorException("Waiting while in execution was interrupted.", ex);
                }
            } finally {
            	// The lock is closed only if lock() returned one.
            	if (lock != null)
            		lock.close();
            }
		    }
        });
    }

    /**
     * Finds output quickform elements.
     *
     * @param workflowID Workflow ID
     * @return Output quickform elements for each node id
     * @throws ExecutorException if problems occur
     */
    @Override
	public Map<NodeID, AbstractQuickFormOutElement> getQuickFormOutElements(final UUID workflowID)
        throws ExecutorException {
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<NodeID, AbstractQuickFormOutElement>>() {
            @Override
            public Map<NodeID, AbstractQuickFormOutElement> call() throws ExecutorException {
                final WorkflowManager wfm = m_jobPool.getWFManager(workflowID);
                // Output nodes come from findQuickFormOutNodes and are sorted and ordered exactly
                // as the input elements are.
                Map<NodeID, QuickFormOutputNode> nodes = findQuickFormOutNodes(wfm);
                List<Pair<NodeID, AbstractQuickFormOutElement>> formOuts = new ArrayList<>();

                for (Map.Entry<NodeID, QuickFormOutputNode> e : nodes.entrySet()) {
                    formOuts.add(new Pair<>(e.getKey(), e.getValue().getQuickFormElement()));
                }

                Collections.sort(formOuts, new FormComparator<AbstractQuickFormOutElement>());
                Map<NodeID, AbstractQuickFormOutElement> result = new LinkedHashMap<>();
                for (Pair<NodeID, AbstractQuickFormOutElement> f : formOuts) {
                    result.put(f.getFirst(), f.getSecond());
                }
                return result;
            }
		});
    }

    /**
     * Finds output quickform nodes.
     *
     * @param wfm WorkflowManager
     * @return Map with output quickform nodes
     * @throws ExecutorException if problems occur
     */
    protected Map<NodeID, QuickFormOutputNode> findQuickFormOutNodes(final WorkflowManager wfm) throws ExecutorException {
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Map<NodeID, QuickFormOutputNode>>() {
            @Override
            public Map<NodeID, QuickFormOutputNode> call() throws ExecutorException {
                // The waiting manager is located by the input node class, so outputs are read from
                // the manager currently paused at an input form, or from the whole workflow if
                // none is paused.
                WorkflowManager waitingWfm = wfm.findNextWaitingWorkflowManager(QuickFormInputNode.class,
                    QuickFormInputNode.NOT_HIDDEN_FILTER);
                if (waitingWfm != null) {
                    // Only output nodes that have already executed are returned, so nodes past the
                    // current stop do not appear.
                    return waitingWfm.findExecutedNodes(QuickFormOutputNode.class,
                        QuickFormOutputNode.NOT_HIDDEN_FILTER);
                } else {
                    return (wfm.findExecutedNodes(QuickFormOutputNode.class,
                        QuickFormOutputNode.NOT_HIDDEN_FILTER));
                }
            }
		});
    }

    /**
     * Pings the remote object.
     *
     * @throws RemoteException
     */
    @Override
	public void ping() throws RemoteException {
        // Do nothing here.
    }

    /**
     * Combines loadQuickFormInElements with stepExecutionUpToNextQuickFormInElements: it loads and
     * executes the given elements in the same way, then steps on to the next input stop and
     * returns the resulting state.
     */
    @Override
    public WorkflowState stepExecutionUpToNextQuickFormInElements(final UUID jobID,
            final Map<NodeID, AbstractQuickFormInElement> elements)
                    throws RemoteException, ExecutorException {
        return RMIUtil.runWithContextFinder(() -> {

            final WorkflowManager wfm = m_jobPool.getWFManager(jobID);
            // ! might contain entries that are not available in the wfm
            Map<NodeID, AbstractQuickFormInElement> copy = new LinkedHashMap<>(elements);
            // Every input node is searched here, whether or not it is hidden; an unmatched ID
            // throws before anything is reset or executed.
            Map<NodeID, QuickFormInputNode> nodes = findAllQuickFormInNodesForLoading(wfm);
            for (Map.Entry<NodeID, AbstractQuickFormInElement> entry : copy.entrySet()) {
                NodeID nodeID = entry.getKey();
                AbstractQuickFormInElement form = entry.getValue();
                QuickFormInputNode node = nodes.remove(nodeID);
                if (node == null) {
                    throw new ExecutorException("Unable to load form elements, "
                            + "no input for node with ID \"" + nodeID + "\"");
                }
                try {
                    node.loadFromQuickFormElement(form);
                } catch (InvalidSettingsException e1) {
                    throw new ExecutorException("Error loading form data into "
                            + "workflow (node with ID \"" + nodeID + "\"): "
                            + e1.getMessage(), e1);
                }
            }
            // make sure to execute *all* nodes up to this point
            WorkflowManager waitingWfm = wfm
                    .findNextWaitingWorkflowManager(QUICK_IN_CLASS,
                            QuickFormInputNode.NOT_HIDDEN_FILTER);
            final NodeID[] nodeIDs = elements.keySet().toArray(new NodeID[0]);
            if (waitingWfm == null) {
                waitingWfm = wfm;
            }

            WorkflowLock lock = null;

            try {
            	lock = waitingWfm.lock();
                for (NodeID nodeID : nodeIDs) {
                    waitingWfm.resetAndConfigureNode(nodeID);
                }

                // Executes the loaded nodes and everything they depend on within the waiting
                // manager.
                waitingWfm.executeUpToHere(nodeIDs);
                // wait while the nodes are executing, still holding the lock
                try {
                    waitingWfm.waitWhileInExecution(0, TimeUnit.SECONDS);
                } catch (InterruptedException ex) {
                    LOGGER.error("Waiting while in execution was interrupted.", ex);
                    Thread.currentThread().interrupt();
                    throw new ExecutorException("Waiting while in execution was interrupted.", ex);
                }
                
                // The step runs on the top-level manager while the waiting manager's lock is still
                // held, so the wait and the next step happen under that one lock.
                wfm.stepExecutionUpToNodeType(QUICK_IN_CLASS, QuickFormInputNode.NOT_HIDDEN_FILTER);
            } finally {
            	if (lock != null)
            		lock.close();
            }
            // The state is translated after the lock is released and reflects where the step
            // stopped.
            return JobEventService.translateState(wfm);
        });
    }

}
