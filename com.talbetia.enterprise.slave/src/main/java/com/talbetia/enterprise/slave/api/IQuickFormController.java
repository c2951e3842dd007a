package com.talbetia.enterprise.slave.api;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.WorkflowState;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;

import org.knime.core.node.workflow.NodeID;
import org.knime.core.util.node.quickform.in.AbstractQuickFormInElement;
import org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement;

/**
 * A <code>IQuickFormController</code> is an interface that controls quickform actions on a workflow instance being
 * running
 *
 */
public interface IQuickFormController extends Remote, IRemoteObject {

    /**
     * Executes the workflow until a next quickform input element node is reached.
     *
     * @deprecated Use {@link #stepExecutionUpToNextQuickFormInElements(UUID, Map)} instead
     * @param id workflow id
     * @return State of the workflow after the execution.
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    @Deprecated
    public WorkflowState stepExecutionUpToNextQuickFormInElements(UUID id) throws RemoteException, ExecutorException;

    /**
     * Executes the workflow until a next quickform input element node is reached.
     *
     * @param id workflow id
     * @param quickFormInElements Map with all quickforms of the workflow, where new values for the quickforms are set.
     * @return State of the workflow after the execution.
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    public WorkflowState stepExecutionUpToNextQuickFormInElements(UUID id,
        Map<NodeID, AbstractQuickFormInElement> quickFormInElements) throws RemoteException, ExecutorException;

    /**
     * Get the current quickform in elements in the workflow that can be changed in the execution by a user.
     *
     * @param id workflow id
     * @return Map with the current quickform settings.
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    public Map<NodeID, AbstractQuickFormInElement> getQuickFormInElements(UUID id) throws RemoteException, ExecutorException;

    /**
     * Loads new settings in the quickform input elements
     *
     * @deprecated Use {@link #stepExecutionUpToNextQuickFormInElements(UUID, Map)} instead
     * @param id workflow id
     * @param quickFormInElements Map with all quickforms of the workflow, where new values for the quickforms are set.
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    @Deprecated
    public void loadQuickFormInElements(UUID id, Map<NodeID, AbstractQuickFormInElement> quickFormInElements) throws RemoteException, ExecutorException ;

    /**
     * Get the current quickform out elements in the workflow
     *
     * @param id workflow id
     * @return Map with the current quickforms.
     * @throws ExecutorException the exception while executing.
     * @throws RemoteException
     */
    public Map<NodeID, AbstractQuickFormOutElement> getQuickFormOutElements(UUID id) throws RemoteException, ExecutorException;

}
