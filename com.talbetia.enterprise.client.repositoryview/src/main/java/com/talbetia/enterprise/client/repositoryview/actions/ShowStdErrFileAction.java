package com.talbetia.enterprise.client.repositoryview.actions;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * The action for the node's standard error output.
 */
public class ShowStdErrFileAction extends RepositoryViewAction {

    /**
     * Only hands the viewer to the superclass; no image or text is set here.
     */
    public ShowStdErrFileAction(final TreeViewer viewer) {
        super(viewer);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore selectedFilestore) {
    }

}
