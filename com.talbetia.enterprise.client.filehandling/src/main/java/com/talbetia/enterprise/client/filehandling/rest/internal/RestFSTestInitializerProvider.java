/*
 * Builds a test initializer from a string-keyed test config. It reads the "workingDirPrefix",
 * "url", "user" and "pass" parameters and configures a non-Hub RestFSConnection with them. The
 * location spec is derived from the URL's host.
 */
package com.talbetia.enterprise.client.filehandling.rest.internal;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnection;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.knime.filehandling.core.connections.DefaultFSLocationSpec;
import org.knime.filehandling.core.connections.FSCategory;
import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.testing.DefaultFSTestInitializerProvider;
import org.knime.filehandling.core.testing.FSTestInitializer;

/**
 * Implementation of {@link FSTestInitializerProvider} for {@link RestFSConnection}s.
 *
 */
public class RestFSTestInitializerProvider extends DefaultFSTestInitializerProvider {

    @Override
    public FSTestInitializer setup(final Map<String, String> config) throws IOException {
        // Randomizing the working directory under the given prefix keeps separate test runs from
        // colliding in the same repository.
        final String workingDir = generateRandomizedWorkingDir(getParameter(config, "workingDirPrefix"), "/");
        final RestFSConnectionConfig fsConfig = new RestFSConnectionConfig(workingDir);

        fsConfig.setRepositoryUrl(URI.create(getParameter(config, "url")));
        // Test connections always target a non-Hub repository here.
        fsConfig.setIsHubRepository(false);
        fsConfig.setUsername(getParameter(config, "user"));
        fsConfig.setPassword(getParameter(config, "pass"));
        fsConfig.setFsLocationSpec(createFSLocationSpec(config));

        return new RestFSTestInitializer(new RestFSConnection(fsConfig));
    }

    @Override
    public FSType getFSType() {
        return RestFSConnectionConfig.FS_TYPE;
    }

    @Override
    public FSLocationSpec createFSLocationSpec(Map<String, String> config) {
        String host = URI.create(getParameter(config, "url")).getHost();
        return new DefaultFSLocationSpec(FSCategory.CONNECTED, String.format("%s:%s", RestFSConnectionConfig.FS_TYPE.getTypeId(), host));
    }

}
