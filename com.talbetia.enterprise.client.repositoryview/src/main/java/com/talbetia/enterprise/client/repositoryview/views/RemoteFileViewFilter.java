/*
 * Filters a tree of remote repository entries by a case-insensitive substring query. An entry
 * stays visible if its full name, or the full name of any descendant reached by listing child
 * stores recursively, contains the query. A null or empty query lets every element through;
 * otherwise elements that are not an IFileStore are dropped. setQueryString lower-cases the query
 * once, so match only has to lower-case the candidate name.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduled;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class RemoteFileViewFilter extends ViewerFilter {

    private String m_query;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
        if (m_query == null || m_query.equals("")) {
            return true;
        }
        if (element instanceof IFileStore) {
            return doSelect((IFileStore)element);
        }
        return false;
    }

    /** Check if the search string matches name of node or anything in its children.
     * Returns true if some exception occurs when accessing the KNIME server. */
    private boolean doSelect(final IFileStore element) {
        // Only these three types are matched by name; any other store is searched solely through
        // its children.
        if (element instanceof KnimeRemoteFileStore) {
            KnimeRemoteFileStore newElement = (KnimeRemoteFileStore)element;
            if (match(newElement.getFullName())) {
                return true;
            }
        }
        if (element instanceof KnimeRemoteWorkflowInMem) {
            KnimeRemoteWorkflowInMem newElement = (KnimeRemoteWorkflowInMem)element;
            if (match(newElement.getFullName())) {
                return true;
            }
        }
        if (element instanceof KnimeRemoteWorkflowScheduled) {
            KnimeRemoteWorkflowScheduled newElement = (KnimeRemoteWorkflowScheduled)element;
            if (match(newElement.getFullName())) {
                return true;
            }
        }
        // Depth-first search that stops at the first matching descendant, so a deep match keeps
        // every ancestor visible; each call may list children from the server again.
        try {
            for (IFileStore c : element.childStores(0, new NullProgressMonitor())) {
                if (doSelect(c)) {
                    return true;
                }
            }
            return false;
        } catch (CoreException e) {
            // A listing failure keeps the element visible rather than hiding it.
            return true;
        }
    }

    private boolean match(final String test) {
        if (test == null) {
            return false;
        }
        // Example: the query "Sales" is stored as "sales", so the name "Q1_SALES_Report" matches.
        return test.toLowerCase().contains(m_query);
    }

    /** Sets the (new) search filter string.
     * @param query the query
     */
    public void setQueryString(final String query) {
        if (query == null) {
            m_query = null;
        } else {
            m_query = query.toLowerCase();
        }

    }

}
