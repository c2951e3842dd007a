/*
 * Stand-in for the file-handling framework's enum of the same name
 * (org.knime.filehandling.core.connections.FSCategory): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

/**
 * The kinds of file system locations.
 */
public enum FSCategory {
    /** A file system that a connection opened. */
    CONNECTED,
    /** A file system relative to the current workflow's place. */
    RELATIVE
}
