/*
 * Part of the stand-in for the file-handling framework (org.knime.filehandling.core): the timeouts that its
 * configurations of mountpoint, space and relative-to file systems have in common.
 */
package org.knime.filehandling.core.connections.meta.base;

import java.time.Duration;

/**
 * A configuration with a working directory and the timeouts of requests.
 */
public class TimeoutFSConnectionConfig extends BaseFSConnectionConfig {

    /** The timeouts unless given: 30 seconds. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private final Duration m_connectionTimeout;

    private final Duration m_readTimeout;

    /**
     * @param workingDirectory the path that relative paths are resolved against
     * @param isConnectedFileSystem whether the file system is one a connection opened
     * @param connectionTimeout how long connecting may take
     * @param readTimeout how long a read may wait
     */
    public TimeoutFSConnectionConfig(final String workingDirectory, final boolean isConnectedFileSystem,
        final Duration connectionTimeout, final Duration readTimeout) {
        super(workingDirectory, isConnectedFileSystem);
        m_connectionTimeout = connectionTimeout;
        m_readTimeout = readTimeout;
    }

    /** @return how long connecting may take */
    public Duration getConnectionTimeout() {
        return m_connectionTimeout;
    }

    /** @return how long a read may wait */
    public Duration getReadTimeout() {
        return m_readTimeout;
    }
}
