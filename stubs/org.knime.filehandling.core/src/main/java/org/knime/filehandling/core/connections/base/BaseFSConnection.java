/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.base.BaseFSConnection): only the members this project calls.
 */
package org.knime.filehandling.core.connections.base;

import org.knime.core.node.util.FileSystemBrowser;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.filechooser.AbstractFileChooserBrowser;

/**
 * A connection that makes the browser of its file system when asked for it.
 */
public abstract class BaseFSConnection implements FSConnection {

    @Override
    public FileSystemBrowser getFileSystemBrowser() {
        return createFileSystemBrowser();
    }

    /** @return a new browser of the file system */
    protected abstract AbstractFileChooserBrowser createFileSystemBrowser();
}
