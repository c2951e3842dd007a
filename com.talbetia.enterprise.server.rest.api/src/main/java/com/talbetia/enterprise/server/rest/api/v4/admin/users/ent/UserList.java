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

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * DTO for representing a list of users along with corresponding controls.
 *
 */
public class UserList extends MasonObject {

    /**
     * This is the builder class for the {@link UserList}. It holds the information necessary to build a user list.
     *
     */
    public static class UserListBuilder extends MasonObject.MasonObjectBuilder<UserListBuilder, UserList> {

        /**
         * Users are appended in call order. Null entries and duplicates are accepted without
         * checks.
         */
        List<SingleUser> m_users = new ArrayList<>();

        UserListBuilder() {
        }

        /**
         * Add a user to the builder.
         *
         * @param user
         * @return the builder with user added
         */
        public UserListBuilder addUser(final SingleUser user) {
            m_users.add(user);
            return this;
        }

        @Override
        public @NonNull UserList build() {
            return new UserList(this);
        }

        @Override
        protected void reset() {
            super.reset();
            // A new list is assigned instead of calling clear(), because a UserList built earlier
            // wraps this same list instance. Those built lists therefore stay unchanged.
            m_users = new ArrayList<>();
        }
    }

    /**
     * Create a new {@link UserListBuilder}
     *
     * @return a user list builder object
     */
    public static UserListBuilder builder() {
        return new UserListBuilder();
    }

    private final List<SingleUser> m_users;

    /**
     * Constructor for building this list from the UserListBuilder
     *
     * @param builder from which a user list should be constructed
     */
    protected UserList(final UserListBuilder builder) {
        super(builder);
        // The view is read-only but backed by the builder's list.
        m_users = Collections.unmodifiableList(builder.m_users);
    }

    /**
     * Constructor for UserList creation from Jackson
     *
     * @param namespaces used for the control deserialization
     * @param controls of this user list
     * @param users the individual descriptions for all users
     */
    @JsonCreator
    private UserList(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("users") final List<SingleUser> users) {
        super(namespaces, controls);
        // The "users" property must be present, because Collections.unmodifiableList throws
        // NullPointerException on null.
        m_users = Collections.unmodifiableList(users);
    }

    /**
     * Returns all users from a user list.
     *
     * @return all user descriptions
     */
    @JsonProperty("users")
    public List<SingleUser> getUsers() {
        return m_users;
    }

    /**
     * Only the user lists are compared, element by element in order, so controls do not count. A
     * subclass instance never equals a UserList.
     */
    @Override
    public boolean equals(final @Nullable Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return ((UserList)o).m_users.equals(m_users);
    }

    @Override
    public int hashCode() {
        // Depends on the users alone, so it stays consistent with equals.
        return m_users.hashCode();
    }
}
