/*
 * SingleUser is an immutable record of a user's name, password and roles, layered on the controls
 * that MasonObject carries. It can be made in two ways. One way is through SingleUserBuilder,
 * whose build() passes the builder itself to the package-private constructor so the fields are
 * copied over. The other is by Jackson from JSON, where missing controls or roles become empty
 * collections. Equality and hashing cover only name, password and roles.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.users.ent;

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
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * DTO describing a single user.
 *
 */
public class SingleUser extends MasonObject {

    /**
     * Builder class for {@link SingleUser}
     *
     */
    public static class SingleUserBuilder extends MasonObjectBuilder<SingleUserBuilder, SingleUser> {

        String m_name;

        String m_password;

        /**
         * Starts as an empty list and roles() rejects null, so a built user's roles are never
         * null.
         */
        List<String> m_roles = new ArrayList<>();

        SingleUserBuilder(final String name) {
            this.m_name = name;
        }

        @Override
        public @NonNull SingleUser build() {
            return new SingleUser(this);
        }

        /**
         * Set the user's password.
         *
         * @param password
         * @return a builder object with the set password
         */
        public SingleUserBuilder password(final String password) {
            // Only an explicit null is rejected; if password() is never called, the password stays
            // null.
            if (password == null) {
                throw new IllegalArgumentException("User's password must not be null");
            }
            this.m_password = password;
            return this;
        }

        /**
         * Set the roles the user should belong to.
         *
         * @param roles
         * @return a builder object with the set roles
         */
        public SingleUserBuilder roles(final List<String> roles) {
            if (roles == null) {
                throw new IllegalArgumentException("Roles must not be null");
            }
            // Stores the caller's list as is, and the built SingleUser shares that same list.
            this.m_roles = roles;
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            m_name = null;
            m_password = null;
            // A fresh list is assigned instead of clearing the old one, because a SingleUser built
            // earlier holds the old list and clearing it would empty that user's roles.
            m_roles = new ArrayList<>();
        }

    }

    /**
     * Create a new {@link SingleUserBuilder}
     *
     * @param name
     * @return a SingleUserBuilder with the given name
     */
    public static SingleUserBuilder builder(final String name) {
        return new SingleUserBuilder(name);
    }

    private final String m_name;

    private final String m_password;

    private final List<String> m_roles;

    SingleUser(final SingleUserBuilder builder) {
        super(builder);
        this.m_name = builder.m_name;
        this.m_password = builder.m_password;
        // Keeps the builder's list reference without wrapping it, unlike the JSON constructor.
        this.m_roles = builder.m_roles;
    }

    /**
     * @param namespaces
     * @param controls
     * @param name
     * @param password
     * @param roles
     */
    @JsonCreator
    private SingleUser(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls, @JsonProperty("name") final String name,
        @JsonProperty("password") final String password, @JsonProperty("roles") final List<String> roles) {
        // Absent "@controls" in the JSON arrives as null, so an empty map is passed to MasonObject
        // instead.
        super(namespaces, controls != null ? controls : Collections.emptyMap());
        m_name = name;
        m_password = password;
        // Guarantees non-null roles on the JSON path, so hashCode can call m_roles.hashCode()
        // directly.
        m_roles = roles == null ? Collections.emptyList() : Collections.unmodifiableList(roles);
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        // The exact class is compared, so a subclass instance never equals a SingleUser; controls
        // are not compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (this == o) {
            return true;
        }
        var su = (SingleUser)o;
        if (!Objects.equals(m_name, su.m_name) || !Objects.equals(m_roles, su.m_roles)
            || !Objects.equals(m_password, su.m_password)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null name or password adds no term, so a user with both null and no roles hashes to 37 *
        // 1 + 1 = 38, where 1 is the hash of an empty list.
        int result = 1;
        if (m_name != null) {
            result = 37 * result + m_name.hashCode();
        }
        if (m_password != null) {
            result = 37 * result + m_password.hashCode();
        }
        result = 37 * result + m_roles.hashCode();
        return result;
    }

    /**
     * @return the name
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    /**
     * @return the password
     */
    @JsonProperty("password")
    public String getPassword() {
        return m_password;
    }

    /**
     * @return the roles
     */
    @JsonProperty("roles")
    public List<String> getRoles() {
        return m_roles;
    }
}
