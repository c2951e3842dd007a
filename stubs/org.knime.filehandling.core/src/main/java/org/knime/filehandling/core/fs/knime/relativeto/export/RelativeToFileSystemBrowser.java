/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.fs.knime.relativeto.export.RelativeToFileSystemBrowser): only the members this project
 * calls. The framework's browser is a file chooser dialog, which the stand-in does not show.
 */
package org.knime.filehandling.core.fs.knime.relativeto.export;

import org.knime.filehandling.core.connections.FSPath;
import org.knime.filehandling.core.connections.base.BaseFileSystem;
import org.knime.filehandling.core.filechooser.AbstractFileChooserBrowser;

/**
 * Browses a relative file system.
 */
public class RelativeToFileSystemBrowser extends AbstractFileChooserBrowser {

    /**
     * @param fileSystem the file system
     * @param defaultDirectory where browsing starts
     * @param homeDirectory the home directory
     * @param relativizeSelectedPath whether chosen paths are given relative to the working directory
     */
    public RelativeToFileSystemBrowser(final BaseFileSystem<?> fileSystem, final FSPath defaultDirectory,
        final FSPath homeDirectory, final boolean relativizeSelectedPath) {
        // the stand-in shows no dialog
    }
}
