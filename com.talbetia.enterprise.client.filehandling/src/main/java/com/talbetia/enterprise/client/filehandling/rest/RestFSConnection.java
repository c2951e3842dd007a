package com.talbetia.enterprise.client.filehandling.rest;

import java.io.IOException;

import javax.swing.filechooser.FileView;

import org.knime.core.node.util.FileSystemBrowser;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.base.WorkflowAwareFileView;
import org.knime.filehandling.core.filechooser.NioFileSystemBrowser;

/**
 * Implementation of {@link FSConnection} for REST client file system.
 */
public class RestFSConnection implements FSConnection {

    /**
     * Default cache TTL in milliseconds.
     */
    public static final long CACHE_TTL = 10_000L;

    private final RestFileSystem m_fileSystem;

    /**
     * Constructor to be used when opening a connection.
     *
     * @param config Connection configuration object
     * @throws IOException In case opening the connection failed
     */
    public RestFSConnection(final RestFSConnectionConfig config) throws IOException {
        // Every connection opened from a config gets the fixed 10-second CACHE_TTL; whether a Hub
        // or a plain provider is used is decided inside RestFileSystem from the config.
        m_fileSystem = new RestFileSystem(config, CACHE_TTL);
    }

    /**
     * Constructor wrapping an existing file system.
     *
     * @param fileSystem The file system
     */
    public RestFSConnection(final RestFileSystem fileSystem) {
        // The given file system is stored as is; its argument checks already ran in its own
        // constructor.
        m_fileSystem = fileSystem;
    }

    @Override
    public RestFileSystem getFileSystem() {
        return m_fileSystem;
    }

    @Override
    public FileSystemBrowser getFileSystemBrowser() {
        // A new browser is built on each call, and overriding getFileView makes it show items
        // through WorkflowAwareFileView.
        return new NioFileSystemBrowser(this) {
            @Override
            protected FileView getFileView() {
                return new WorkflowAwareFileView();
            }
        };
    }
}
