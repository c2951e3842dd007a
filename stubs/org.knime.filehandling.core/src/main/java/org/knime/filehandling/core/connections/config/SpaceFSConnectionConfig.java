/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.config.SpaceFSConnectionConfig): only the members this project calls.
 */
package org.knime.filehandling.core.connections.config;

import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.base.TimeoutFSConnectionConfig;

/**
 * Configures a connection to a space of a Hub that is mounted in the explorer.
 */
public class SpaceFSConnectionConfig extends TimeoutFSConnectionConfig {

    private final String m_mountID;

    private final String m_spaceID;

    /**
     * @param workingDirectory the path that relative paths are resolved against
     * @param mountID the mount id of the Hub
     * @param spaceID the id of the space
     */
    public SpaceFSConnectionConfig(final String workingDirectory, final String mountID, final String spaceID) {
        super(workingDirectory, true, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        m_mountID = mountID;
        m_spaceID = spaceID;
    }

    /** @return the mount id of the Hub */
    public String getMountID() {
        return m_mountID;
    }

    /** @return the id of the space */
    public String getSpaceID() {
        return m_spaceID;
    }

    /** @return the location spec of the space */
    public FSLocationSpec createFSLocationSpec() {
        return new DefaultFSLocationSpec(FSCategory.CONNECTED, FSType.SPACE.getTypeId() + ":" + m_mountID + ":"
            + m_spaceID);
    }
}
