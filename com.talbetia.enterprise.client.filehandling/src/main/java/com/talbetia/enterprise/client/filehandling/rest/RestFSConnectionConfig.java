package com.talbetia.enterprise.client.filehandling.rest;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.connections.meta.FSTypeRegistry;
import org.knime.filehandling.core.connections.meta.base.BaseFSConnectionConfig;

/**
 * Represents a REST client {@link FSConnectionConfig}.
 */
public class RestFSConnectionConfig extends BaseFSConnectionConfig {

    /** REST client file system type. */
    public static final FSType FS_TYPE = FSTypeRegistry.getOrCreateFSType("knime-rest", "KNIME REST");

    /**
     * Must be set before opening: RestFileSystem rejects a config whose repository URL is null.
     */
    private URI m_repositoryUrl;

    /**
     * Chooses HubRestFileSystemProvider over RestFileSystemProvider when a RestFileSystem is built
     * from this config, and is also passed on to the REST client.
     */
    private boolean m_isHubRepository;

    /**
     * Stays null unless set; RestFileSystem turns a null value into an empty Optional.
     */
    private String m_remoteMountID;

    /**
     * Username and password are used only when no authenticator is set, and then both must be
     * non-blank, or opening the file system fails.
     */
    private String m_username;

    private String m_password;

    /**
     * When present it takes precedence, and username and password are then ignored.
     */
    private Authenticator m_authenticator;

    /**
     * Both timeouts default to 30 seconds; setting either to null makes RestFileSystem reject the
     * config when opening.
     */
    private Duration m_connectionTimeout = Duration.ofSeconds(30);

    private Duration m_readTimeout = Duration.ofSeconds(30);

    /**
     * Handed to the base file system as its location spec; RestFileSystem.createFSLocationSpec
     * builds a CONNECTED spec from a specifier.
     */
    private FSLocationSpec m_fsLocationSpec;

    /**
     * May stay null; passed unchanged to the REST client wrapper.
     */
    private String m_pathPrefix;

    /**
     * The version of a Hub space that is read; null for its current content.
     */
    private String m_spaceVersion;

    /**
     * Creates the configuration object for a connected file system.
     *
     * @param workingDirectory The working directory
     */
    public RestFSConnectionConfig(final String workingDirectory) {
        // Same as the two-argument constructor with isConnectedFs fixed to true.
        super(workingDirectory, true);
    }

    /**
     * Creates the configuration object.
     *
     * @param workingDir The working directory
     * @param isConnectedFs {@code true} for REST client File Systems
     */
    public RestFSConnectionConfig(final String workingDir, final boolean isConnectedFs) {
        super(workingDir, isConnectedFs);
    }

    /**
     * Get the base URL of the repository.
     *
     * @return The base URL of the repository
     */
    public URI getRepositoryUrl() {
        return m_repositoryUrl;
    }

    /**
     * Set the base URL of the repository.
     *
     * @param repositoryUrl The base URL of the repository
     */
    public void setRepositoryUrl(final URI repositoryUrl) {
        m_repositoryUrl = repositoryUrl;
    }

    /**
     * Set if the repository is a Hub repository.
     *
     * @param isHubRepository Is the repository a Hub repository or not.
     */
    public void setIsHubRepository(final boolean isHubRepository) {
        m_isHubRepository = isHubRepository;
    }

    /**
     * Check if the repository is a Hub repository.
     *
     * @return {@code true} if the repository is a Hub repository.
     */
    public boolean isHubRepository() {
        return m_isHubRepository;
    }

    /**
     * Get the remote Mount ID (only set for Hub repositories).
     *
     * @return The remote Mount ID (only set for Hub repositories).
     */
    public String getRemoteMountID() {
        return m_remoteMountID;
    }

    /**
     * Set the remote Mount ID (only set for Hub repositories).
     *
     * @param remoteMountID The remote Mount ID (only set for Hub repositories).
     */
    public void setRemoteMountID(final String remoteMountID) {
        m_remoteMountID = remoteMountID;
    }

    /**
     * Get the user name.
     *
     * @return The user name
     */
    public String getUsername() {
        return m_username;
    }

    /**
     * Set the user name.
     *
     * @param username The user name
     */
    public void setUsername(final String username) {
        m_username = username;
    }

    /**
     * Get the password.
     *
     * @return The password
     */
    public String getPassword() {
        return m_password;
    }

    /**
     * Set the password.
     *
     * @param password The password
     */
    public void setPassword(final String password) {
        m_password = password;
    }

    /**
     * Get the optional authenticator.
     *
     * @return The authenticator if present.
     */
    public Optional<Authenticator> getAuthenticator() {
        return Optional.ofNullable(m_authenticator);
    }

    /**
     * Set the authenticator. If present, it will be used for authentication instead of username/password
     *
     * @param authenticator The authenticator
     */
    public void setAuthenticator(final Authenticator authenticator) {
        m_authenticator = authenticator;
    }

    /**
     * Get the connection timeout.
     *
     * @return The connection timeout
     */
    public Duration getConnectionTimeout() {
        return m_connectionTimeout;
    }

    /**
     * Set the connection timeout. Default is 30 seconds.
     *
     * @param connectionTimeout The connection timeout
     */
    public void setConnectionTimeout(final Duration connectionTimeout) {
        m_connectionTimeout = connectionTimeout;
    }

    /**
     * Get the read timeout.
     *
     * @return The read timeout
     */
    public Duration getReadTimeout() {
        return m_readTimeout;
    }

    /**
     * Set the read timeout. Default is 30 seconds.
     *
     * @param readTimeout The read timeout
     */
    public void setReadTimeout(final Duration readTimeout) {
        m_readTimeout = readTimeout;
    }

    /**
     * Get the file system location specifier.
     *
     * @return The file system location specifier
     */
    public FSLocationSpec getFsLocationSpec() {
        return m_fsLocationSpec;
    }

    /**
     * Set the file system location specifier.
     *
     * @param fsLocationSpec The file system location specifier
     */
    public void setFsLocationSpec(final FSLocationSpec fsLocationSpec) {
        m_fsLocationSpec = fsLocationSpec;
    }

    /**
     * Returns the configured path prefix.
     *
     * @return the path prefix, may be null.
     */
    public String getPathPrefix() {
        return m_pathPrefix;
    }

    /**
     * Set the path prefix for all paths.
     *
     * @param pathPrefix path prefix / REST prefix
     */
    public void setPathPrefix(final String pathPrefix) {
        m_pathPrefix = pathPrefix;
    }

    /**
     * Returns the version of the Hub space that is read.
     *
     * @return the version, may be null for the current content.
     */
    public String getSpaceVersion() {
        return m_spaceVersion;
    }

    /**
     * Set the version of the Hub space that is read.
     *
     * @param spaceVersion the version, null for the current content
     */
    public void setSpaceVersion(final String spaceVersion) {
        m_spaceVersion = spaceVersion;
    }
}
