package com.talbetia.enterprise.slave.api.events;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * This service can be used to register listeners to observe various events being emitted from the remote job system.
 *
 */
public interface IJobEventService extends Remote {

    /**
     * Adds the listener to receive notification on job processing events.
     *
     * @param listener the listener callback
     */
    public void addListener(final JobEventListener listener) throws RemoteException;

    /**
     * Removes the listener from receiving events.
     *
     * @param listener the listener to be removed
     */
    public void removeListener(final JobEventListener listener) throws RemoteException;

    /**
     * Allows clients to ping.
     */
    public void ping() throws RemoteException;

}
