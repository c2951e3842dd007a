/*
 * Permission pairs a name with a set of workflow rights, kept as bits indexed by each Right's
 * ordinal. The constructors set those bits. getRights, getRightsString and writeExternal all walk
 * Right.values() in declaration order, so their output order stays fixed whatever order the rights
 * were given in. Serialization writes a version int, a null placeholder string, the name and a
 * string of right chars, and readExternal reads them back in that same order. Equality compares
 * names ignoring case, and hashCode lowercases the name so such names hash alike.
 */
package com.talbetia.enterprise.client.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;

/**
 * Permission object containing a name and the rights assigned to the entity
 * with this name.
 */
public class Permission implements Externalizable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Workflow permission rights.
     */
    public static enum Right {

        /** Right to see and download the workflow. */
        READ {
            @Override
            public String getDisplayName() {
                return "Read and Download";
            }

            // writeExternal stores this char and readExternal searches for it, so each right's
            // char must stay distinct or one right would read back as another.
            @Override
            public char getChar() {
                return 'r';
            }
        },
        /** Right to overwrite and delete the workflow. */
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
        /** Right to execute the workflow. */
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

        public abstract String getDisplayName();

        /**
         * Single-letter code shared by toString, getRightsString and the serialized rights string.
         */
        public abstract char getChar();

        /**
         * Yields just the letter, e.g. "r" for READ.
         */
        @Override
        public String toString() {
            return Character.toString(getChar());
        }
    }

    /** @deprecated {@link #ALL_RIGHTS} instead. */
    @Deprecated
    public static final Right[] ALL = Right.values();

    /**
     * Unmodifiable list in declaration order: READ, WRITE, EXECUTE.
     */
    public static final Collection<Right> ALL_RIGHTS = Collections.unmodifiableCollection(Arrays.asList(Right.values()));

    /** @deprecated {@link #NO_RIGHTS} instead. */
    @Deprecated
    public static final Right[] NONE = new Right[0];

    public static final Collection<Right> NO_RIGHTS = Collections.emptyList();

    /** @deprecated {@link #DEFAULT_OWNER_RIGHTS} instead. */
    @Deprecated
    public static final Right[] DEFAULT_OWNER = ALL;

    public static final Collection<Right> DEFAULT_OWNER_RIGHTS = ALL_RIGHTS;

    /**
     * Scheduled-job owners get READ and WRITE but not EXECUTE.
     */
    public static final Collection<Right> DEFAULT_OWNER_RIGHTS_SCHEDULED_JOBS =
            Collections.unmodifiableCollection(Arrays.asList(Right.READ, Right.WRITE));

    /** @deprecated {@link #DEFAULT_GROUP_RIGHTS} instead. */
    @Deprecated
    public static final Right[] DEFAULT_GROUP = new Right[] { Right.EXECUTE };

    public static final Collection<Right> DEFAULT_GROUP_RIGHTS = Collections.singleton(Right.EXECUTE);

    /** @deprecated {@link #DEFAULT_WORLD_RIGHTS} instead. */
    @Deprecated
    public static final Right[] DEFAULT_WORLD = NONE;

    public static final Collection<Right> DEFAULT_WORLD_RIGHTS = NO_RIGHTS;

    private String m_name;

    /**
     * Bit i means the right whose ordinal is i; reordering the enum constants changes which bit
     * stands for which right, though the serialized form uses chars instead.
     */
    private final BitSet m_rights = new BitSet();

    /** De-serialization constructor. */
    public Permission() {
    }

    /**
     * Permission object with name and rights.
     *
     * @param name
     *            role
     * @param rights
     *            rights belonging to that entity
     */
    public Permission(final String name, final Right... rights) {
        m_name = name;
        // A null varargs array leaves the permission with no rights.
        if (rights != null) {
            for (Right r : rights) {
                // Repeating a right just sets the same bit again, so duplicates collapse.
                m_rights.set(r.ordinal());
            }
        }
    }

    /**
     * Permission object with name and rights.
     *
     * @param name
     *            role
     * @param rights
     *            rights belonging to that entity
     */
    @JsonCreator
    public Permission(@JsonProperty("name") final String name, @JsonProperty("rights") final Collection<Right> rights) {
        m_name = name;
        // There is no null check here, so rights must be non-null.
        for (Right r : rights) {
            m_rights.set(r.ordinal());
        }
    }

    /**
     * @return name associated with this set of rights.
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    /**
     * @return the rights associated with this permission.
     */
    @JsonProperty("rights")
    public Right[] getRights() {
        // The array is sized by the number of set bits and filled in ordinal order, e.g. EXECUTE
        // and READ given in that order come back as [READ, EXECUTE].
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
     * @param right
     *            to check
     * @return true, if this permission can do the specified operation.
     */
    public boolean can(final Right right) {
        return m_rights.get(right.ordinal());
    }

    String getRightsString() {
        // One position per right, a dash where it is missing, e.g. READ and EXECUTE give "r-x".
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

    /** @return name followed by the rights string. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null or empty name prints as "<nobody>", e.g. "<nobody>: ---".
        if ((m_name == null) || m_name.isEmpty()) {
            sb.append("<nobody>");
        } else {
            sb.append(m_name);
        }
        sb.append(": ").append(getRightsString());
        return sb.toString();
    }

    @Override
    public int hashCode() {
        if (m_name != null) {
            // Lowercasing keeps names that are equal ignoring case on the same hash, as equals
            // requires; the name hash is XORed with the bits' hash.
            return m_name.toLowerCase().hashCode() ^ m_rights.hashCode();
        }
        return m_rights.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if ((obj != null) && (getClass() == obj.getClass())) {
            Permission p = (Permission)obj;
            // Two null names match; a null against a non-null name does not, and equalsIgnoreCase
            // returns false for a null argument.
            boolean sameName = (m_name == null) ? (p.m_name == null) : m_name.equalsIgnoreCase(p.m_name);
            if (sameName && m_rights.equals(p.m_rights)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // This version number must be at least the minimum readExternal accepts.
        out.writeInt(20120327);
        // A null placeholder goes first; readExternal reads and drops it so the fields after it
        // line up.
        ServerUtils.writeStringCheckNull(out, null);
        ServerUtils.writeStringCheckNull(out, m_name);
        // Only granted rights are written, e.g. READ and EXECUTE become "rx".
        StringBuilder buf = new StringBuilder(m_rights.cardinality());
        for (Right r : Right.values()) {
            if (m_rights.get(r.ordinal())) {
                buf.append(r.getChar());
            }
        }
        ServerUtils.writeStringCheckNull(out, buf.toString());
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        if (version < 20120327) {
            throw new IOException("Unknown version: " + version);
        }
        // Consume the placeholder written first by writeExternal.
        ServerUtils.readStringCheckNull(in);
        m_name = ServerUtils.readStringCheckNull(in);
        String rights = ServerUtils.readStringCheckNull(in);
        // Clearing first stops bits from an earlier state surviving when an instance is read into
        // again.
        m_rights.clear();
        for (Right r : Right.values()) {
            // Only whether a char is present matters, not its position; chars that match no right
            // are ignored.
            if (rights.indexOf(r.getChar()) >= 0) {
                m_rights.set(r.ordinal());
            }
        }
    }

}
