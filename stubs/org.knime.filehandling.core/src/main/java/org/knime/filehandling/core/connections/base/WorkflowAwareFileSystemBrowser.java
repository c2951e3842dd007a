/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.base.WorkflowAwareFileSystemBrowser): only the members this project
 * calls. The framework's browser is a file chooser dialog, which the stand-in does not show.
 */
package org.knime.filehandling.core.connections.base;

import org.knime.filehandling.core.connections.FSPath;
import org.knime.filehandling.core.filechooser.AbstractFileChooserBrowser;

/**
 * Browses a file system that holds workflows.
 */
public class WorkflowAwareFileSystemBrowser extends AbstractFileChooserBrowser {

    /**
     * @param fileSystem the file system
     * @param defaultDirectory where browsing starts
     * @param homeDirectory the home directory
     */
    public WorkflowAwareFileSystemBrowser(final BaseFileSystem<?> fileSystem, final FSPath defaultDirectory,
        final FSPath homeDirectory) {
        // the stand-in shows no dialog
    }
}
