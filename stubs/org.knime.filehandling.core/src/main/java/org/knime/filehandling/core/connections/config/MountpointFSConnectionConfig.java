/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.config.MountpointFSConnectionConfig): only the members this project calls.
 */
package org.knime.filehandling.core.connections.config;

import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.meta.base.TimeoutFSConnectionConfig;

/**
 * Configures a connection to a mount point of the explorer.
 */
public class MountpointFSConnectionConfig extends TimeoutFSConnectionConfig {

    private final String m_mountID;

    /**
     * @param workingDirectory the path that relative paths are resolved against
     * @param mountID the mount id
     */
    public MountpointFSConnectionConfig(final String workingDirectory, final String mountID) {
        super(workingDirectory, true, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        m_mountID = mountID;
    }

    /** @return the mount id */
    public String getMountID() {
        return m_mountID;
    }

    /** @return the location spec of the mount point */
    public FSLocationSpec createFSLocationSpec() {
        return new DefaultFSLocationSpec(FSCategory.CONNECTED, "knime-mountpoint:" + m_mountID);
    }
}
