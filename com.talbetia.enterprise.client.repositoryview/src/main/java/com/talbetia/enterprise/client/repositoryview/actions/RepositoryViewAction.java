package com.talbetia.enterprise.client.repositoryview.actions;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.knime.core.node.NodeLogger;

/**
 * Abstract action that is used in the navigator view (repository view). Any class that wants to act on the
 * selected item in the navigator view (without the need to deal with the extract selected file store) should
 * extend this class.
 *
 */
public abstract class RepositoryViewAction extends Action {

    /** Module logger. */
    protected static final NodeLogger LOGGER = NodeLogger.getLogger(RepositoryViewAction.class);

    /**
     * Selection lookup and the dialog parent shell both come from this viewer.
     */
    private final TreeViewer m_viewer;

    /**
     * @param viewer the viewer to get the selection from
     */
    public RepositoryViewAction(final TreeViewer viewer) {
        m_viewer = viewer;
    }

    /**
     * @param viewer the viewer to get the selection from
     * @param text The action's text.
     * @see Action#Action(String)
     */
    public RepositoryViewAction(final TreeViewer viewer, final String text) {
        super(text);
        m_viewer = viewer;
    }

    /**
     * @param viewer the viewer to get the selection from
     * @param text The action's text.
     * @param image The action's icon.
     * @see Action#Action(String, ImageDescriptor)
     */
    public RepositoryViewAction(final TreeViewer viewer, final String text, final ImageDescriptor image) {
        super(text, image);
        m_viewer = viewer;
    }

    /**
     * @param viewer the viewer to get the selection from
     * @param text The action's text.
     * @param style The action's style.
     * @see Action#Action(String, int)
     */
    public RepositoryViewAction(final TreeViewer viewer, final String text, final int style) {
        super(text, style);
        m_viewer = viewer;
    }

    /**
     * Returns the first item in the tree viewer assuming a structured selection.
     *
     * @return An IFileStore for the first selected element, or <code>null</code> if nothing is selected or the
     *         first element is not a file store.
     */
    protected IFileStore getFirstSelection() {
        ISelection selection = m_viewer.getSelection();
        if (selection == null) {
            return null;
        }
        // The cast relies on the viewer returning a structured selection, as a TreeViewer does. An
        // empty selection gives a null first element.
        Object obj = ((IStructuredSelection)selection).getFirstElement();
        // Only the first element counts; any further selected items are ignored. A null or
        // non-file-store element yields null.
        if (obj instanceof IFileStore) {
            return (IFileStore)obj;
        }
        return null;
    }

    /** @return encapsulated tree viewer. */
    protected TreeViewer getViewer() {
        return m_viewer;
    }

    /** @return The shell this action is contained. Used for dialog box parents. */
    protected Shell getParentShell() {
        // Dialogs opened by subclasses are parented to the shell of the viewer's control.
        return m_viewer.getControl().getShell();
    }

    /**
     * Fetches the first selected file store and, if there is one, passes it to {@link #run(IFileStore)}.
     */
    @Override
    public void run() {
        // With no usable selection the action does nothing, so subclasses never receive null.
        final IFileStore f = getFirstSelection();
        if (f != null) {
            run(f);
        }
    }

    /**
     * Implement this method to actually perform the action on the selected item.
     *
     * @param selectedFilestore file store the action is on
     */
    public abstract void run(IFileStore selectedFilestore);
}
