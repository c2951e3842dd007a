/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.base.WorkflowAwareFileView): only the members this project calls.
 */
package org.knime.filehandling.core.connections.base;

import javax.swing.filechooser.FileView;

/**
 * The view of files in a file chooser that shows workflows.
 */
public class WorkflowAwareFileView extends FileView {
}
