/*
 * Stand-in for the file-handling framework's factory of connections (as its descriptors hand it out): only the
 * members this project calls.
 */
package org.knime.filehandling.core.connections.meta;

import java.io.IOException;

import org.knime.filehandling.core.connections.FSConnection;

/**
 * Opens connections of one type of file system.
 */
@FunctionalInterface
public interface FSConnectionFactory {

    /**
     * @param config the configuration, of the type's own class
     * @return the open connection
     * @throws IOException if it cannot be opened
     */
    FSConnection createConnection(FSConnectionConfig config) throws IOException;
}
