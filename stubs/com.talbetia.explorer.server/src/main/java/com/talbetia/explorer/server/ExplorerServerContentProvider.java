/*
 * Stand-in for the explorer's content provider of a mounted server
 * (com.talbetia.explorer.server.ExplorerServerContentProvider): only the members this project calls. The server's
 * repository is reached through the project's REST client.
 */
package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.filesystem.RemoteFileSystem;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.client.rest.RestSession;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IStatus;
import org.knime.workbench.explorer.view.AbstractContentProvider;

/**
 * The content of a server mounted in the explorer: its repository below the mount root, once the user signed in.
 */
public class ExplorerServerContentProvider extends AbstractContentProvider {

    private final String m_state;

    private final String m_mountID;

    private final boolean m_useRest;

    private final String m_root;

    private final RestSession m_session;

    private final RestServerContent m_content;

    /**
     * @param mountID the mount id
     * @param state the saved state, fields separated by ';': the server's address, the user, a flag that the stand-in
     *            does not read, the path of the REST API, whether the REST API is used, another flag not read, the
     *            mount root
     */
    public ExplorerServerContentProvider(final String mountID, final String state) {
        super(mountID);
        final String[] fields = state.split(";", -1);
        m_state = state;
        m_mountID = mountID;
        m_useRest = Boolean.parseBoolean(fields[4]);
        m_root = fields[6];
        m_session = new RestSession(fields[0], fields[3], "Explorer01", null);
        m_session.setUser(fields[1]);
        m_content = new RestServerContent(m_session, m_root);
    }

    @Override
    public String saveState() {
        return m_state;
    }

    @Override
    public boolean isUseRest() {
        return m_useRest;
    }

    /** @return the server's repository, through the REST client */
    public RemoteFileSystem getRemoteFileSystem() {
        return m_content;
    }

    /** @return the mount root in the explorer's tree */
    public RootStore getRootStore() {
        return new RootStore();
    }

    /**
     * Signs the user in.
     *
     * @param user the user
     * @param password the password
     * @throws IOException if the server refuses
     */
    public void login(final String user, final String password) throws IOException {
        final IStatus status = m_session.login(user, password);
        if (!status.isOK()) {
            throw new IOException(status.getMessage(), status.getException());
        }
    }

    /**
     * The mount root as an item of the explorer's tree.
     */
    public final class RootStore {

        /** @return its URI, <code>knime://&lt;mount id&gt;&lt;mount root&gt;</code> */
        public URI toURI() {
            try {
                return new URI("knime", m_mountID, m_root, null, null);
            } catch (URISyntaxException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
    }
}
