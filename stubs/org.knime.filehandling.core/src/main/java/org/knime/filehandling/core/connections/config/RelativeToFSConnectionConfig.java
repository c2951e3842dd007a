/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.config.RelativeToFSConnectionConfig): only the members this project calls.
 */
package org.knime.filehandling.core.connections.config;

import java.time.Duration;

import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.RelativeTo;
import org.knime.filehandling.core.connections.meta.base.TimeoutFSConnectionConfig;

/**
 * Configures a file system relative to the current workflow's mount point or space.
 */
public class RelativeToFSConnectionConfig extends TimeoutFSConnectionConfig {

    private final RelativeTo m_type;

    private FSLocationSpec m_customFSLocationSpec;

    /**
     * Configures a file system that a connection opens.
     *
     * @param workingDirectory the path that relative paths are resolved against
     * @param type what it is relative to
     * @param connectionTimeout how long connecting may take
     * @param readTimeout how long a read may wait
     */
    public RelativeToFSConnectionConfig(final String workingDirectory, final RelativeTo type,
        final Duration connectionTimeout, final Duration readTimeout) {
        super(workingDirectory, true, connectionTimeout, readTimeout);
        m_type = type;
    }

    /**
     * Configures the file system that the framework offers by itself, at the root.
     *
     * @param type what it is relative to
     */
    public RelativeToFSConnectionConfig(final RelativeTo type) {
        super("/", false, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        m_type = type;
    }

    /** @return what the file system is relative to */
    public RelativeTo getType() {
        return m_type;
    }

    /** @return the location spec set, or the one of its type */
    public FSLocationSpec getFSLocationSpec() {
        return m_customFSLocationSpec != null ? m_customFSLocationSpec
            : new DefaultFSLocationSpec(FSCategory.RELATIVE, m_type.getSettingsValue());
    }

    /** @param spec the location spec the file system reports instead of its own */
    public void setCustomFSLocationSpec(final FSLocationSpec spec) {
        m_customFSLocationSpec = spec;
    }

    /** @return whether the browser gives the chosen paths relative to the working directory: for the framework's own */
    public boolean browserShouldRelativizeSelectedPath() {
        return !isConnectedFileSystem();
    }
}
