/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.connections.meta.FSConnectionConfig): only the members this project calls.
 */
package org.knime.filehandling.core.connections.meta;

/**
 * What a connection to a file system is opened from; each type of file system has its own.
 */
public interface FSConnectionConfig {
}
