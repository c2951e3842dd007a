package com.talbetia.enterprise.client.filehandling.rest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.knime.core.node.util.CheckUtils;
import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.base.BaseFileSystem;

/**
 * File system representing REST client file system object.
 */
@SuppressWarnings("restriction")
public class RestFileSystem extends BaseFileSystem<RestPath> {

    /**
     * When deleting an item, this constant specifies if it should be removed permanently The opposite moves it into
     * the trash
     */
    static final boolean DELETE_PERMANENTLY = true;

    /**
     * When deleting an item, this constant specifies if it should maintain its version history.
     */
    static final boolean KEEP_HISTORY = false;

    /**
     * Separator used for paths within the REST client file system.
     */
    public static final String PATH_SEPARATOR = "/";

    private final RestFSConnectionConfig m_config;

    private final RestClientWrapper m_restClient;

    /**
     * Constructs the file system.
     *
     * @param config The configuration
     * @param cacheTTLMillis Time to live for cache entries in ms
     * @throws IOException If opening failed
     */
    public RestFileSystem(final RestFSConnectionConfig config, final long cacheTTLMillis) throws IOException {
        // Hub configs get HubRestFileSystemProvider, all others the plain RestFileSystemProvider.
        this(config, cacheTTLMillis, config.isHubRepository()? new HubRestFileSystemProvider() : new RestFileSystemProvider());
    }

    /**
     * Constructor.
     *
     * @param config The configuration
     * @param cacheTTLMillis Time to live for cache entries in ms
     * @param fsProvider Which implementation of the filesystem provider to use.
     * @throws IOException If open failed
     */
    public RestFileSystem(final RestFSConnectionConfig config, final long cacheTTLMillis, final RestFileSystemProvider fsProvider)
            throws IOException {
        // The base is constructed before the checks below, so a config missing the URL or a
        // timeout fails only after super has run.
        super(fsProvider, cacheTTLMillis, config.getWorkingDirectory(), config.getFsLocationSpec());

        CheckUtils.checkArgumentNotNull(config.getRepositoryUrl(), "Repository URL must not be null");
        CheckUtils.checkArgumentNotNull(config.getConnectionTimeout(), "Connection timeout must not be null");
        CheckUtils.checkArgumentNotNull(config.getReadTimeout(), "Read timeout must not be null");
        m_config = config;

        // Authentication order: a present authenticator always wins; otherwise username and
        // password are used only if both are non-blank, so whitespace-only values count as
        // missing. With neither, construction fails with IllegalArgumentException.
        final Optional<Authenticator> authenticator = config.getAuthenticator();
        if (authenticator.isPresent()) {
            m_restClient = new RestClientWrapper(
                RestAuthenticatorFactory.create(config.getRepositoryUrl(), authenticator.get()),
                config.isHubRepository(),
                config.getConnectionTimeout(),
                config.getReadTimeout(),
                config.getPathPrefix(),
                config.getSpaceVersion());
        } else if (StringUtils.isNotBlank(config.getUsername()) && StringUtils.isNotBlank(config.getPassword())) {
            // In this branch the connection timeout is also passed to the authenticator, besides
            // the REST client.
            m_restClient = new RestClientWrapper(
                RestAuthenticatorFactory.create(config.getRepositoryUrl(), config.getUsername(), config.getPassword(),
                    config.getConnectionTimeout()),
                config.isHubRepository(),
                config.getConnectionTimeout(),
                config.getReadTimeout(),
                config.getPathPrefix(),
                config.getSpaceVersion());
        } else {
            throw new IllegalArgumentException("Either username/password or authenticator must be provided");
        }
    }

    /** Factory method to create a {@link FSLocationSpec} for a {@link RestFileSystem}. */
    public static FSLocationSpec createFSLocationSpec(final String fsSpecifier) {
        return new DefaultFSLocationSpec(FSCategory.CONNECTED, fsSpecifier);
    }

    /**
     * Get the REST client wrapper.
     *
     * @return The wrapper
     */
    public RestClientWrapper getRestClient() {
        return m_restClient;
    }

    /**
     * Are we connected to a Hub rep or an Server repository?
     *
     * @return true if Hub, otherwise false
     */
    public boolean isHubRepository() {
        return m_config.isHubRepository();
    }

    /**
     * Get the associated remote Mount ID of the configuration.
     *
     * @return The remote Mount ID, if present
     */
    public Optional<String> getRemoteMountID() {
        // A null mount ID, as for non-Hub configs, becomes an empty Optional.
        return Optional.ofNullable(m_config.getRemoteMountID());
    }

    @Override
    public String getSeparator() {
        return PATH_SEPARATOR;
    }

    @Override
    public Iterable<Path> getRootDirectories() {
        // The file system has exactly one root, the separator "/".
        return Collections.singletonList(getPath(PATH_SEPARATOR));
    }

    @Override
    public RestPath getPath(final String first, final String... more) {
        return new RestPath(this, first, more);
    }

    @Override
    protected void prepareClose() {
        // Closing the file system disposes of the REST client it created in the constructor.
        m_restClient.dispose();
    }

}
