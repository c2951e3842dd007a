/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.meta.FSType): only the members this project calls.
 */
package org.knime.filehandling.core.connections.meta;

import org.knime.filehandling.core.connections.RelativeTo;

/**
 * A type of file system, known by its id.
 */
public final class FSType {

    /** A space of a Hub. */
    public static final FSType HUB_SPACE = FSTypeRegistry.getOrCreateFSType("knime-hub-space", "Hub Space");

    /** A space of a Hub, mounted in the explorer. */
    public static final FSType SPACE = FSTypeRegistry.getOrCreateFSType("knime-space", "Space");

    /** Relative to the current workflow's mount point. */
    public static final FSType RELATIVE_TO_MOUNTPOINT =
        FSTypeRegistry.getOrCreateFSType(RelativeTo.MOUNTPOINT.getSettingsValue(), "Relative to current mountpoint");

    /** Relative to the current workflow's space. */
    public static final FSType RELATIVE_TO_SPACE =
        FSTypeRegistry.getOrCreateFSType(RelativeTo.SPACE.getSettingsValue(), "Relative to current space");

    private final String m_typeId;

    private final String m_name;

    FSType(final String typeId, final String name) {
        m_typeId = typeId;
        m_name = name;
    }

    /** @return the id */
    public String getTypeId() {
        return m_typeId;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
