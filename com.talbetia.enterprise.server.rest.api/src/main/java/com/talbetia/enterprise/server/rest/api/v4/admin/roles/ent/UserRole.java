/*
 * Mason document for one role: its name plus the names of the users who hold it. Instances come
 * from RoleBuilder, which requires a name up front and can optionally take a list of users, or
 * from Jackson through the private creator. The Jackson path substitutes an empty map or list when
 * controls or users are missing. Equality and hashing depend on the name and the user list and
 * ignore the controls.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.roles.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class UserRole extends MasonObject {

    public static class RoleBuilder extends MasonObjectBuilder<RoleBuilder, UserRole> {

        String m_name;

        List<String> m_users = new ArrayList<>();

        /**
         * The name is fixed when the builder is created and reset does not touch it.
         */
        RoleBuilder(final String name) {
            if (name == null) {
                throw new IllegalArgumentException("Role's name must not be null");
            }
            m_name = name;
        }

        @Override
        public @NonNull UserRole build() {
            return new UserRole(this);
        }

        /**
         * Keeps a reference to the caller's list rather than a copy. The constructor passes that
         * same reference on unwrapped, so later changes to the list show through getUsers.
         */
        public RoleBuilder users(final List<String> users) {
            if (users == null) {
                throw new IllegalArgumentException("List of user names must not be null");
            }
            m_users = users;
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // Only the users list is reinitialized. The name survives a reset.
            m_users = new ArrayList<>();
        }
    }

    public static RoleBuilder builder(final String name) {
        return new RoleBuilder(name);
    }

    private final String m_name;

    private final List<String> m_users;

    UserRole(final RoleBuilder builder) {
        super(builder);
        m_name = builder.m_name;
        m_users = builder.m_users;
    }

    @JsonCreator
    private UserRole(@JacksonInject final NamespaceRegistry namespaces, //
        @JsonProperty("@controls") final Map<String, Control> controls, //
        @JsonProperty("name") final String name, //
        @JsonProperty("users") final List<String> users) {
        // A document without @controls yields an empty map instead of null being passed to the
        // superclass.
        super(namespaces, controls != null ? controls : Collections.emptyMap());
        m_name = name;
        // A missing users property becomes an empty list. Otherwise the list is wrapped read-only.
        m_users = users == null ? Collections.emptyList() : Collections.unmodifiableList(users);
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        UserRole other = (UserRole)o;
        // Names are compared first. After that the user lists must match element by element, in
        // the same order.
        if (!other.m_name.equals(m_name)) {
            return false;
        }
        return other.m_users.equals(m_users);
    }

    @Override
    public int hashCode() {
        // Starts from the name's hash and folds in each user with multiplier 31. For example, with
        // the name hash h and the single user hash u, the result is 31*h+u. A null user
        // contributes 0. Equal name and list give equal hashes, consistent with equals.
        int hashCode = m_name.hashCode();
        for (String user : m_users) {
            hashCode = 31 * hashCode + (user == null ? 0 : user.hashCode());
        }
        return hashCode;
    }

    /**
     * @return The name of the role
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    /**
     * @return The users that have this role assigned
     */
    @JsonProperty("users")
    public List<String> getUsers() {
        return m_users;
    }

}
