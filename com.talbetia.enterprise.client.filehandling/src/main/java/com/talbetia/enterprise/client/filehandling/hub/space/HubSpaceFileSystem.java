package com.talbetia.enterprise.client.filehandling.hub.space;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;
import com.talbetia.enterprise.client.filehandling.rest.RestFileSystemProvider;

import java.io.IOException;

import org.knime.filehandling.core.connections.config.HubSpaceFSConnectionConfig;
import org.knime.filehandling.core.connections.config.RelativeToFSConnectionConfig;

/**
 * {@link FileSystem} implementation based on repo-hub.
 */
public class HubSpaceFileSystem extends RestFileSystem {

    /**
     * Constructor for when the config was configured by the user (Hub Space
     * Connector node)
     */
    public HubSpaceFileSystem(final HubSpaceFSConnectionConfig cfg, final long cacheTTLMillis) throws IOException {
        // The config conversion runs before the superclass is built and calls the Hub.
        // Construction therefore does network I/O and fails if the space cannot be resolved.
        super(ConfigHelper.toRestConfig(cfg), cacheTTLMillis, new RestFileSystemProvider());
    }

    /**
     * Constructor for when the config is only partially configured (all but
     * 'Space' and 'Version') and the workflow context is consulted to get
     * those pieces of information not contained in the config (Relative To
     * Current Space node)
     */
    public HubSpaceFileSystem(final RelativeToFSConnectionConfig cfg, final long cacheTTLMillis) throws IOException {
        // Throws if the config is not relative-to-space or the current workflow is not stored on
        // Hub.
        super(ConfigHelper.toRestConfig(cfg), cacheTTLMillis, new RestFileSystemProvider());
    }
}
