/*
 * Stand-in for the file-handling framework's enum of the same name
 * (org.knime.filehandling.core.connections.RelativeTo): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

/**
 * What a relative file system is relative to.
 */
public enum RelativeTo {
    /** The current workflow's mount point. */
    MOUNTPOINT("knime.mountpoint"),
    /** The current workflow's space. */
    SPACE("knime.space");

    private final String m_settingsValue;

    RelativeTo(final String settingsValue) {
        m_settingsValue = settingsValue;
    }

    /** @return the value in settings, also the id of the relative file system's type */
    public String getSettingsValue() {
        return m_settingsValue;
    }
}
