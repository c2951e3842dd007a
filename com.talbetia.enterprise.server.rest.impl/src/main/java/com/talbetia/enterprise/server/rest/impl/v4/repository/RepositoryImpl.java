/*
 * Serves REST requests on repository items: fetching an item as a translated tree, deleting it,
 * creating workflow groups and advertising the supported features. The read and create handlers
 * open a repository view in try-with-resources and resolve the path. They then turn the item into
 * a RepositoryItem through RepositoryTreeTranslator, adding the server namespace and a profile
 * link to the response. Deletion is handed to DeleteImpl.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.util.NoSuchElementException;

import javax.activation.UnsupportedDataTypeException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class RepositoryImpl extends AbstractRESTService implements Repository {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getRepositoryItemAsMason(final String path, final boolean deep, final int level,
        final String filter) throws PermissionException {
        try (final ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            final RepositoryCacheItem item = view.find(path);
            checkRepositoryItem(item, path);
            // When checkPrecondition returns a builder, that response is sent as it stands and the
            // item is never translated.
            Response.ResponseBuilder responseBuilder = checkPrecondition(item);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }
            // The response is assembled inside the try block, so the view stays open while the
            // item is translated.
            responseBuilder = addConditionalHeaders(item, addProfileLink(Response.ok()));

            final RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);
            final RepositoryItem.RepositoryItemBuilder<?, ?> builder = translator.translateItem(item, deep, level, filter);
            RepositoryItem translatedItem = builder.addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();

            return responseBuilder.entity(translatedItem).build();
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see DeleteImpl#deleteRepositoryItem(String, boolean)
     */
    @Override
    public Response delete(final String path, final boolean deletePermanently)
            throws NoSuchElementException, PermissionException, IOException {
        // A new DeleteImpl is created for each call and given this service instance.
        return new DeleteImpl(this).deleteRepositoryItem(path, deletePermanently);
    }

    @Override
    public Response createGroup(final String path) throws IOException, IllegalRequestException, PermissionException {
        // getContentLength returns -1 when the length is unknown, as with chunked bodies, so a
        // one-byte read is also tried. Any body at all makes the request fail.
        if (m_servletRequest.getContentLength() > 0 || m_servletRequest.getInputStream().read() != -1) {
            throw new UnsupportedDataTypeException("No data must be sent when creating workflow groups");
        }
        try (final ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {
            // Write permission is checked on the deepest item that already exists along the path:
            // the group itself if it is present, otherwise the closest existing item above it.
            final RepositoryCacheItem parentOrSelf = view.findDeepestExistingItem(path);
            final Permission currentUserPerms = m_userRightsManager.getUserPermission(parentOrSelf, true);
            if (currentUserPerms.can(Permission.Right.WRITE)) {
                // The ETag is the last tree update written in hex, so 255 becomes "ff".
                // evaluatePreconditions returns null when the client's conditions match; otherwise
                // it returns a builder with the failure status, which is sent with a message.
                final EntityTag eTag = new EntityTag(Long.toHexString(view.getLastTreeUpdate()));
                Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
                if (responseBuilder != null) {
                    return responseBuilder.entity("Workflow repository has been modified by someone else").build();
                }
                RepositoryCacheItem group = view.find(path);
                // An existing group makes the call idempotent with 200 OK, while an item of any
                // other type at the path is an illegal request.
                if (group != null) {
                    if (group instanceof RepositoryCacheWorkflowGroupItem) {
                        responseBuilder = Response.ok();
                    } else {
                        throw new IllegalRequestException("A " + group.getType().toString().toLowerCase()
                                + " item already exists at '" + path + "'");
                    }
                } else {
                    // A leading slash is added when it is missing, so "a/b" is created as "/a/b";
                    // the current user's name is passed along.
                    group = view.createWorkflowGroups(path.startsWith("/") ? path : "/" + path,
                            m_userRightsManager.getUsername());
                    // The Location of the 201 response points to the new group, built from the
                    // Repository resource path and the group's full path.
                    final URI self = m_uriInfo.getBaseUriBuilder().path(Repository.class)
                            .build(group.getFullPath()).normalize();
                    responseBuilder = Response.created(self);
                }
                addProfileLink(responseBuilder);
                addConditionalHeaders(group, responseBuilder);
                final RepositoryTreeTranslator translator = new RepositoryTreeTranslator(m_userRightsManager, m_uriInfo);
                final RepositoryItem.RepositoryItemBuilder<?, ?> groupBuilder = translator.translateItem(group, false);
                final RepositoryItem translatedItem = groupBuilder
                        .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE).build();
                return responseBuilder.entity(translatedItem).build();
            } else {
                throw new PermissionException(
                        "No write permission on item '" + parentOrSelf.getFullPath() + "'");
            }
        } catch (final InvalidNameException ex) {
            // Names rejected by the repository are reported to the client as an illegal request,
            // with the original exception kept as the cause.
            throw new IllegalRequestException(ex.getMessage(), ex);
        }
    }

    @Override
    public Response getFeatures() {
        // Each header call adds a value rather than replacing one, so the response carries six
        // Allow headers, one per supported method, plus a feature header naming Properties.
        return Response.ok()
                .header("KNIME-Server-Features", "Properties")
                .header("Allow", "DELETE")
                .header("Allow", "POST")
                .header("Allow", "GET")
                .header("Allow", "OPTIONS")
                .header("Allow", "PUT")
                .header("Allow", "HEAD")
                .build();
    }

}
