/*
 * Returns the SVG image stored inside a workflow or snapshot item. getSVG checks in this order
 * that the item exists, that the caller can read it and that the request preconditions hold, and
 * only then checks the item type. It returns the contained workflow.svg file as the body, with
 * conditional and profile headers.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository.data;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.data.Image;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.ws.rs.core.Response;

/**
 * Implementation of Image PubAPI.
 *
 */
public class ImageImpl extends AbstractRESTService implements Image {

	@Override
	public Response getSVG(final String path) throws NoSuchElementException, PermissionException, IOException {
		try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
			final RepositoryCacheItem item = view.find(path);
			if (item == null) {
				throw new NoSuchElementException("'" + path + "' does not exist");
			}
			if (!m_userRightsManager.getUserPermission(item, true).can(Permission.Right.READ)) {
				throw new PermissionException(
						"No access for user '" + m_userRightsManager.getUsername() + "' to item '" + path + "'");
			}
			// The precondition check comes before the type check, so a conditional request on an
			// item that is not a workflow may be answered here instead of failing below.
			Response.ResponseBuilder responseBuilder = checkPrecondition(item);
			if (responseBuilder != null) {
				return responseBuilder.build();
			}
			if (!(item instanceof RepositoryCacheWorkflowItem || item instanceof RepositoryCacheSnapshotItem)) {
				throw new IllegalArgumentException("Item is not a workflow or a snapshot.");
			}
			responseBuilder = addProfileLink(addConditionalHeaders(item, Response.ok()));
			final InputStream imageStream;
			try {
				imageStream = view.getContainedFile(item, "workflow.svg");
			} catch (NoSuchElementException ex) {
				throw new NoSuchElementException("No image file found for this repository item. "
						+ "Perhaps it was saved with an older version of the Analytics Platform (<2.8)");
			}
			return responseBuilder.entity(imageStream).type("image/svg+xml").build();
		}
	}
}
