/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.meta.base.BaseFSConnectionConfig): only the members this project calls.
 */
package org.knime.filehandling.core.connections.meta.base;

import org.knime.filehandling.core.connections.meta.FSConnectionConfig;

/**
 * A configuration with a working directory.
 */
public class BaseFSConnectionConfig implements FSConnectionConfig {

    private final String m_workingDirectory;

    private final boolean m_isConnectedFileSystem;

    /**
     * @param workingDirectory the path that relative paths are resolved against
     * @param isConnectedFileSystem whether the file system is one a connection opened (rather than one the framework
     *            offers by itself)
     */
    public BaseFSConnectionConfig(final String workingDirectory, final boolean isConnectedFileSystem) {
        m_workingDirectory = workingDirectory;
        m_isConnectedFileSystem = isConnectedFileSystem;
    }

    /** @return the working directory */
    public String getWorkingDirectory() {
        return m_workingDirectory;
    }

    /** @return whether the file system is one a connection opened */
    public boolean isConnectedFileSystem() {
        return m_isConnectedFileSystem;
    }
}
