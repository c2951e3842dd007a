/*
 * Lists workspace resources for a JFace tree, keeping only items that pass include. getChildren
 * does all the work, and getElements and hasChildren both call it. A workspace or workspace root
 * yields its projects, and an accessible container yields its members. Anything else yields
 * nothing. Every non-empty result then goes through the include filter. getParent walks back up
 * through IResource.getParent, and no state is kept between calls.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.repositoryview.util.KnimeServerUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * ContentProvider to show local repository. (Local Workspace resources)
 *
 */
public class LocalResourceContentProvider implements IStructuredContentProvider,
        ITreeContentProvider {
    /** {@inheritDoc} */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput,
            final Object newInput) {
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // nothing to do here
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getElements(final Object parent) {
        // Top-level elements follow the same rule as children, so the input object itself is never
        // shown, only its filtered contents.
        return getChildren(parent);
    }

    /** {@inheritDoc} */
    @Override
    public Object getParent(final Object child) {
        // Objects that are not resources, such as an IWorkspace input, report no parent, so the
        // viewer treats them as top level.
        if (child instanceof IResource) {
            return ((IResource)child).getParent();
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getChildren(final Object parent) {
        // The empty array is what every early exit returns, so callers never get null.
        IResource[] os = new IResource[0];
        if (parent instanceof IWorkspace) {
            os = ((IWorkspace)parent).getRoot().getProjects();
        } else if (parent instanceof IWorkspaceRoot) {
            os = ((IWorkspaceRoot)parent).getProjects();
        } else if (parent instanceof IContainer) {
            // Containers that are not accessible report no children instead of calling members()
            // on them.
            if (((IContainer)parent).isAccessible()) {
                try {
                    os = ((IContainer)parent).members();
                } catch (CoreException e) {
                    // A CoreException from members() is treated as an empty folder rather than
                    // passed up to the viewer.
                    return os;
                }
            } else {
                return os;
            }
            // apply filter if any
        } else {
            // other types, e.g. IFile or IMarker
            return os;
        }
        // do the filter callbacks
        LinkedList<IResource> children =
                new LinkedList<IResource>(Arrays.asList(os));
        // The list is copied into a LinkedList because the list from Arrays.asList is fixed-size
        // and its iterator cannot remove elements.
        Iterator<IResource> iter = children.iterator();
        while (iter.hasNext()) {
           if (!include(iter.next())) {
               iter.remove();
           }
        }

        return children.toArray();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasChildren(final Object parent) {
        // Builds the full filtered child list just to test if it is empty, so a folder whose
        // members all fail include shows no expand arrow.
        Object[] res = getChildren(parent);
        if (res.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if the item should be added.
     * @param item to check
     * @return true if it should be added, false otherwise
     */
    protected boolean include(final IResource item) {
        // An item is kept if any one of the four KnimeServerUtil checks holds. A dropped item
        // hides its whole subtree, because getChildren is never asked about it. Subclasses can
        // override this method to widen or narrow the filter.
        if (KnimeServerUtil.isNode(item) || KnimeServerUtil.isMetaNode(item)
                || KnimeServerUtil.isWorkflow(item)
                || KnimeServerUtil.isWorkflowGroup(item)) {
            // is valid item
        } else {
            return false;
        }

        return true;
    }
}
