package com.talbetia.enterprise.client.repositoryview.util;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ISelectionValidator;

/**
 * Composisite Widget. A tree selection control with an additional text field
 * to display the selected path. Also used to enter a new name (or part of the
 * path).
 * 
 * 
 */
public class TreeEditControl extends TreeSelectionControl implements
        TreeSelectionControl.TreeSelectionChangeListener {

    private Text m_text;

    private String m_enteredPath;

    private TreeSelectionControl.TreeSelectionChangeListener m_changeListener;

    private String m_initialText = null;

    /** Used to validate the text entered in the edit field. */
    private ISelectionValidator m_validator;

    /**
     * For editing a edit field is required in addition to standard tree control
     * and label.
     */
    public TreeEditControl() {
        // super.setChangeListener is called explicitly because this class overrides
        // setChangeListener. The superclass reports tree selections to this control, while outside
        // listeners are kept in m_changeListener.
        super.setChangeListener(this);
    }

    /**
     * Creates the message panel and adds the text panel to it.
     * 
     * @param parent
     *            parent composite
     * @return composite of the message panel.
     */
    @Override
    public Composite createMessagePanel(final Composite parent) {
        Composite msgPanel = super.createMessagePanel(parent);
        createTextPanel(msgPanel);
        return msgPanel;
    }

    /**
     * Create a composite containing the tree widget and shows the current
     * selection in the text field.
     * 
     * @param parent
     *            parent composite
     */
    @Override
    public Control createTreeControl(final Composite parent) {
        // The selection is copied into m_text, which only exists once createMessagePanel has run,
        // so that method must be called first.
        Control tree = super.createTreeControl(parent);
        IPath p = getTreeSelectionPath();
        if (p != null) {
            m_text.setText(p.toString());
        }
        return tree;
    }

    /**
     * Creates a panel containing the text box.
     * 
     * @param parent
     *            parent composite
     */
    protected Composite createTextPanel(final Composite parent) {
        Composite txtPanel = new Composite(parent, SWT.NONE);
        txtPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        txtPanel.setLayout(new GridLayout(1, false));

        m_text = new Text(txtPanel, SWT.SINGLE | SWT.BORDER);
        m_text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (m_initialText != null) {
            // The whole initial text is selected so that typing replaces it.
            m_text.setText(m_initialText);
            m_text.setSelection(0, m_initialText.length());
            // The Modify listener is added only below, so this setText does not call
            // textEditFieldChanged. m_enteredPath has to be set by hand.
            m_enteredPath = m_initialText;
        }

        m_text.addListener(SWT.Modify, new Listener() {
            public void handleEvent(final Event event) {
                textEditFieldChanged();
            }

        });

        return txtPanel;
    }

    /**
     * Sets the listener notified about changes of the entered path.
     */
    @Override
    public void setChangeListener(final TreeSelectionChangeListener changeListener) {
        // Keeps the outside listener here, so the superclass stays wired to this control.
        m_changeListener = changeListener;
    }

    /**
     * Updates the entry field with the selected path in the tree.
     */
    public void treeSelectionChanged(final Object newSelection,
            final boolean valid) {
        // setText fires Modify, so textEditFieldChanged then validates the new path and forwards
        // it to the outside listener.
        m_text.setText(super.getTreeSelectionPath().toString());
    }

    /**
     * Set the validator to validate the text entered in the edit field.
     * 
     * @param validator
     */
    public void setValidator(final ISelectionValidator validator) {
        m_validator = validator;
    }

    /**
     * Set the initial text in the Edit box.
     * 
     * @param path
     */
    public void setInitialText(final String path) {
        m_initialText = path;
    }

    /**
     * When the text has changed, packge up new path and notify listener.
     */
    protected void textEditFieldChanged() {
        m_enteredPath = m_text.getText();
        boolean valid = true;
        IPath p = null;
        String errMsg = "";
        if (null != m_enteredPath) {
            p = new Path(m_enteredPath);
        }
        if (null != m_validator) {
            String valMsg = m_validator.isValid(p);
            // The validator returns null for valid input and an error message otherwise.
            valid = valMsg == null;
            if (valMsg != null) {
                errMsg = valMsg;
            }
        }
        // An empty message clears the error left by an earlier invalid entry.
        setErrMsg(errMsg);
        if (m_changeListener != null) {
            m_changeListener.treeSelectionChanged(p, valid);
        }
    }

    /**
     * Return the path entered in the text field.
     * 
     * @return The path entered in the text field of <code>null</code>
     */
    public IPath getEnteredPath() {
        // null until text was entered or an initial text was set.
        if (m_enteredPath != null) {
            return new Path(m_enteredPath);
        }
        return null;
    }
}
