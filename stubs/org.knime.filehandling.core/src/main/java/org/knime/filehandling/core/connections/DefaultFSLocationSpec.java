/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.DefaultFSLocationSpec): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

import java.util.Optional;

/**
 * A file system location spec of given values.
 */
public class DefaultFSLocationSpec implements FSLocationSpec {

    private final FSCategory m_category;

    private final String m_specifier;

    /**
     * @param category the category
     * @param specifier the specifier, or <code>null</code>
     */
    public DefaultFSLocationSpec(final FSCategory category, final String specifier) {
        m_category = category;
        m_specifier = specifier;
    }

    @Override
    public FSCategory getFSCategory() {
        return m_category;
    }

    @Override
    public Optional<String> getFileSystemSpecifier() {
        return Optional.ofNullable(m_specifier);
    }
}
