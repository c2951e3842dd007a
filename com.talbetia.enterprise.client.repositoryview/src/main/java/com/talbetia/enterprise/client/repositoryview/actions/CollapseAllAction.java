/*
 * Action that collapses the entire tree through the viewer, whatever is selected; its
 * per-file-store run is empty.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.viewers.TreeViewer;

public class CollapseAllAction extends RepositoryViewAction {

	/**
	 * @param viewer
	 */
	public CollapseAllAction(final TreeViewer viewer) {
		super(viewer);
	}
	
    /** {@inheritDoc} */
    @Override
    public void run() {
    	getViewer().collapseAll();
    }

    /** {@inheritDoc} */
    @Override
    public void run(final IFileStore selectedFilestore) {
    }
	
}
