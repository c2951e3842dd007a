/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.testing.FSTestInitializer): only the members this project calls.
 */
package org.knime.filehandling.core.testing;

import java.io.IOException;

import org.knime.filehandling.core.connections.FSPath;

/**
 * Sets a file system up for each case of the framework's tests: a scratch directory with the files a case asks for.
 */
public interface FSTestInitializer {

    /**
     * Makes a new scratch directory for the next test case.
     *
     * @throws IOException if it cannot be made
     */
    void beforeTestCase() throws IOException;

    /**
     * Removes the test case's scratch directory.
     *
     * @throws IOException if it cannot be removed
     */
    void afterTestCase() throws IOException;

    /**
     * @param content the text of the file
     * @param pathComponents its path below the scratch directory
     * @return its path
     * @throws IOException if it cannot be written
     */
    FSPath createFileWithContent(String content, String... pathComponents) throws IOException;
}
