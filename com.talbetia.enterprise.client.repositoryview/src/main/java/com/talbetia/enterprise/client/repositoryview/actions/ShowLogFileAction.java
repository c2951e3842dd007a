package com.talbetia.enterprise.client.repositoryview.actions;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Placeholder action for showing the log file of a workflow; it currently does nothing.
 *
 */
public class ShowLogFileAction extends RepositoryViewAction {

    /**
     * @param viewer The viewer to get the selection from.
     */
    public ShowLogFileAction(final TreeViewer viewer) {
        // Only the viewer is passed up; no text, tooltip or image is set here.
        super(viewer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore selectedFilestore) {
        // doesn't do anything right now...
    }

}
