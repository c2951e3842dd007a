package com.talbetia.enterprise.server.admin;

import java.util.List;

/**
 * A user of the server's user database.
 */
public final class User {

    private final String m_name;

    private final List<UserRole> m_roles;

    /**
     * @param name the user's name
     * @param roles the roles (groups) the user belongs to
     */
    public User(final String name, final List<UserRole> roles) {
        m_name = name;
        m_roles = List.copyOf(roles);
    }

    /**
     * @return the user's name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the roles (groups) the user belongs to
     */
    public List<UserRole> getRoles() {
        return m_roles;
    }
}
