package com.talbetia.enterprise.slave.api;

import java.rmi.RemoteException;

/**
 * Common interface for remote objects in the system, e.g. to check the availability of a remote object 
 * at regular intervals.
 */
public interface IRemoteObject {

	/**
	 * Pings the remote object to check if it's still alive.<br/>
	 * This just returns {@code void}, the remote call will fail with an exception, if 
	 * the registered object cannot be reached anymore.
	 * @throws RemoteException if the registered remote object is not reachable anymore 
	 */
	public void ping() throws RemoteException;
}
