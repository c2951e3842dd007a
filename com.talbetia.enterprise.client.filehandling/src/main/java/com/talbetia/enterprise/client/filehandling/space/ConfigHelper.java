/*
 * Converts a space file system config into the REST config that the REST file system needs.
 * toRestConfig takes one of two paths. When a server-side workflow connects to its remote
 * repository, the repository URL, mount ID and authenticator come from the current workflow
 * context. Otherwise they come from the Explorer mount point registered under the config's mount
 * ID, which must be REST-based, connected and a Hub. Both paths copy the working directory,
 * timeouts and location spec, then look up the space ID on the repository and store the space's
 * path as the path prefix. Failed checks surface as IllegalArgumentException or
 * IllegalStateException, and failed lookups as IOException.
 */
package com.talbetia.enterprise.client.filehandling.space;

import com.talbetia.enterprise.client.filehandling.rest.RestAuthenticatorFactory;
import com.talbetia.enterprise.client.filehandling.rest.RestClientWrapper;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.config.SpaceFSConnectionConfig;
import org.knime.filehandling.core.util.WorkflowContextUtil;
import org.knime.workbench.explorer.ExplorerMountTable;
import org.knime.workbench.explorer.MountPoint;

final class ConfigHelper {
    private ConfigHelper() {
        // utility class
    }

    static RestFSConnectionConfig toRestConfig(final SpaceFSConnectionConfig spaceConfig) throws IOException {
        // The workflow-context path is chosen only when the workflow runs on a server and the
        // mount ID refers to its remote repository; every other case uses the local Explorer
        // session.
        if (WorkflowContextUtil.isServerWorkflowConnectingToRemoteRepository(spaceConfig.getMountID())) {
            return convertUsingWorkflowAuthenticator(spaceConfig);
        } else {
            return convertUsingExplorerSessionToken(spaceConfig);
        }
    }

    private static RestFSConnectionConfig convertUsingExplorerSessionToken(final SpaceFSConnectionConfig config)
            throws IOException {
        final MountPoint mountPoint = ExplorerMountTable.getMountPoint(config.getMountID());
        // CheckUtils.checkArgument throws IllegalArgumentException when its condition is false,
        // which is how an unknown mount ID is reported.
        CheckUtils.checkArgument(mountPoint != null, String.format("Mountpoint '%s' is unknown", config.getMountID()));

        // This check must come before the two casts below, which assume a REST-based mount point
        // has an ExplorerServerContentProvider whose remote file system is a RestServerContent.
        CheckUtils.checkArgument(mountPoint.getProvider().isUseRest(), "Can only connect to REST-based mountpoints.");

        final ExplorerServerContentProvider contentProvider = (ExplorerServerContentProvider)mountPoint.getProvider();
        final RestServerContent restServerContent = (RestServerContent)contentProvider.getRemoteFileSystem();

        // The user must already have logged in to this mount point in the Explorer, because its
        // live authenticator is reused instead of stored credentials.
        CheckUtils.checkArgument(restServerContent.getAuthenticator().isAuthenticated(),
            "Mountpoint %s is not connected. "
                + "You need to connect in the KNIME Explorer first.", config.getMountID());

        CheckUtils.checkArgument(restServerContent.isHubServerContent(), "Mountpoint %s is not hub server. ", config.getMountID());

        // The working directory and the connected flag are taken unchanged from the space config.
        final RestFSConnectionConfig restConfig = new RestFSConnectionConfig(
            config.getWorkingDirectory(), config.isConnectedFileSystem());

        restConfig.setRepositoryUrl(URI.create(restServerContent.getRestAddress()));
        restConfig.setConnectionTimeout(config.getConnectionTimeout());
        restConfig.setReadTimeout(config.getReadTimeout());
        restConfig.setRemoteMountID(config.getMountID());
        // The config shares the Explorer session's authenticator, so the connection acts with that
        // session's identity.
        restConfig.setAuthenticator(restServerContent.getAuthenticator());
        restConfig.setFsLocationSpec(config.createFSLocationSpec());

        // translate space ID to workingdir
        final String pathPrefix = resolveSpaceIdToPath(restConfig, config.getSpaceID());
        // This must run after the URL, authenticator and timeouts are set, because
        // resolveSpaceIdToPath reads them from restConfig to build its client.
        restConfig.setPathPrefix(pathPrefix);

        return restConfig;
    }

