/*
 * Prepares REST mountpoint file systems for tests from a parameter map of url, user, pass and
 * workingDirPrefix. setup first makes sure a mountpoint with the fixed test ID exists and is
 * logged in, creating and mounting one from the parameters if absent, then opens a connection in a
 * randomized working directory below the given prefix. The FS type and location spec it reports
 * match those of the descriptor provider, always using the same fixed mount ID.
 */
package com.talbetia.enterprise.client.filehandling.mountpoint;

import com.talbetia.enterprise.client.filehandling.rest.internal.RestFSTestInitializer;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.serverspace.ExplorerServerSpaceContentProviderFactory;

import java.io.IOException;
import java.util.Map;

import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.config.MountpointFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSType;
import org.knime.filehandling.core.defaultnodesettings.ExceptionUtil;
import org.knime.filehandling.core.testing.DefaultFSTestInitializerProvider;
import org.knime.filehandling.core.testing.FSTestInitializer;
import org.knime.workbench.explorer.ExplorerMountTable;

final class RestMountpointFSTestInitializerProvider extends DefaultFSTestInitializerProvider {

    private static final String MOUNT_ID = "TESTSERVER";

    @Override
    public FSTestInitializer setup(final Map<String, String> config) throws IOException {
        // The mountpoint must exist and be logged in before the connection is built, because
        // ConfigHelper looks it up and requires an authenticated session.
        createAndConnectMountpointIfNecessary(config);

        // A randomized directory per setup keeps separate test runs from working in the same
        // folder.
        final String workingDir = generateRandomizedWorkingDir(getParameter(config, "workingDirPrefix"), "/");
        return new RestFSTestInitializer(new RestMountpointFSConnection(new MountpointFSConnectionConfig(workingDir, MOUNT_ID)));
    }

    private void createAndConnectMountpointIfNecessary(final Map<String, String> config) throws IOException {
        // Check whether there's already a mountpoint to connect to. If so, re-use that. Otherwise create one from
        // the configuration settings.
        if (ExplorerMountTable.getMountPoint(MOUNT_ID) != null) {
            return;
        }

        // Builds the provider settings in a fixed semicolon-separated format from the server
        // address, the user and the "/rest" path.
        final String mountpointConfig = String.format("%s;%s;false;%s;true;false;/;",
            toServerAddress(getParameter(config, "url")), getParameter(config, "user"), "/rest");
        // Picks the first addable factory whose class is exactly the server-space factory,
        // ignoring subclasses; if none exists orElseThrow raises NoSuchElementException.
        final String providerId = ExplorerMountTable.getAddableContentProviders() //
            .stream() //
            .filter(factory -> factory.getClass() == ExplorerServerSpaceContentProviderFactory.class) //
            .map(factory -> ((ExplorerServerSpaceContentProviderFactory)factory).getID()) //
            .findFirst() //
            .orElseThrow();
        ExplorerServerContentProvider contentProvider =
            (ExplorerServerContentProvider)(ExplorerMountTable.mount(MOUNT_ID, providerId, mountpointConfig));
        // On a failed login the fresh mountpoint is unmounted so the next setup retries creation
        // instead of reusing an unconnected mountpoint; any exception is rethrown as IOException.
        try {
            contentProvider.login(getParameter(config, "user"), getParameter(config, "pass"));
        } catch (Exception ex) { // NOSONAR
            ExplorerMountTable.unmount(MOUNT_ID);
            throw ExceptionUtil.wrapAsIOException(ex);
        }
    }

    /**
     * Turns the full repository URL (including path within the repository) into the pure HTTP(S) URL of the server
     * itself.
     */
    private static String toServerAddress(final String repositoryUrl) {
        return repositoryUrl.substring(0, repositoryUrl.indexOf("/rest/v4/repository"));
    }

    @Override
    public FSType getFSType() {
        return RestMountpointFSDescriptorProvider.FS_TYPE;
    }

    @Override
    public FSLocationSpec createFSLocationSpec(final Map<String, String> config) {
        // The location spec ignores the given map and always uses root "/" with the fixed test
        // mount ID.
        return new MountpointFSConnectionConfig("/", MOUNT_ID).createFSLocationSpec();
    }

}
