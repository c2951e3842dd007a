/*
 * Mason document that carries an ordered list of UserRole values under the JSON property roles. It
 * is created either by the RoleListBuilder on the server side or by Jackson through the private
 * creator, which receives the NamespaceRegistry by injection and the controls from @controls. Once
 * built, the list is exposed only as an unmodifiable view. Equality and hashing look at the roles
 * alone and ignore the controls.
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

public class RoleList extends MasonObject {

    /**
     * Read-only view over the list that was collected by the builder or handed over by Jackson.
     */
    private final List<UserRole> m_roles;

    public static class RoleListBuilder extends MasonObjectBuilder<RoleListBuilder, RoleList> {

        /**
         * Package-private so that the RoleList constructor can read it directly.
         */
        List<UserRole> m_roles = new ArrayList<>();

        RoleListBuilder() {
            super();
        }

        /**
         * Appends without any null or duplicate check, so adding the same role twice yields two
         * entries.
         */
        public RoleListBuilder addRole(final UserRole role) {
            m_roles.add(role);
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // Replaces the list instead of clearing it, so the RoleList just built keeps the old
            // list behind its view and later addRole calls cannot change it.
            m_roles = new ArrayList<>();
        }

        @Override
        public @NonNull RoleList build() {
            return new RoleList(this);
        }

    }

    public static RoleListBuilder builder() {
        return new RoleListBuilder();
    }

    protected RoleList(final RoleListBuilder builder) {
        super(builder);
        // The view must be taken before the builder is reset, because reset swaps in a new list
        // and the view has to wrap the populated one.
        m_roles = Collections.unmodifiableList(builder.m_roles);
        builder.reset();
    }

    @JsonCreator
    private RoleList(@JacksonInject final NamespaceRegistry namespaces, //
        @JsonProperty("@controls") final Map<String, Control> controls, //
        @JsonProperty("roles") final List<UserRole> roles) {
        super(namespaces, controls);
        m_roles = Collections.unmodifiableList(roles);
    }

    /**
     * The roles contained in this list.
     *
     * @return an (unmodifiable) list of the roles
     */
    @JsonProperty("roles")
    public List<UserRole> getRoles() {
        return m_roles;
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * RoleList. Because it compares lists, the order of the roles matters.
     */
    @Override
    public boolean equals(final @Nullable Object o) {
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        return ((RoleList)o).m_roles.equals(m_roles);
    }

    @Override
    public int hashCode() {
        return m_roles.hashCode();
    }
}
