package com.talbetia.enterprise.server.admin;

/**
 * A role (group) of the server's user database.
 */
public final class UserRole {

    private final String m_name;

    /**
     * @param name the role's name
     */
    public UserRole(final String name) {
        m_name = name;
    }

    /**
     * @return the role's name
     */
    public String getName() {
        return m_name;
    }
}
