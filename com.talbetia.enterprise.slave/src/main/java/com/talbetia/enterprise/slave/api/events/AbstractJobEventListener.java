package com.talbetia.enterprise.slave.api.events;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Abstract base class for a JobEventListener to be used to react on workflows states changes.<br/>
 * 
 * <i>The client needs to implement this base class and implement the {@link JobEventListener#stateChanged(java.util.UUID, com.talbetia.enterprise.utility.WorkflowState) state changed method}.</i>
 *
 */
public abstract class AbstractJobEventListener implements JobEventListener {

    private boolean m_disposed;

    /** Instantiate a new listener. Will be unreferenced as soon as {@link #dispose()} is called. */
    protected AbstractJobEventListener() throws RemoteException {
        // Port 0 lets RMI choose a free port. The listener can receive remote stateChanged calls
        // from this point on, before a subclass constructor has run.
        UnicastRemoteObject.exportObject(this, 0);
    }

    /**
     * Disposes this listener. The connection to the remote service is no longer needed and should be closed.
     *
     * @throws NoSuchObjectException if the object has not yet exported,
     * or has already been unexported
     */
    public synchronized void dispose() throws NoSuchObjectException {
        // Makes repeated dispose calls no-ops instead of a second unexport throwing
        // NoSuchObjectException.
        if (m_disposed) {
            // already disposed nothing to do
            return;
        }

        m_disposed = true;
        UnicastRemoteObject.unexportObject(this, false);
    }

}
