/*
 * Shows a text supplied by the caller as the heading of a scrolled form, inside a resizable dialog
 * that offers only an OK button. createDialogArea builds a form toolkit whose lifetime is tied to
 * the dialog area's composite through a dispose listener.
 */
package com.talbetia.enterprise.client.repositoryview.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/** Dialog showing the server info page in a scrolled form.
 */
public class ShowInfoDialog extends Dialog {
    
    private final String m_msg;
    
    /** Constructor with args. */
    public ShowInfoDialog(final Shell parentShell, final String msg) {
        super(parentShell);
        m_msg = msg;
    }
    
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Server Info Page");
    }
    
    @Override
    protected Control createDialogArea(final Composite parent) {
        Composite overall = new Composite(parent, SWT.NONE);

        GridData fillBoth = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The preferred size is 800 by 600 pixels, and the grid data lets the area grow with the
        // resizable shell.
        fillBoth.widthHint = 800;
        fillBoth.heightHint = 600;
        overall.setLayoutData(fillBoth);
        
        overall.setLayout(new GridLayout(1, true));
        
        // The toolkit manages colours and other resources for the form. Disposing it together with
        // the composite releases them when the dialog closes.
        final FormToolkit toolkit = new FormToolkit(PlatformUI.getWorkbench().getDisplay());
        overall.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent e) {
                toolkit.dispose();
            }
        });
        
        ScrolledForm form = toolkit.createScrolledForm(overall);
        
        form.setBackground(parent.getBackground());
        // The message becomes the form's heading text, not body content; the body receives only
        // layout data.
        form.setText(m_msg);
        form.setLayout(new GridLayout());
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Packs the parent to the preferred size computed from the hints above.
        parent.pack();
        
        return overall;
    }
    
    @Override
    protected boolean isResizable() {
        return true;
    }
    
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        // Replaces the default OK and Cancel pair with a single default OK button.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

}
