/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.connections.FSConnection): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

import java.io.IOException;

import org.knime.core.node.util.FileSystemBrowser;
import org.knime.filehandling.core.connections.base.BaseFileSystem;

/**
 * An open connection to a file system; closing it closes the file system.
 */
public interface FSConnection extends AutoCloseable {

    /** @return the file system */
    BaseFileSystem<?> getFileSystem();

    /** @return the browser of the file system's dialogs, or <code>null</code> */
    FileSystemBrowser getFileSystemBrowser();

    @Override
    default void close() throws IOException {
        getFileSystem().close();
    }
}
