/*
 * Wraps a HubSpaceFileSystem and picks a file chooser browser to match it. The file system is
 * built from either a user-configured Hub space config or a relative-to-current-space config, both
 * with the same cache lifetime. A relative-to-space file system gets a RelativeToFileSystemBrowser
 * that can relativize the selected path, while any other gets a workflow-aware browser. Either
 * browser is given the working directory for both of its directory arguments.
 */
package com.talbetia.enterprise.client.filehandling.hub.space;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;

import java.io.IOException;

import org.knime.filehandling.core.connections.base.BaseFSConnection;
import org.knime.filehandling.core.connections.base.WorkflowAwareFileSystemBrowser;
import org.knime.filehandling.core.connections.config.HubSpaceFSConnectionConfig;
import org.knime.filehandling.core.connections.config.RelativeToFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.filechooser.AbstractFileChooserBrowser;
import org.knime.filehandling.core.fs.knime.relativeto.export.RelativeToFileSystemBrowser;

/**
 * {@link FSConnection} implementation dealing with a HubSpace file system.
 */
class HubSpaceFSConnection extends BaseFSConnection {

    /**
     * Cache lifetime in milliseconds handed to the file system: 10_000 is ten seconds.
     */
    private static final long CACHE_TTL = 10_000L;

    private final RestFileSystem m_fileSystem;
    /**
     * Only the relative-to-space constructor reads this from its config; a Hub space config always
     * leaves it false.
     */
    private final boolean m_browserShouldRelativizeSelectedPath;

    HubSpaceFSConnection(final HubSpaceFSConnectionConfig config) throws IOException {
        m_fileSystem = new HubSpaceFileSystem(config, CACHE_TTL);
        m_browserShouldRelativizeSelectedPath = false;
    }

    HubSpaceFSConnection(final RelativeToFSConnectionConfig config) throws IOException {
        m_fileSystem = new HubSpaceFileSystem(config, CACHE_TTL);
        m_browserShouldRelativizeSelectedPath = config.browserShouldRelativizeSelectedPath();
    }

    @Override
    public RestFileSystem getFileSystem() {
        return m_fileSystem;
    }

    @Override
    protected AbstractFileChooserBrowser createFileSystemBrowser() {
        // Branches on the type the file system reports, so the browser follows the config it was
        // built from.
        if (m_fileSystem.getFSType() == FSType.RELATIVE_TO_SPACE) {
            return new RelativeToFileSystemBrowser(m_fileSystem, m_fileSystem.getWorkingDirectory(),
                    m_fileSystem.getWorkingDirectory(), m_browserShouldRelativizeSelectedPath);
        }
        return new WorkflowAwareFileSystemBrowser(m_fileSystem, m_fileSystem.getWorkingDirectory(),
                m_fileSystem.getWorkingDirectory());
    }

}
