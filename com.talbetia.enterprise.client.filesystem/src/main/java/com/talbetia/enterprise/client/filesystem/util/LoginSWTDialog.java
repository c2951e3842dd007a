package com.talbetia.enterprise.client.filesystem.util;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * SWT dialog to let users enter a username and password.
 *
 */
public class LoginSWTDialog extends Dialog {

	/** The text field storing the user. */
	private Text m_userField;

	/** The text field storing the password. */
	private Text m_passwdField;

	/** the username. */
	private String m_user;

	/** the password. */
	private String m_passwd = null;

	/** The initial password shown in the password field. */
	private String m_initPasswd = "";

	/**
	 * Creates a new LoginSWTDialog from a parent shell and default value for the username.
	 *
	 * @param parentShell parent shell
	 * @param user default value for the username
	 */
	public LoginSWTDialog(final Shell parentShell, final String user) {
		super(parentShell);
		// May be null or blank; the OK button then starts disabled and focus goes to the user
		// field.
		m_user = user;
	}

	/**
	 * Configure the given new shell, to give it a custom title.
	 *
	 * @param newShell the shell
	 */
	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Login to KNIME Server");
	}

	/**
	 * Returns the entered username.
	 * @return username
	 */
	public String getUsername() {
		// Kept in step with the user field by its Modify listener, so this returns the current
		// text whether the dialog was closed with OK or Cancel.
		return m_user;
	}

	/**
	 * Returns the entered passwd.
	 * @return passwd
	 */
	public String getPassword() {
		// Null until the password field has been created; afterwards it mirrors the field text,
		// also after Cancel.
		return m_passwd;
	}



	/**
	 * Creates the body of the dialog. This area contains a header text and
	 * a group with the user and password fields.
	 *
	 * @param parent the parent composite
	 * @return the control for the body
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		// overall container
		final Composite container = new Composite(parent, SWT.FILL);
		final GridData gridData = new GridData(GridData.FILL_BOTH);
		final Color white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

		container.setLayoutData(gridData);
		container.setLayout(new GridLayout(1, false));

		final Composite header = new Composite(container, SWT.FILL);
		header.setBackground(white);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setLayout(new GridLayout(1, false));

		final Label headertext = new Label(header, SWT.CENTER);
		// The label gets the same white background as its composite, since a Label does not take
		// its parent's background by default.
		headertext.setBackground(white);
		headertext.setText("Enter User and Password to login");

		final Group credentialsGroup = new Group(container, SWT.FILL);
		final GridData gDataWF = new GridData(SWT.FILL, SWT.FILL, false, false);
		credentialsGroup.setLayoutData(gDataWF);
		credentialsGroup.setLayout(new GridLayout(1,  false));
		credentialsGroup.setText("Credentials");

		// add user/password fields
		createUsernameField(credentialsGroup);
		createPasswordField(credentialsGroup);
		return container;
	}

    @Override
	protected void createButtonsForButtonBar(final Composite parent) {
        // JFace builds the dialog area before the button bar, so both text fields exist here. A
        // blank or whitespace-only user name keeps OK disabled and puts focus in the user field;
        // otherwise the password field gets focus.
        Button okButton = createButton(parent, IDialogConstants.OK_ID,
                "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                "Cancel", false);
        if (m_user == null || m_user.trim().isEmpty()) {
        	m_userField.setFocus();
        	okButton.setEnabled(false);
        } else {
        	m_passwdField.setFocus();
        	okButton.setEnabled(true);
        }
    }

	/**
	 * Creates the user name field area.
	 *
	 * @param parent the parent composite
	 */
	protected void createUsernameField(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.FILL);
		final GridData groupData = new GridData(GridData.FILL_BOTH);
		groupData.heightHint = 30;
		composite.setLayoutData(groupData);
		// Two equal-width columns: the label and the text field.
		composite.setLayout(new GridLayout(2, true));

		final Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_BOTH));
		label.setText("User:");

		m_userField = new Text(composite, SWT.BORDER);
		final Text user = m_userField;
		// The initial text is set before the Modify listener is added, because the OK button does
		// not exist yet while the dialog area is built and getButton would return null inside the
		// listener.
		user.setText(m_user == null ? "" : m_user);
		user.setToolTipText("Enter the user name that is used to log in.");
		user.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				m_user = user.getText();
				// Same rule as at dialog start: OK is enabled only for a user name with
				// non-whitespace characters.
				if (m_user == null || m_user.trim().isEmpty()) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				}
			}
		});
		user.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				// Selecting all on focus lets a pre-filled name be replaced by typing.
				m_userField.selectAll();
			}
		});
		final GridData data = new GridData(GridData.FILL_BOTH);
		m_userField.setLayoutData(data);
	}

    /**
     * Creates the password field area.
     *
     * @param parent the parent composite
     */
    protected void createPasswordField(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.FILL);
        final GridData groupData = new GridData(GridData.FILL_BOTH);
        groupData.heightHint = 30;
        composite.setLayoutData(groupData);
        composite.setLayout(new GridLayout(2, true));

        final Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(GridData.FILL_BOTH));
        label.setText("Password:");

        m_passwdField = new Text(composite, SWT.BORDER
                | SWT.PASSWORD);
        if (m_initPasswd != null) {
            m_passwdField.setText(m_initPasswd);
        } else {
            m_passwdField.setText("");
        }
        m_passwdField.setLayoutData(new GridData(GridData.FILL_BOTH));
        m_passwdField.setEnabled(true);
        m_passwdField.setToolTipText("Enter the password for the user '"
                + getUsername() + "' to be logged in.");
        // Seeds the stored password so getPassword returns the initial text, not null, if the
        // field is never edited.
        m_passwd = m_passwdField.getText();
    	m_passwdField.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				m_passwd = m_passwdField.getText();
			}
		});
    }
}
