package com.talbetia.enterprise.slave.api;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowContext;

/**
 * The WorkflowExecutor being responsible for Remote KNIME Workflow Execution
 */
public interface IWorkflowExecutor extends Remote, IRemoteObject {

    /**
     * Brings the workflow with the given id back from swap under the supplied context. As with
     * loadWorkflow, it returns the executor's internal NodeID, which is distinct from the UUID
     * callers use to address the workflow in every other method. RemoteException signals a failed
     * RMI call, ExecutorException a failure on the executor side.
     */
    public NodeID restoreWorkflowFromSwap(UUID id, WorkflowContext workflowContext) throws RemoteException, ExecutorException;

    /**
     * Loads a workflow with the given id from the current RemoteWorkflowContext workflow location.
     *
     * @param id the id of the workflow.
     * @param workflowContext The <code>WorkflowContext</code> object of the workflow on the slave
     * @param credentials a <code>Map</code> of <code>WorkflowCredentials</code> objects.
     * @param asReadOnly flag that indicates whether workflow is loaded read-only
     * @return the internal id of the workflow
     * @throws ExecutorException the exception while loading.
     */
    public NodeID loadWorkflow(UUID id, WorkflowContext workflowContext, Map<String, WorkflowCredentials> credentials, boolean asReadOnly)
        throws RemoteException, ExecutorException;

    /**
     * Tests if the slave can connect to all referenced resources needed for the workflow.
     *
     * @param file the workflow location.
     * @return map of missing credentials; map key the credentials identifier, value a new empty credentials
     *         instance
     * @throws ExecutorException in case of an error
     */
    public HashMap<String, WorkflowCredentials> getCredentials(File file) throws RemoteException, ExecutorException;

    /**
     * Retrieves the workflow credentials from the slave.
     *
     * @param id the id of the workflow.
     * @return credentials the <code>List</code> of <code>WorkflowCredentials</code> objects.
     * @throws ExecutorException the exception while retrieving credentials.
     */
    public List<WorkflowCredentials> getWorkflowCredentials(UUID id) throws RemoteException, ExecutorException;

    /**
     * Sets the workflow credentials.
     *
     * @param id the id of the workflow.
     * @param credentials the <code>WorkflowCredentials</code> objects.
     * @throws ExecutorException the exception while setting credentials.
     */
    public void setWorkflowCredentials(UUID id, WorkflowCredentials[] credentials) throws RemoteException,
        ExecutorException;

    /**
     * Returns all workflow ids that are loaded in this executor.
     *
     * @return a list of workflow ids.
     * @throws ExecutorException the exception while retrieving workflow ids.
     */
    public List<UUID> getWorkflowIDs() throws RemoteException, ExecutorException;

    /**
     * Resets the workflow.
     *
     * @param id the id of the workflow.
     * @return State of the workflow after the reset.
     * @throws ExecutorException the exception while resetting.
     */
    public WorkflowState resetWorkflow(UUID id) throws RemoteException, ExecutorException;

    /**
     * Resets the workflow.
     *
     * @param id the id of the workflow.
     * @param ids the ids of the workflow nodes to reset
     * @return State of the workflow after the reset.
     * @throws ExecutorException the exception while resetting.
     */
    public WorkflowState resetWorkflowNodes(UUID id, Set<NodeID> ids) throws RemoteException, ExecutorException;

    /**
     * Sets the workflow variables.
     *
     * @param id the id of the workflow.
     * @param variables the workflow variables.
     * @throws RemoteException
     * @throws ExecutorException the exception while setting workflow variables.
     */
    public void setWorkflowVariables(UUID id, WorkflowVariable[] variables) throws RemoteException, ExecutorException;

    /**
     * Returns the current workflow variables.
     *
     * @param id the id of the workflow.
     * @return the variables
     * @throws ExecutorException the exception while retrieving workflow variables.
     */
    public List<WorkflowVariable> getWorkflowVariables(UUID id) throws RemoteException, ExecutorException;

