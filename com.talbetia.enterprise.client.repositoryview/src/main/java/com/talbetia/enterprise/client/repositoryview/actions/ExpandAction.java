/*
 * Fully expands the first selected tree item through run(); the file-store run variant does
 * nothing, and the image descriptor override only passes the image to the superclass.
 */
package com.talbetia.enterprise.client.repositoryview.actions;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;

public class ExpandAction extends RepositoryViewAction {
    
    /**
     * Sets no text, tooltip or image here; an image can be supplied later through
     * setImageDescriptor.
     */
    public ExpandAction(final TreeViewer viewer) {
        super(viewer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // expand the selected item completely
        getViewer().expandToLevel(getFirstSelection(), TreeViewer.ALL_LEVELS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IFileStore selectedFilestore) {
        // nothing to do here.
        return;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setImageDescriptor(final ImageDescriptor newImage) {
        super.setImageDescriptor(newImage);
    }

}
