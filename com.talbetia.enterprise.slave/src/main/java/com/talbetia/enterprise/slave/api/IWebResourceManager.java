package com.talbetia.enterprise.slave.api;

import com.talbetia.enterprise.utility.ExecutorException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;

import org.knime.core.node.workflow.WorkflowExecutionMode;

/**
 * Steps a workflow through its web resource pages.
 */
public interface IWebResourceManager extends Remote, IRemoteObject {

    /**
     * Discovers all resources available on the slave which can be stepped through
     *
     * @return resources, with resource name as key and path to resource as value
     *
     * @throws ExecutorException
     */
    Map<String, String> getAvailableWebResources() throws RemoteException, ExecutorException;

    /**
     * Return content of current page, i.e. the JSON representation of the selected data table
     *
     * @param workflowID
     * @return current page as JSON or null if no more pages are available
     * @throws ExecutorException
     */
    String getCurrentPage(UUID workflowID) throws RemoteException, ExecutorException;

    /**
     *
     * Executes the workflow until the next data view page is reached.
     *
     * @param workflowID
     * @param selection so far selected numbers of columns and rows (as JSON)
     * @param select whether the selection so far should be applied to the output or not
     * @return State of the workflow after the execution.
     * @throws ExecutorException the exception while executing.
     */
    String executeToNextPage(UUID workflowID, String selection, boolean select) throws RemoteException, ExecutorException;

    /**
     * Deselects the previously selected table, i.e. the user wants to select another table.
     *
     * @param workflowID
     * @throws ExecutorException
     */
    void resetToPreviousPage(UUID workflowID) throws RemoteException, ExecutorException;

    /**
     * if there is a next page
     *
     * @param workflowID
     * @param next flag to retrieve next page
     * @return
     * @throws ExecutorException
     */
    boolean hasPage(UUID workflowID, boolean next) throws RemoteException, ExecutorException;

    /**
     * Retrieve the current workflow execution mode
     *
     * @param workflowID
     * @return workflow execution mode TEST or DEPLOYMENT
     * @throws ExecutorException
     */
    WorkflowExecutionMode getExecutionMode(UUID workflowID) throws RemoteException, ExecutorException;

}
