/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.connections.WorkflowAware): only the members this project calls.
 */
package org.knime.filehandling.core.connections;

import java.io.File;
import java.io.IOException;

/**
 * A file system provider that holds workflows as items of their own.
 */
public interface WorkflowAware {

    /**
     * Puts a local workflow into the file system.
     *
     * @param source the local workflow folder
     * @param dest where it goes
     * @param overwrite whether an item there is replaced
     * @param attemptOpen whether the workflow is opened afterwards
     * @throws IOException if it cannot be written, or an item is there and may not be replaced
     */
    void deployWorkflow(File source, FSPath dest, boolean overwrite, boolean attemptOpen) throws IOException;
}
