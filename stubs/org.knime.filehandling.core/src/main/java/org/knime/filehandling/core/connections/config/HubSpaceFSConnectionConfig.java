/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.config.HubSpaceFSConnectionConfig): only the members this project calls.
 */
package org.knime.filehandling.core.connections.config;

import java.net.URI;
import java.util.Optional;

import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.base.TimeoutFSConnectionConfig;

/**
 * Configures a connection to a space of a Hub, at its current content or at one of its versions.
 */
public class HubSpaceFSConnectionConfig extends TimeoutFSConnectionConfig {

    private final URI m_repositoryAddress;

    private final Authenticator m_authenticator;

    private final String m_spaceId;

    private final boolean m_useSpaceVersion;

    private final String m_spaceVersion;

    /**
     * @param workingDirectory the path that relative paths are resolved against
     * @param repositoryAddress the address of the Hub's REST API
     * @param authenticator signs the requests in
     * @param spaceId the id of the space
     * @param useSpaceVersion whether a version of the space is read instead of its current content
     * @param spaceVersion that version, or <code>null</code> for the newest
     */
    public HubSpaceFSConnectionConfig(final String workingDirectory, final URI repositoryAddress,
        final Authenticator authenticator, final String spaceId, final boolean useSpaceVersion,
        final String spaceVersion) {
        super(workingDirectory, true, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        m_repositoryAddress = repositoryAddress;
        m_authenticator = authenticator;
        m_spaceId = spaceId;
        m_useSpaceVersion = useSpaceVersion;
        m_spaceVersion = spaceVersion;
    }

    /** @return the address of the Hub's REST API */
    public URI getRepositoryAddress() {
        return m_repositoryAddress;
    }

    /** @return what signs the requests in */
    public Authenticator getAuthenticator() {
        return m_authenticator;
    }

    /** @return the id of the space */
    public String getSpaceId() {
        return m_spaceId;
    }

    /** @return whether a version of the space is read */
    public boolean useSpaceVersion() {
        return m_useSpaceVersion;
    }

    /** @return the version, if one is given */
    public Optional<String> getSpaceVersion() {
        return Optional.ofNullable(m_spaceVersion);
    }

    /** @return the location spec of the space */
    public FSLocationSpec createFSLocationSpec() {
        return new DefaultFSLocationSpec(FSCategory.CONNECTED, FSType.HUB_SPACE.getTypeId() + ":" + m_spaceId);
    }
}
