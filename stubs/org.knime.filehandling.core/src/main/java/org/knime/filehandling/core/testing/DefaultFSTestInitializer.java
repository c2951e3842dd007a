/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.testing.DefaultFSTestInitializer): only the members this project calls.
 */
package org.knime.filehandling.core.testing;

import java.io.IOException;
import java.util.UUID;

import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.FSPath;
import org.knime.filehandling.core.connections.base.BaseFileSystem;

/**
 * A test initializer whose test cases each get a scratch directory of a new name below the working directory.
 *
 * @param <P> the type of the paths
 * @param <F> the type of the file system
 */
public abstract class DefaultFSTestInitializer<P extends FSPath, F extends BaseFileSystem<P>>
    implements FSTestInitializer {

    private final FSConnection m_connection;

    private P m_testCaseScratchDir;

    /** @param connection the connection to the file system */
    protected DefaultFSTestInitializer(final FSConnection connection) {
        m_connection = connection;
    }

    /** @return the file system */
    @SuppressWarnings("unchecked")
    public F getFileSystem() {
        return (F)m_connection.getFileSystem();
    }

    /** @return the current test case's scratch directory */
    public P getTestCaseScratchDir() {
        return m_testCaseScratchDir;
    }

    /**
     * @param pathComponents names
     * @return their path below the scratch directory
     */
    public P makePath(final String... pathComponents) {
        return getFileSystem().getPath(m_testCaseScratchDir.toString(), pathComponents);
    }

    @Override
    public final void beforeTestCase() throws IOException {
        m_testCaseScratchDir = getFileSystem().getPath(getFileSystem().getWorkingDirectory().toString(),
            UUID.randomUUID().toString());
        beforeTestCaseInternal();
    }

    @Override
    public final void afterTestCase() throws IOException {
        afterTestCaseInternal();
    }

    /**
     * Makes the scratch directory.
     *
     * @throws IOException if it cannot be made
     */
    protected abstract void beforeTestCaseInternal() throws IOException;

    /**
     * Removes the scratch directory.
     *
     * @throws IOException if it cannot be removed
     */
    protected abstract void afterTestCaseInternal() throws IOException;
}
