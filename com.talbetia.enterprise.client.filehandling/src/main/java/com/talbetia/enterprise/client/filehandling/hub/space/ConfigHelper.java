/*
 * Converts the two kinds of Hub space connection config into a RestFSConnectionConfig for the REST
 * file system. The user-configured variant copies repository address, authenticator and timeouts
 * from its config. It then queries the repository through a RestClientWrapper to turn the space ID
 * into a path prefix and, if asked, a space version. The relative-to-current-space variant instead
 * takes repository, authenticator, mount ID, space path and version from the current workflow's
 * Hub location info, so it needs a workflow stored on Hub. Both mark the result as a Hub
 * repository.
 */
package com.talbetia.enterprise.client.filehandling.hub.space;

import com.talbetia.enterprise.client.filehandling.rest.RestAuthenticatorFactory;
import com.talbetia.enterprise.client.filehandling.rest.RestClientWrapper;
import com.talbetia.enterprise.client.filehandling.rest.RestFSConnectionConfig;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.io.IOException;

import javax.json.JsonValue;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.knime.core.node.util.CheckUtils;
import org.knime.core.node.workflow.contextv2.HubSpaceLocationInfo;
import org.knime.filehandling.core.connections.RelativeTo;
import org.knime.filehandling.core.connections.config.HubSpaceFSConnectionConfig;
import org.knime.filehandling.core.connections.config.RelativeToFSConnectionConfig;
import org.knime.filehandling.core.util.WorkflowContextUtil;

final class ConfigHelper {
	private ConfigHelper() {
	}

	/**
	 * Makes network calls while building the config, so any failure to reach, find or read the
	 * space surfaces here as an IOException.
	 */
	public static RestFSConnectionConfig toRestConfig(final HubSpaceFSConnectionConfig hubSpaceCfg) throws IOException {
		final var restCfg = new RestFSConnectionConfig(hubSpaceCfg.getWorkingDirectory(),
				hubSpaceCfg.isConnectedFileSystem());

		restCfg.setRepositoryUrl(hubSpaceCfg.getRepositoryAddress());
		restCfg.setAuthenticator(hubSpaceCfg.getAuthenticator());

		restCfg.setConnectionTimeout(hubSpaceCfg.getConnectionTimeout());
		restCfg.setReadTimeout(hubSpaceCfg.getReadTimeout());

		restCfg.setIsHubRepository(true);

		restCfg.setFsLocationSpec(hubSpaceCfg.createFSLocationSpec());

		restCfg.setIsHubRepository(true);

		// Must run after the repository URL, authenticator and timeouts are set, because the
		// lookup client is built from those fields of restCfg.
		resolveSpacePathAndVersion(restCfg, //
				hubSpaceCfg.getSpaceId(), //
				hubSpaceCfg.useSpaceVersion(), //
				hubSpaceCfg.getSpaceVersion().orElse(null));

		return restCfg;
	}

	public static RestFSConnectionConfig toRestConfig(final RelativeToFSConnectionConfig relToSpaceCfg) {
		CheckUtils.checkArgument(relToSpaceCfg.getType() == RelativeTo.SPACE,
				"This method is only for Relative-To Current Space");
		CheckUtils.checkState(WorkflowContextUtil.isCurrentWorkflowOnHub(),
				"Current workflow must be stored on Hub");

		// The cast relies on the Hub check above, which guarantees a Hub workflow context before
		// its location info is read.
		final var locInfo = (HubSpaceLocationInfo) WorkflowContextUtil.getWorkflowContextV2()
				.getLocationInfo();

		final var restCfg = new RestFSConnectionConfig(relToSpaceCfg.getWorkingDirectory(),
				relToSpaceCfg.isConnectedFileSystem());

		restCfg.setRepositoryUrl(locInfo.getRepositoryAddress());
		restCfg.setAuthenticator(locInfo.getAuthenticator());

		restCfg.setConnectionTimeout(relToSpaceCfg.getConnectionTimeout());
		restCfg.setReadTimeout(relToSpaceCfg.getReadTimeout());

		restCfg.setRemoteMountID(locInfo.getDefaultMountId());

		restCfg.setFsLocationSpec(relToSpaceCfg.getFSLocationSpec());

		// Space path and version come straight from the workflow's location, so unlike the other
		// overload no repository request is made.
		restCfg.setPathPrefix(locInfo.getSpacePath());
		restCfg.setSpaceVersion(locInfo.getSpaceVersion().orElse(null));

		restCfg.setIsHubRepository(true);

		return restCfg;
	}

	private static void resolveSpacePathAndVersion(final RestFSConnectionConfig cfg, final String spaceId,
			final boolean useSpaceVersion, final String spaceVersion) throws IOException {
		// Extract space path
		final var client = new RestClientWrapper(RestAuthenticatorFactory.create(//
				cfg.getRepositoryUrl(), //
				cfg.getAuthenticator().get()), //
				true, //
				cfg.getConnectionTimeout(), //
				cfg.getReadTimeout(), //
				"", //
				null //
		);

		try {
			final var repoItem = client.getRepositoryItem(spaceId);

			// Only items of type Space are accepted; a folder or workflow ID is rejected even
			// though it exists.
			if (repoItem.getType() != RepositoryItem.Type.Space) {
				throw new IOException(String.format("Repository item with ID '%s' is not a space.", spaceId));
			}
			cfg.setPathPrefix(repoItem.getPath());

			// Extract space version
			if (useSpaceVersion) {
				// An explicitly chosen version wins; otherwise the newest version the space has is
				// used.
				if (spaceVersion != null) {
					cfg.setSpaceVersion(spaceVersion);
				} else {
					// Each entry's numeric "version" field is sorted newest first, so versions 3,
					// 7 and 5 give "7".
					final var latestVersion = client.getVersionsForSpace(spaceId).stream() //
							.map(JsonValue::asJsonObject) //
							.map(o -> o.getJsonNumber("version").longValue()) //
							.sorted((l, r) -> r.compareTo(l)) // Sort by descending version (= newest first)
							.map(v -> v.toString()) //
							.findFirst();

					// A space with no versions yields an empty result, which becomes an
					// IOException.
					cfg.setSpaceVersion(latestVersion
							.orElseThrow(() -> new IOException("The selected Hub Space does not have any versions")));
				}
			}
		} catch (final NotFoundException e) {
			// NotFound and Forbidden responses get specific messages; every other exception raised
			// in the try block is wrapped with a generic message.
			throw new IOException(String.format("Space with ID '%s' does not exist", spaceId), e);
		} catch (final ForbiddenException e) {
			throw new IOException(String.format("Access to space with ID '%s' is forbidden", spaceId), e);
		} catch (final Exception e) {
			throw new IOException(String.format("Failed connect to space with ID '%s'", spaceId), e);
		}
	}
}
