/*
 * Opens a REST file system for a mountpoint configuration, converting the config through
 * ConfigHelper and attaching a file system browser only when not running in a server workflow
 * context.
 */
package com.talbetia.enterprise.client.filehandling.mountpoint;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;

import java.io.IOException;

import org.knime.core.node.util.FileSystemBrowser;
import org.knime.filehandling.core.connections.base.WorkflowAwareFileSystemBrowser;
import org.knime.filehandling.core.connections.config.MountpointFSConnectionConfig;
import org.knime.filehandling.core.util.WorkflowContextUtil;

class RestMountpointFSConnection extends RestFSConnection {

    private final WorkflowAwareFileSystemBrowser m_browser;

    /**
     * Under a server workflow context no browser is built, so getFileSystemBrowser returns null;
     * building one there would fail the state check inside RestMountpointFileSystemBrowser.
     */
    public RestMountpointFSConnection(final MountpointFSConnectionConfig config) throws IOException {
        super(ConfigHelper.toRestConfig(config));
        if (WorkflowContextUtil.hasWorkflowContext() && WorkflowContextUtil.isServerContext()) {
            m_browser = null;
        } else {
            m_browser = new RestMountpointFileSystemBrowser(getFileSystem());
        }
    }

    @Override
    public FileSystemBrowser getFileSystemBrowser() {
        return m_browser;
    }
}
