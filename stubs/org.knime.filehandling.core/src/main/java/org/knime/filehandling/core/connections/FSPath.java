/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.FSPath): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

import java.nio.file.Path;

/**
 * A path of one of the framework's file systems.
 */
public abstract class FSPath implements Path {
}
