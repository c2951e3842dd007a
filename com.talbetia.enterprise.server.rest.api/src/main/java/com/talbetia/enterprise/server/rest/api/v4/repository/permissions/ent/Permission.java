package com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The permission of an owner, user or group.
 *
 */
public class Permission {

    /**
     * The three rights in any context.
     *
     *
     */
    public enum Right {
        /** The right to read */
        READ {

            @Override
            public String getDisplayName() {
                return "Read and Download";
            }

            @Override
            public char getChar() {
                return 'r';
            }

        },
        /** The right to write */
        WRITE {

            @Override
            public String getDisplayName() {
                return "Overwrite and Delete";
            }

            @Override
            public char getChar() {
                return 'w';
            }

        },
        /** The right to execute */
        EXECUTE {

            @Override
            public String getDisplayName() {
                return "Execute";
            }

            @Override
            public char getChar() {
                return 'x';
            }

        };

        /**
         * @return the display name for the right, like {@link Enum#toString()} for Java users,
         * but for end users. Useful for displaying permissions on the GUI as a list/set.
         */
        public abstract String getDisplayName();

        /**
         * @return the character to use for the right in textual representations.
         * Note that technically, these are used only by UNIX systems (POSIX). But that's
         * a convenient way for us to use three bits in a string.
         */
        public abstract char getChar();

        /**
         * Gives a single character such as "r", not the constant name, so printing a Right matches
         * the rights string format.
         */
        @Override
        public @NonNull String toString() {
            return Character.toString(getChar());
        }

    }

    /**
     * All rights.
     */
    public static final Collection<Right> ALL_RIGHTS = Collections.unmodifiableCollection(Arrays.asList(Right.values()));

    /**
     * No rights.
     */
    public static final Collection<Right> NO_RIGHTS = Collections.emptyList();

    /**
     * permissions for owner by default,
     * i.e. all rights.
     */
    public static final Collection<Right> DEFAULT_OWNER_RIGHTS = ALL_RIGHTS;

    /**
     * permissions for group members by default,
     * i.e. only execute.
     */
    public static final Collection<Right> DEFAULT_GROUP_RIGHTS = Collections.singleton(Right.EXECUTE);

    /**
     * permissions for all users (user "world") by default.
     */
    public static final Collection<Right> DEFAULT_WORLD_RIGHTS = NO_RIGHTS;

    /** The name of the world user. */
    public static final String WORLD = "<world>";

    /** The default permission of the world user. */
    public static final Permission DEFAULT_WORLD_PERMISSION = new Permission(WORLD, DEFAULT_WORLD_RIGHTS);

    /**
     * Never reassigned after construction, and all constructors reject null, so toString, hashCode
     * and equals can dereference it directly.
     */
    private String m_name;

    /**
     * One bit per right, indexed by Right.ordinal(). Reordering the enum changes both the bits and
     * the character order of getRightsString, e.g. "rwx".
     */
    private final BitSet m_rights = new BitSet();


    /**
     * Creates a new permission object for a user or group.
     *
     * @param name user- or group name
     * @param rights actual rights for this user/group.
     */
    public Permission(final String name, final Right... rights) {
        if (name == null) {
            throw new IllegalArgumentException("entity name must not be null");
        }
        m_name = name;

        // A null varargs array means no rights rather than an error.
        if (rights != null) {
            for (Right r : rights) {
                m_rights.set(r.ordinal());
            }
        }
    }

    /**
     * Internal constructor based on the json representation of a permission object.
     *
     * Creates a new permission object from the given user or group name and
     * the rights as as string of the chars 'r', 'w' and 'x'.
     * @param name user or group name
     * @param rights the chars 'r','w' and 'x' which will enable the respective perm for this user/group
     */
    @JsonCreator
    private Permission(@JsonProperty("entity") final String name, @JsonProperty("rights") final String rights) {
        if (name == null) {
            throw new IllegalArgumentException("entity name must not be null");
        }
        m_name = name;

        // A null or empty string grants nothing. Only the presence of 'r', 'w' or 'x' counts:
        // order, repeats and other characters such as '-' are ignored, so "x-r" yields READ and
        // EXECUTE. This lets getRightsString output be read back unchanged.
        if (!StringUtils.isEmpty(rights)) {
            for (Right r : Right.values()) {
                if (rights.indexOf(r.getChar()) >= 0) {
                    m_rights.set(r.ordinal());
                }
            }
        }
    }

    /**
     * Creates a new permission object for a user or group.
     *
     * @param name user- or group name
     * @param rights actual rights for this user/group.
     */
    public Permission(final String name, final Collection<Right> rights) {
        if (name == null) {
            throw new IllegalArgumentException("entity name must not be null");
        }
        m_name = name;
        // Unlike the varargs form, a null collection is not accepted here; iterating it throws
        // NullPointerException.
        for (Right r : rights) {
            m_rights.set(r.ordinal());
        }
    }

    /**
     * @return name of the user or group. Which one of those can be determined by the context.
     */
    @JsonProperty("entity")
    public String getEntity() {
        return m_name;
    }

    /**
     * @return all the rights that an entity has been granted at the location/object to which
     * this permissions object refers to.
     */
    @JsonIgnore
    public Right[] getRights() {
        // Sized by the number of set bits and filled in enum order, so no slot is left null.
        Right[] rights = new Right[m_rights.cardinality()];
        int i = 0;
        for (Right r : Right.values()) {
            if (m_rights.get(r.ordinal())) {
                rights[i++] = r;
            }
        }
        return rights;
    }

    /**
     * @param right the right to check
     * @return true if this right has been granted.
     */
    public boolean can(final Right right) {
        return m_rights.get(right.ordinal());
    }

    /**
     * @return a string representation of this permission. This method is part of the JSON representation of
     * a <code>Permission</code> (as the field <code>rights</code>).
     */
    @JsonProperty("rights")
    public String getRightsString() {
        // Always exactly one character per right, with '-' for a missing one. For example, READ
        // and EXECUTE give "r-x" and no rights give "---".
        StringBuilder sb = new StringBuilder(Right.values().length);
        for (Right r : Right.values()) {
            if (m_rights.get(r.ordinal())) {
                sb.append(r.getChar());
            } else {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    @Override
    public @NonNull String toString() {
        StringBuilder sb = new StringBuilder();
        if (m_name.isEmpty()) {
            sb.append("<nobody>");
        } else {
            sb.append(m_name);
        }

        sb.append(": ").append(getRightsString());

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal permissions hash alike.
        return m_name.hashCode() ^ m_rights.hashCode();
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        // Exact class comparison, so an instance of a subclass is never equal to a plain
        // Permission.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Permission p = (Permission)obj;
        return m_name.equals(p.m_name) && m_rights.equals(p.m_rights);
    }
}
