/*
 * Answers the slave's remote management calls, either by forwarding them to the RMIRegistryHandler
 * or by acting on the local workspace. Adding a team space mount runs inside
 * RMIUtil.runWithContextFinder, so the mount code sees a ContextFinder as the context class
 * loader. The permission change and the ping run directly on the calling thread.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.ISlaveManager;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.explorer.teamspace.TeamSpaceContentProviderFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.rmi.RemoteException;

import org.knime.core.node.NodeLogger;
import org.knime.core.util.PathUtils;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.view.AbstractContentProvider;
import org.knime.workbench.explorer.view.preferences.MountSettings;

/**
 * Default implementation of {@link ISlaveManager}.
 */
public class SlaveManager implements ISlaveManager {

    /** My logger. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(SlaveManager.class);

    /**
     * Set once by the constructor; stopSlave delegates to it, so a null handler would fail on that
     * call.
     */
    private RMIRegistryHandler m_rmiRegistryHandler;

    /**
     * Create a new instance of {@link SlaveManager}.
     *
     * @param rmiRegistryHandler
     *            the RMI registry handler that has created this slave manager.
     */
    public SlaveManager(final RMIRegistryHandler rmiRegistryHandler) {
        m_rmiRegistryHandler = rmiRegistryHandler;
    }

    /** {@inheritDoc} */
    @Override
    public void stopSlave() throws RemoteException {
        m_rmiRegistryHandler.stopSlave();
    }

    @Override
    public boolean addTeamSpaceMountPoint(final String mountID, final String dirPath)
        throws RemoteException, ExecutorException {
        // An I/O failure yields FALSE with a warning, while any other exception is logged by
        // RMIUtil and reaches the caller as an ExecutorException; booleanValue then unwraps the
        // result.
        return RMIUtil.runWithContextFinder(new RMIUtil.InContextFinderCallable<Boolean>() {
            @Override
            public Boolean call() throws ExecutorException {
                try {
                    final TeamSpaceContentProviderFactory fact = new TeamSpaceContentProviderFactory();
                    // dirPath names a directory on this machine, and mountID is used both for the
                    // content provider and as the key in the mount table.
                    final AbstractContentProvider teamSpace = fact.createContentProvider(mountID, new File(dirPath));
                    final MountSettings settings = new MountSettings(teamSpace);
                    ExplorerMountTable.mount(mountID, fact.getID(), settings.getContent());
                    return Boolean.TRUE;
                } catch (IOException e) {
                    LOGGER.warn("Could not create teamspace mount '" + mountID + "': " + e.getMessage(), e);
                    return Boolean.FALSE;
                }
            }
        }).booleanValue();
    }

    @Override
    public void chmodRWX(final URI workflowDir) throws RemoteException {
        try {
            // Grants read, write and execute to everyone on the directory and everything below it;
            // an I/O failure is only logged, so the remote caller sees a normal return.
            PathUtils.chmodRecursively(Paths.get(workflowDir), PathUtils.RWX_ALL_PERMISSIONS);
        } catch (IOException ex) {
            LOGGER.error("Could not change file system permission of '" + workflowDir + "': " + ex.getMessage(), ex);
        }
    }

    @Override
    public void ping() throws RemoteException {
        // Has no body: a call that returns without a RemoteException shows that the slave is
        // reachable.
        ;
    }
}
