/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.Version):
 * only the members this project calls.
 */
package org.knime.core.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A version number major.minor.revision, with an optional qualifier that comparisons ignore.
 */
public final class Version implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] m_parts;

    private final String m_qualifier;

    /**
     * @param major the major version
     * @param minor the minor version
     * @param revision the revision
     */
    public Version(final int major, final int minor, final int revision) {
        m_parts = new int[]{major, minor, revision};
        m_qualifier = "";
    }

    /**
     * @param version a version such as "4.10.2" or "4.10.2.qualifier"; missing parts count as 0
     * @throws NumberFormatException if a number part is not a number
     */
    public Version(final String version) {
        final String[] split = version.trim().split("\\.", 4);
        m_parts = new int[3];
        for (int i = 0; i < Math.min(3, split.length); i++) {
            m_parts[i] = Integer.parseInt(split[i]);
        }
        m_qualifier = split.length > 3 ? split[3] : "";
    }

    /**
     * @param other another version
     * @return whether this version is the same as or newer than the other, qualifiers left aside
     */
    public boolean isSameOrNewer(final Version other) {
        for (int i = 0; i < 3; i++) {
            if (m_parts[i] != other.m_parts[i]) {
                return m_parts[i] > other.m_parts[i];
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Version && Arrays.equals(m_parts, ((Version)obj).m_parts);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Arrays.hashCode(m_parts);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_parts[0] + "." + m_parts[1] + "." + m_parts[2] + (m_qualifier.isEmpty() ? "" : "." + m_qualifier);
    }
}
