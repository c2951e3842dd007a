/*
 * Stand-in for the desktop analytics platform's interface of the same name
 * (org.knime.core.node.util.FileSystemBrowser): only the members this project calls.
 */
package org.knime.core.node.util;

/**
 * Lets the user of a dialog choose files of a file system.
 */
public interface FileSystemBrowser {
}
