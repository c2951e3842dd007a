package com.talbetia.enterprise.client.repositoryview.views;

import com.talbetia.enterprise.client.repositoryview.util.TreeEditControl;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ISelectionValidator;

/**
 * Resource destination chooser (local).
 *
 */
public class LocalResourceEditDialog extends Dialog {

    /**
     * Becomes the tree input only when the dialog area is built. Both a whole workspace and a
     * single project are accepted.
     */
    private final IContainer m_root;

    private final ISelection m_initialSelection;

    /**
     * Stays null unless setInitialText is called. setInitialText itself turns null into an empty
     * string.
     */
    private String m_initialText;

    /**
     * Takes effect only if set before the dialog area is created, because it is wrapped in
     * createDialogArea.
     */
    private ISelectionValidator m_validator = null;

    private String m_title = null;

    private String m_message = "";

    private TreeEditControl m_tree;

    /**
     * Create dialog for choosing local resource.
     *
     * @param parentShell the parent
     * @param localSelectionRoot the workspace root (complete workspace or
     * one project)
     * @param initialSelection initial resource selection (used for pre-selection)
     * @param message information text displayed on top of the tree
     */
    public LocalResourceEditDialog(final Shell parentShell,
            final IContainer localSelectionRoot,
            final ISelection initialSelection, final String message) {
        super(parentShell);
        m_message = message;
        m_root = localSelectionRoot;
        m_initialSelection = initialSelection;
    }

    /**
     * Set the dialog title.
     *
     * @param title dialog title
     */
    public void setTitle(final String title) {
        // Applied in configureShell, so it must be set before the shell is created by open().
        m_title = title;
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        if (m_title != null) {
            newShell.setText(m_title);
        }
    }

    /**
     * @return the entered path or null if the dialog area hasn't been created
     */
    public IPath getSelection() {
        // Null before the dialog area exists. Afterwards this reads whatever path the tree control
        // currently holds.
        if (m_tree != null) {
            return m_tree.getEnteredPath();
        } else {
            return null;
        }
    }

    /**
     * Set the initial (default) text.
     *
     * @param path initial text
     */
    public void setInitialText(final String path) {
        if (path == null) {
            m_initialText = "";
        } else {
            m_initialText = path;
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog
     * #createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent) {
        // All tree settings are passed before createTreeControl builds the widgets. Setters called
        // on the dialog after this point do not reach the tree.
        m_tree = new TreeEditControl();
        m_tree.setContentProvider(new LocalResourceContentProvider());
        m_tree.setLabelProvider(new LocalResourceLabelProvider());
        m_tree.setInitialSelection(m_initialSelection);
        m_tree.setInitialText(m_initialText);
        m_tree.setInput(m_root);
        m_tree.setMessage(m_message);
        if (m_validator != null) {
            // Wraps the caller's validator so the OK button follows the result. A null result
            // enables OK, and any message disables it.
            m_tree.setValidator(new ISelectionValidator() {
                @Override
                public String isValid(final Object selection) {
                    String result = m_validator.isValid(selection);
                    Button b = getButton(IDialogConstants.OK_ID);
                    // The dialog area is built before the button bar, so a validation run during
                    // tree creation may find no OK button yet.
                    if (b != null) {
                        b.setEnabled(result == null);
                    }
                    return result;
                }
            });
        }
        return m_tree.createTreeControl(parent);
    }

    /**
     * Set the validator for the text.
     *
     * @param validator validator
     */
    public void setValidator(final ISelectionValidator validator) {
        m_validator = validator;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isResizable() {
        return true;
    }

}
