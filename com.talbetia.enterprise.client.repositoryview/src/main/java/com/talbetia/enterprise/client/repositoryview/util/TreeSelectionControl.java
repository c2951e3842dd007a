package com.talbetia.enterprise.client.repositoryview.util;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Composite widget: a message, an error message and a tree to select an element in. The providers, input and
 * initial selection are set before {@link #createTreeControl(Composite)} builds the widgets.
 */
public class TreeSelectionControl {

    /** Told about each new selection in the tree. */
    public interface TreeSelectionChangeListener {
        /**
         * @param newSelection the selected element (or the entered path of a {@link TreeEditControl})
         * @param valid whether the selection is valid
         */
        void treeSelectionChanged(Object newSelection, boolean valid);
    }

    private TreeSelectionChangeListener m_changeListener;

    private ITreeContentProvider m_contentProvider;

    private ILabelProvider m_labelProvider;

    private Object m_input;

    private ISelection m_initialSelection;

    private String m_message = "";

    private TreeViewer m_viewer;

    private Label m_errMsg;

    /** @param changeListener told about each new selection, may be null */
    public void setChangeListener(final TreeSelectionChangeListener changeListener) {
        m_changeListener = changeListener;
    }

    /** @param contentProvider the tree's content */
    public void setContentProvider(final ITreeContentProvider contentProvider) {
        m_contentProvider = contentProvider;
    }

    /** @param labelProvider the tree's labels */
    public void setLabelProvider(final ILabelProvider labelProvider) {
        m_labelProvider = labelProvider;
    }

    /** @param input the tree's input */
    public void setInput(final Object input) {
        m_input = input;
    }

    /** @param initialSelection selected when the tree is built (no listener is told), may be null */
    public void setInitialSelection(final ISelection initialSelection) {
        m_initialSelection = initialSelection;
    }

    /** @param message the text above the tree */
    public void setMessage(final String message) {
        m_message = message;
    }

    /**
     * Creates the panel with the message and the error message.
     *
     * @param parent parent composite
     * @return the panel
     */
    public Composite createMessagePanel(final Composite parent) {
        final Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout(1, false));
        panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(panel, SWT.NONE).setText(m_message == null ? "" : m_message);
        m_errMsg = new Label(panel, SWT.NONE);
        m_errMsg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        m_errMsg.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        return panel;
    }

    /**
     * Creates the message panel and the tree below it.
     *
     * @param parent parent composite
     * @return the composite holding both
     */
    public Control createTreeControl(final Composite parent) {
        final Composite overall = new Composite(parent, SWT.NONE);
        overall.setLayout(new GridLayout(1, false));
        overall.setLayoutData(new GridData(GridData.FILL_BOTH));
        createMessagePanel(overall);
        m_viewer = new TreeViewer(overall, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        final GridData treeData = new GridData(GridData.FILL_BOTH);
        treeData.heightHint = 300;
        treeData.widthHint = 400;
        m_viewer.getTree().setLayoutData(treeData);
        m_viewer.setContentProvider(m_contentProvider);
        m_viewer.setLabelProvider(m_labelProvider);
        m_viewer.setInput(m_input);
        if (m_initialSelection != null) {
            m_viewer.setSelection(m_initialSelection, true);
        }
        m_viewer.addSelectionChangedListener(event -> {
            final Object sel = ((IStructuredSelection)event.getSelection()).getFirstElement();
            if (sel != null && m_changeListener != null) {
                m_changeListener.treeSelectionChanged(sel, true);
            }
        });
        return overall;
    }

    /**
     * @return the workspace path of the selected resource, or null if no resource is selected
     */
    public IPath getTreeSelectionPath() {
        if (m_viewer == null) {
            return null;
        }
        final Object sel = ((IStructuredSelection)m_viewer.getSelection()).getFirstElement();
        return (sel instanceof IResource) ? ((IResource)sel).getFullPath() : null;
    }

    /** @param errMsg the error shown, empty for none */
    protected void setErrMsg(final String errMsg) {
        if (m_errMsg != null) {
            m_errMsg.setText(errMsg);
        }
    }
}
