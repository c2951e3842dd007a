/*
 * Converts a mountpoint connection configuration into a REST connection configuration by deciding
 * where the repository address, remote mount ID and authenticator come from. toRestConfig is the
 * single entry point: when a server-executed workflow connects to its own remote repository, these
 * values are read from the current workflow context; otherwise they come from the mountpoint in
 * the Explorer mount table and its REST content, which must already be logged in. Both paths copy
 * the working directory, connected flag, timeouts and FS location spec from the input config.
 */
package com.talbetia.enterprise.client.filehandling.mountpoint;

import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.URI;

import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.config.MountpointFSConnectionConfig;
import org.knime.filehandling.core.util.WorkflowContextUtil;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.MountPoint;

final class ConfigHelper {

    private ConfigHelper() {
        // Class with static methods only.
    }

    /**
     * Both branches fail with an exception instead of returning a partially filled config, so
     * callers get either a complete REST config or nothing.
     */
    static RestFSConnectionConfig toRestConfig(final MountpointFSConnectionConfig mountpointConfig) {
        if (WorkflowContextUtil.isServerWorkflowConnectingToRemoteRepository(mountpointConfig.getMountID())) {
            return convertUsingWorkflowAuthenticator(mountpointConfig);
        } else {
            return convertUsingExplorerSessionToken(mountpointConfig);
        }
    }

    private static RestFSConnectionConfig convertUsingExplorerSessionToken(final MountpointFSConnectionConfig config) {
        // The null check must come before isUseRest, which dereferences the mountpoint; together
        // these checks make the two casts below hold for REST-based providers.
        MountPoint mountPoint = ExplorerMountTable.getMountPoint(config.getMountID());
        CheckUtils.checkArgument(mountPoint != null, String.format("Unknown mountpoint: %s", config.getMountID()));
        CheckUtils.checkArgument(mountPoint.getProvider().isUseRest(), "Can only connect to REST-based mountpoints.");

        ExplorerServerContentProvider contentProvider = (ExplorerServerContentProvider)mountPoint.getProvider();
        RestServerContent restServerContent = (RestServerContent)contentProvider.getRemoteFileSystem();
        // The authenticator is reused as-is for the new connection, so requests share the session
        // of the earlier login; without it the connection could not authenticate.
        CheckUtils.checkArgument(restServerContent.getAuthenticator().isAuthenticated(),
            "Mountpoint %s is not connected. You need to connect in the KNIME Explorer first.", config.getMountID());

        RestFSConnectionConfig restConfig =
            new RestFSConnectionConfig(config.getWorkingDirectory(), config.isConnectedFileSystem());
        restConfig.setRepositoryUrl(URI.create(restServerContent.getRestAddress()));
        // Only this path sets the hub flag; the workflow-context path leaves the config's default
        // value.
        restConfig.setIsHubRepository(restServerContent.isHubServerContent());
        restConfig.setConnectionTimeout(config.getConnectionTimeout());
        restConfig.setReadTimeout(config.getReadTimeout());
        restConfig.setRemoteMountID(config.getMountID());
        restConfig.setAuthenticator(restServerContent.getAuthenticator());
        restConfig.setFsLocationSpec(config.createFSLocationSpec());
        return restConfig;
    }

    /**
     * All three context values must be present: a missing remote mount ID raises
     * IllegalStateException, while a missing repository address or server authenticator raises
     * IllegalArgumentException.
     */
    private static RestFSConnectionConfig convertUsingWorkflowAuthenticator(final MountpointFSConnectionConfig config) {
        RestFSConnectionConfig restConfig =
            new RestFSConnectionConfig(config.getWorkingDirectory(), config.isConnectedFileSystem());
        final WorkflowContext workflowContext = WorkflowContextUtil.getWorkflowContext();
        final String remoteMountId =
            workflowContext.getRemoteMountId().orElseThrow(() -> new IllegalStateException("No remote mount ID"));
        final URI repositoryUri = workflowContext.getRemoteRepositoryAddress()
            .orElseThrow(() -> new IllegalArgumentException("Remote repository address required."));
        final Authenticator authenticator = workflowContext.getServerAuthenticator()
            .orElseThrow(() -> new IllegalArgumentException("Server authentication token required."));
        // Only the workflow's own remote repository is reachable here, e.g. a config mount ID "A"
        // with a context remote mount ID "B" is rejected even though the other context values are
        // present.
        CheckUtils.checkArgument(config.getMountID().equals(remoteMountId),
            String.format("Can only connect to remote workflow repository (%s), when executing on KNIME Server. "
                + "Mountpoint %s not defined here.",
            remoteMountId, config.getMountID()));
        restConfig.setRepositoryUrl(repositoryUri);
        restConfig.setRemoteMountID(remoteMountId);
        restConfig.setAuthenticator(authenticator);
        restConfig.setFsLocationSpec(config.createFSLocationSpec());
        restConfig.setConnectionTimeout(config.getConnectionTimeout());
        restConfig.setReadTimeout(config.getReadTimeout());
        return restConfig;
    }
}
