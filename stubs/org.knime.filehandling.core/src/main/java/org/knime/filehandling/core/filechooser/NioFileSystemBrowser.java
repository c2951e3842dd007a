/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.filechooser.NioFileSystemBrowser): only the members this project calls. The framework's
 * browser is a file chooser dialog, which the stand-in does not show.
 */
package org.knime.filehandling.core.filechooser;

import javax.swing.filechooser.FileView;

import org.knime.filehandling.core.connections.FSConnection;

/**
 * Browses the file system of a connection.
 */
public class NioFileSystemBrowser extends AbstractFileChooserBrowser {

    /** @param connection the connection */
    public NioFileSystemBrowser(final FSConnection connection) {
        // the stand-in shows no dialog
    }

    /** @return how the file chooser shows files */
    protected FileView getFileView() {
        return new FileView() {
        };
    }
}
