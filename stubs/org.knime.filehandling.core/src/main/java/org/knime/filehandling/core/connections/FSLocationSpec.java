/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.connections.FSLocationSpec): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

import java.util.Optional;

/**
 * Names a file system: its category and a specifier, which begins with the id of its type (before a ':').
 */
public interface FSLocationSpec {

    /** @return the category */
    FSCategory getFSCategory();

    /** @return the specifier, if any */
    Optional<String> getFileSystemSpecifier();
}
