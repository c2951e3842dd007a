/*
 * Action that collapses each selected tree element together with everything below it, working on
 * the viewer selection. Its per-file-store run does nothing.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import java.util.Iterator;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class CollapseAction extends RepositoryViewAction {

	/**
	 * @param viewer
	 */
	public CollapseAction(final TreeViewer viewer) {
		super(viewer);
	}
	
    /** {@inheritDoc} */
    @Override
    public void run() {
        IStructuredSelection selection = 
            (IStructuredSelection)getViewer().getSelection();
        if (selection == null) {
            return;
        }
            
        for (Iterator iter = selection.iterator(); iter.hasNext();) {
            // ALL_LEVELS collapses the element's whole subtree, not just its first level of
            // children.
            getViewer().collapseToLevel(iter.next(), TreeViewer.ALL_LEVELS);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void run(final IFileStore selectedFilestore) {
    }
	
}