    private static RestFSConnectionConfig convertUsingWorkflowAuthenticator(final SpaceFSConnectionConfig config)
            throws IOException {
        final RestFSConnectionConfig restConfig = new RestFSConnectionConfig(
            config.getWorkingDirectory(), config.isConnectedFileSystem());

        // fill rest config from workflow context
        final WorkflowContext workflowContext = WorkflowContextUtil.getWorkflowContext();
        // A missing remote mount ID is reported as IllegalStateException, while a missing address
        // or authenticator below is reported as IllegalArgumentException.
        final String remoteMountId = workflowContext.getRemoteMountId().orElseThrow(() -> new IllegalStateException("No remote mount ID"));
        final URI repositoryUri = workflowContext.getRemoteRepositoryAddress()
            .orElseThrow(() -> new IllegalArgumentException("Remote repository address required."));
        final Authenticator authenticator = workflowContext.getServerAuthenticator()
            .orElseThrow(() -> new IllegalArgumentException("Server authentication token required."));
        // Only the workflow's own remote repository is reachable on the server, so a config naming
        // any other mount ID is rejected here.
        CheckUtils.checkArgument(config.getMountID().equals(remoteMountId),
            String.format(
                "Can only connect to remote workflow repository (%s), when executing on KNIME Server. Mountpoint %s not defined here.",
                remoteMountId, config.getMountID()));

        restConfig.setRepositoryUrl(repositoryUri);
        restConfig.setConnectionTimeout(config.getConnectionTimeout());
        restConfig.setReadTimeout(config.getReadTimeout());
        restConfig.setRemoteMountID(remoteMountId);
        restConfig.setAuthenticator(authenticator);
        restConfig.setFsLocationSpec(config.createFSLocationSpec());

        // translate space ID to workingdir
        final String pathPrefix = resolveSpaceIdToPath(restConfig, config.getSpaceID());
        // As on the Explorer path, the space ID is resolved only after the connection settings it
        // needs are in restConfig.
        restConfig.setPathPrefix(pathPrefix);

        return restConfig;
    }

    private static String resolveSpaceIdToPath(final RestFSConnectionConfig restConfig, final String spaceId)
            throws IOException {
        // A separate client with the same URL, authenticator and timeouts is built just for this
        // lookup. Calling get() requires restConfig's authenticator to be present, which both
        // callers ensure by setting it first.
        final RestClientWrapper restClient = new RestClientWrapper(RestAuthenticatorFactory
            .create(restConfig.getRepositoryUrl(), restConfig.getAuthenticator().get()), true,
            restConfig.getConnectionTimeout(), restConfig.getReadTimeout(), "");
        final RepositoryItem repoItem;
        try {
            repoItem = restClient.getRepositoryItem(spaceId);
        } catch (NotFoundException e) {
            throw new IOException(String.format("Space with ID '%s' does not exist", spaceId), e);
        } catch (ForbiddenException e) {
            throw new IOException(String.format("Access to space with ID '%s' is forbidden", spaceId), e);
        } catch (Exception e) {
            throw new IOException(String.format("Failed connect to space with ID '%s'", spaceId), e);
        }

        // The ID may exist but denote another kind of item, such as a folder, which is rejected
        // because only a space's path may become the prefix.
        if (repoItem.getType() != RepositoryItem.Type.Space) {
            throw new IOException(String.format("Repository item with ID '%s' is not a space.", spaceId));
        }
        return repoItem.getPath();
    }
}
