package com.talbetia.enterprise.slave.api.events;

import com.talbetia.enterprise.utility.WorkflowState;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

/**
 * Interface to be implemented by a client to receive job/workflow related events.
 *
 */
public interface JobEventListener extends Remote {

    /**
     * Notifies about state changes of a workflow.
     *
     * @param id reference to job connected to the change
     * @param state current state of the job
     */
    public void stateChanged(UUID id, WorkflowState state) throws RemoteException;

}