    /**
     * Returns the current workflow variable for the given name.
     *
     * @param id the id of the workflow.
     * @param name unique name of the variable
     * @return the variable or <code>null</code> if no variable exists for the given name
     * @throws ExecutorException the exception while retrieving workflow variables.
     */
    public WorkflowVariable getWorkflowVariable(UUID id, String name) throws RemoteException, ExecutorException;

    /**
     * Executes the workflow.
     *
     * @param id the id of the workflow.
     * @return State of the workflow after the execution.
     * @throws ExecutorException the exception while executing.
     */
    public WorkflowState execute(UUID id) throws RemoteException, ExecutorException;

    /**
     * Executes the workflow.
     *
     * @param id the id of the workflow.
     * @return State of the workflow after the execution.
     * @throws ExecutorException the exception while executing.
     */
    public WorkflowState executeAndWaitUntilDone(UUID id) throws RemoteException, ExecutorException;

    /**
     * Cancels the workflow execution.
     *
     * @param id the id of the workflow.
     * @return State of the workflow after being cancelled.
     * @throws ExecutorException the exception while canceling.
     */
    public WorkflowState cancelExecution(UUID id) throws RemoteException, ExecutorException;

    /**
     * Returns the state of the workflow execution.
     *
     * @param id the id of the workflow.
     * @return The state of the workflow.
     * @throws ExecutorException the exception while getting the state.
     */
    public WorkflowState getState(UUID id) throws RemoteException, ExecutorException;

    /**
     * Returns the node messages for a workflow.
     *
     * @param id the id of the workflow.
     * @return List of node messages.
     * @throws ExecutorException the exception while loading.
     */
    public List<NodeMsg> getNodeMessages(UUID id) throws RemoteException, ExecutorException;

    /**
     * Saves the workflow in the location on the server where the workflow resides currently.
     *
     * @param id the id of the workflow.
     * @throws ExecutorException the exception while saving the workflow.
     */
    public void save(UUID id) throws RemoteException, ExecutorException;

    /**
     * Saves the workflow in a new location.
     *
     * @param id the id of the workflow.
     * @param destinationFile the file the workflow is saved to.
     * @throws ExecutorException the exception while saving the workflow.
     */
    public void saveAs(UUID id, File destinationFile) throws RemoteException, ExecutorException;

    /**
     * Discards the workflow
     *
     * @param id the id of the workflow.
     * @return The id of the workflow that was discarded.
     * @throws ExecutorException the exception while discarding.
     */
    public int discard(UUID id) throws RemoteException, ExecutorException;

    /**
     * Retrieves the current external inputs of workflow
     *
     * @param id the id of the workflow.
     * @return the external input
     */
    Map<String, ExternalNodeData> getExternalInput(UUID id) throws RemoteException, ExecutorException;

    /**
     * Sets the external inputs as a whole map keyed by input name, the same keys getExternalInput
     * returns. The map crosses RMI by serialization, so each ExternalNodeData value has to survive
     * an object stream; SerializableExternalNodeData is the externalizable copy meant for that.
     */
    public void setExternalInput(UUID id, Map<String, ExternalNodeData> inputs) throws RemoteException, ExecutorException;

    /**
     * Sets a single named input from a RemoteInputStream. The content is read back from the caller
     * through the stream during the call instead of being serialized into the arguments, so the
     * stream has to stay readable while the executor reads it.
     */
    public void setExternalInput(UUID id, String name, RemoteInputStream input) throws RemoteException, ExecutorException;

    /**
     * Returns the external outputs keyed by output name. The values cross RMI by serialization, so
     * the caller gets copies, and changing them does not affect the workflow.
     */
    Map<String, ExternalNodeData> getExternalOutput(UUID id) throws RemoteException, ExecutorException;

    /**
     * Returns one named output as a RemoteInputStream. The data is pulled from the executor as the
     * caller reads, so the executor side must remain reachable until reading finishes.
     */
    RemoteInputStream getExternalOutput(UUID id, String name) throws RemoteException, ExecutorException;
}
