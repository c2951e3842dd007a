/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.testing.WorkflowAwareFSTestInitializer): only the members this project calls.
 */
package org.knime.filehandling.core.testing;

import java.io.IOException;
import java.nio.file.Path;

import org.knime.filehandling.core.connections.FSPath;

/**
 * Sets up a file system that holds workflows.
 */
public interface WorkflowAwareFSTestInitializer extends FSTestInitializer {

    /** @return whether the file system tells components from metanodes */
    boolean canDistinguishBetweenComponentsAndMetanodes();

    /**
     * @param tmpWf a local workflow folder
     * @param pathComponents where it goes, below the scratch directory
     * @return its path
     * @throws IOException if it cannot be written
     */
    FSPath deployWorkflow(Path tmpWf, String... pathComponents) throws IOException;
}
