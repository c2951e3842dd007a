/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.WorkflowContext): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Optional;

import org.knime.core.util.auth.Authenticator;

/**
 * Where a workflow lives: its folder, and a folder for temporary files.
 */
public class WorkflowContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File m_currentLocation;

    private File m_tempLocation;

    /** @param currentLocation the workflow folder */
    public WorkflowContext(final File currentLocation) {
        m_currentLocation = currentLocation;
    }

    /** @return the workflow folder */
    public File getCurrentLocation() {
        return m_currentLocation;
    }

    /** @return a folder for temporary files, made on first use */
    public synchronized File getTempLocation() {
        if (m_tempLocation == null) {
            try {
                m_tempLocation = Files.createTempDirectory("workflow-tmp").toFile();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return m_tempLocation;
    }

    /*
     * A workflow of a server's repository would name the repository: the contexts of this engine name only the
     * workflow's folder (the server hands its executor a folder).
     */

    /** @return the mount id of the server repository the workflow is of, if any */
    public Optional<String> getRemoteMountId() {
        return Optional.empty();
    }

    /** @return the address of the server repository the workflow is of, if any */
    public Optional<URI> getRemoteRepositoryAddress() {
        return Optional.empty();
    }

    /** @return what signs the workflow's requests to that server in, if any */
    public Optional<Authenticator> getServerAuthenticator() {
        return Optional.empty();
    }
}
