/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo): only the members this project calls.
 */
package org.knime.core.node.workflow.contextv2;

import java.net.URI;
import java.util.Optional;

import org.knime.core.util.auth.Authenticator;

/**
 * A workflow's place in a space of a Hub.
 */
public final class HubSpaceLocationInfo {

    private final URI m_repositoryAddress;

    private final Authenticator m_authenticator;

    private final String m_defaultMountId;

    private final String m_spacePath;

    private final String m_spaceVersion;

    /**
     * @param repositoryAddress the address of the Hub's REST API
     * @param authenticator signs requests to the Hub in
     * @param defaultMountId the mount id of the Hub
     * @param spacePath the path of the space
     * @param spaceVersion the version of the space the workflow is of, or <code>null</code>
     */
    public HubSpaceLocationInfo(final URI repositoryAddress, final Authenticator authenticator,
        final String defaultMountId, final String spacePath, final String spaceVersion) {
        m_repositoryAddress = repositoryAddress;
        m_authenticator = authenticator;
        m_defaultMountId = defaultMountId;
        m_spacePath = spacePath;
        m_spaceVersion = spaceVersion;
    }

    /** @return the address of the Hub's REST API */
    public URI getRepositoryAddress() {
        return m_repositoryAddress;
    }

    /** @return what signs requests to the Hub in */
    public Authenticator getAuthenticator() {
        return m_authenticator;
    }

    /** @return the mount id of the Hub */
    public String getDefaultMountId() {
        return m_defaultMountId;
    }

    /** @return the path of the space */
    public String getSpacePath() {
        return m_spacePath;
    }

    /** @return the version of the space, if any */
    public Optional<String> getSpaceVersion() {
        return Optional.ofNullable(m_spaceVersion);
    }
}
