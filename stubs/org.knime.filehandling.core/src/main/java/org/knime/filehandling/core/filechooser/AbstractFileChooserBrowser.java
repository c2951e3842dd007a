/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.filechooser.AbstractFileChooserBrowser): only the members this project calls.
 */
package org.knime.filehandling.core.filechooser;

import org.knime.core.node.util.FileSystemBrowser;

/**
 * A browser that shows a file chooser.
 */
public abstract class AbstractFileChooserBrowser implements FileSystemBrowser {
}
