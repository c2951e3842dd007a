/*
 * REST file system for Hub spaces; ConfigHelper derives its REST configuration from the space
 * config, and it uses a new RestFileSystemProvider instance.
 */
package com.talbetia.enterprise.client.filehandling.space;

import com.talbetia.enterprise.client.filehandling.rest.RestFileSystem;
import com.talbetia.enterprise.client.filehandling.rest.RestFileSystemProvider;

import java.io.IOException;

import org.knime.filehandling.core.connections.config.SpaceFSConnectionConfig;

/**
 * Filesystem for {@link FSType#SPACE}.
 *
 */
class HubSpaceFileSystem extends RestFileSystem {


    public HubSpaceFileSystem(final SpaceFSConnectionConfig config, final long cacheTTLMillis) throws IOException {
        // The conversion runs before the parent constructor, so an unknown, forbidden or non-space
        // ID makes construction fail with an IOException.
        super(ConfigHelper.toRestConfig(config), cacheTTLMillis, new RestFileSystemProvider());
    }

}
