/*
 * Connection for Hub spaces. It creates a HubSpaceFileSystem with a ten-second cache and, outside
 * server execution, a browser rooted at the file system's working directory.
 */
package com.talbetia.enterprise.client.filehandling.space;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;

import java.io.IOException;

import org.knime.core.node.util.FileSystemBrowser;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.base.WorkflowAwareFileSystemBrowser;
import org.knime.filehandling.core.connections.config.SpaceFSConnectionConfig;
import org.knime.filehandling.core.util.WorkflowContextUtil;

class HubSpaceFSConnection implements FSConnection {

    /**
     * The TTL is in milliseconds, as the HubSpaceFileSystem parameter name says, so 10_000 is ten
     * seconds.
     */
    private static final long CACHE_TTL = 10_000;

    private final WorkflowAwareFileSystemBrowser m_browser;

    private final RestFileSystem m_fileSystem;


    HubSpaceFSConnection(final SpaceFSConnectionConfig config) throws IOException {
        m_fileSystem = new HubSpaceFileSystem(config, CACHE_TTL);
        // When running inside a server workflow context the browser stays null, so callers of
        // getFileSystemBrowser must handle a null result.
        if (WorkflowContextUtil.hasWorkflowContext() && WorkflowContextUtil.isServerContext()) {
            // we currently do not support browsing on the server.
            m_browser = null;
        } else {
            // The working directory is passed for both directory arguments, so browsing starts at
            // the space's working directory.
            m_browser = new WorkflowAwareFileSystemBrowser(m_fileSystem, //
                    m_fileSystem.getWorkingDirectory(), m_fileSystem.getWorkingDirectory());
        }
    }

    @Override
    public RestFileSystem getFileSystem() {
        return m_fileSystem;
    }

    @Override
    public FileSystemBrowser getFileSystemBrowser() {
        return m_browser;
    }
}
