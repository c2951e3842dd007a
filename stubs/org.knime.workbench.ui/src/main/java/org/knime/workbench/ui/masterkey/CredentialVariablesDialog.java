/*
 * Stand-in for the desktop analytics platform's dialog of the same name
 * (org.knime.workbench.ui.masterkey.CredentialVariablesDialog): only the members the repository view calls.
 */
package org.knime.workbench.ui.masterkey;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.knime.core.node.workflow.Credentials;

/**
 * Lets the user enter login and password of each credentials of a workflow: one row each.
 */
public class CredentialVariablesDialog extends Dialog {

    private final List<Credentials> m_credentials;

    private final List<Text[]> m_fields = new ArrayList<>();

    /**
     * @param shell the parent shell
     * @param credentials the credentials shown, their logins and passwords as the fields' initial text
     */
    public CredentialVariablesDialog(final Shell shell, final List<Credentials> credentials) {
        super(shell);
        m_credentials = new ArrayList<>(credentials);
    }

    /** {@inheritDoc} */
    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Workflow Credentials");
    }

    /** {@inheritDoc} */
    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite area = (Composite)super.createDialogArea(parent);
        area.setLayout(new GridLayout(3, false));
        for (String header : new String[]{"Name", "Login", "Password"}) {
            new Label(area, SWT.NONE).setText(header);
        }
        for (Credentials c : m_credentials) {
            new Label(area, SWT.NONE).setText(c.getName());
            final Text login = new Text(area, SWT.BORDER);
            login.setText(c.getLogin() == null ? "" : c.getLogin());
            login.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            final Text password = new Text(area, SWT.BORDER | SWT.PASSWORD);
            password.setText(c.getPassword() == null ? "" : c.getPassword());
            password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            m_fields.add(new Text[]{login, password});
        }
        return area;
    }

    /** {@inheritDoc} */
    @Override
    protected void okPressed() {
        final List<Credentials> entered = new ArrayList<>();
        for (int i = 0; i < m_credentials.size(); i++) {
            final Text[] f = m_fields.get(i);
            entered.add(new Credentials(m_credentials.get(i).getName(), f[0].getText(), f[1].getText()));
        }
        m_credentials.clear();
        m_credentials.addAll(entered);
        super.okPressed();
    }

    /**
     * @return the credentials with the logins and passwords entered (after OK), else as given
     */
    public List<Credentials> getCredentials() {
        return m_credentials;
    }
}
