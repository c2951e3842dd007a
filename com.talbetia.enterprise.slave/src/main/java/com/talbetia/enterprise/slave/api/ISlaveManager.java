package com.talbetia.enterprise.slave.api;

import com.talbetia.enterprise.utility.ExecutorException;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The {@code ISlaveManager} retrieves information from the slave manager.
 */
public interface ISlaveManager extends Remote, IRemoteObject {

    /** Constant for the slave return code if the RMI address is already in use. */
    public static final int RETURN_CODE_ADDRESS_IN_USE = 55;
    
    /**
     * Stops the slave manager
     * @throws RemoteException
     */
    public void stopSlave() throws RemoteException;

    /**
     * Accesses a SMB share and resolves/translates the path from a UNC path to a local path if the UNC path corresponds
     * to a local filesystem mount (FUSE).
     * @param userID the uid of the user
     * @param smbURL the smb URL to access the share with
     * @return true if the share can be accessed
     */
    public boolean addTeamSpaceMountPoint(final String userID, final String smbURL) throws RemoteException, ExecutorException;

    /**
     * called after {@link #addTeamSpaceMountPoint(String, String)}
     * @param url workflow URI
     */
    public void chmodRWX(final URI url) throws RemoteException;
}
