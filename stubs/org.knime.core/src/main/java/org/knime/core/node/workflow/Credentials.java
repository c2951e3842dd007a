/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.Credentials): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * Named credentials of a workflow: login and password.
 */
public class Credentials {

    private final String m_name;

    private final String m_login;

    private final String m_password;

    /** @param name the name @param login the login @param password the password, may be null */
    public Credentials(final String name, final String login, final String password) {
        m_name = name;
        m_login = login;
        m_password = password;
    }

    /** @return the name */
    public String getName() {
        return m_name;
    }

    /** @return the login */
    public String getLogin() {
        return m_login;
    }

    /** @return the password, may be null */
    public String getPassword() {
        return m_password;
    }
}
