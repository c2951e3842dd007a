package com.talbetia.enterprise.server.rest.impl.v4.repository.permissions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.Relation;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.rest.api.KnimeRelations;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.Permissions;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Default implementation of {@link Permissions}.
 * 
 */
public class PermissionsImpl extends AbstractRESTService implements Permissions {
    /**
     * Example body advertised in the change-permissions control. It is built once and shared by
     * all responses.
     */
    private static final RepositoryItemPermissions PERMISSION_TEMPLATE = RepositoryItemPermissions
        .builder(new Permission("owner", Permission.DEFAULT_OWNER_RIGHTS))
        .groupPermission(new Permission("group 1", Permission.DEFAULT_GROUP_RIGHTS))
        .worldPermission(Permission.DEFAULT_WORLD_PERMISSION).userPermission(new Permission("user 1", Permission.NO_RIGHTS))
        .build();

    /** Constructor to be used by JAX-RS. */
    public PermissionsImpl() {
    }

    /**
     * Constructor to be used internally, answering the request of another service (e.g. for a scheduled job, which
     * is an item of the repository too).
     *
     * @param parent the parent service
     */
    public PermissionsImpl(final AbstractRESTService parent) {
        super(parent);
    }

    /**
     * {@inheritDoc}
     * 
     * @throws PermissionException
     *             If the user does not have sufficient rights to access the
     *             parent object.
     * @throws NoSuchElementException
     *             If the requested path does not exist.
     */
    @Override
    public Response getPermissionsAsMason(String path) throws PermissionException {
        try (ReadOnlyRepositoryView view = m_repositoryManager.openReadView()) {
            // The ETag is the last tree update time in hex, for example 255 becomes "ff". Any
            // change anywhere in the repository therefore invalidates every cached permissions
            // response.
            final EntityTag eTag = new EntityTag(Long.toHexString(m_repositoryManager.getLastTreeUpdate()));
            // A non-null builder means a precondition decided the answer, for example 304 on a
            // matching If-None-Match. It is returned before the item lookup and the parent read
            // check run.
            Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(eTag);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }
            RepositoryCacheItem item = view.find(path);
            if (item == null) {
                throw new NoSuchElementException("No such item: " + path);
            }
            // Check if the user has read-rights for the element's parents or
            // else he would not be able to see the elements name
            if (item.getParent() != null) {
                // Items without a parent skip this check entirely.
                com.talbetia.enterprise.client.api.Permission parentPermissions =
                        m_userRightsManager.getUserPermission(item.getParent(), true);
                if (!parentPermissions.can(com.talbetia.enterprise.client.api.Permission.Right.READ)) {
                    throw new PermissionException("No access for user '" + m_userRightsManager.getUsername()
                        + "' to item '" + path + "'");
                }
            }

            responseBuilder = addProfileLink(Response.ok().tag(eTag));
            // The resolved permissions may include inherited entries, so the inherit flag is taken
            // from the item's own stored permissions instead.
            final WorkflowPermission itemPermission = item.getResolvedPermissions();
            itemPermission.setInheritPermissions(item.getPermissions().isInheritPermissions());
            final RepositoryItemPermissions.RepositoryItemPermissionsBuilder builder =
                    PermissionTranslator.getInstance().translateWorkflowPermission(itemPermission)
                        .addNamespace(KnimeRelations.KNIME_SERVER_NAMESPACE)
                        .addControl(Control.builder(Relation.SELF, m_uriInfo.getAbsolutePath()).build())
                        .addControl(Control
                            .builder(
                                KnimeRelations.REPOSITORY_ITEM,
                                m_uriInfo.getBaseUriBuilder().path(Repository.class)
                                    .build(item.getFullPath())).build());

            // The owner match ignores case, the same as in setPermissions and changeRecursivly.
            if (m_userRightsManager.isAdmin()
                || item.getPermissions().getOwnerName().equalsIgnoreCase(m_userRightsManager.getUsername())) {
                // Show link to change permissions only for administrators and
                // the items owner
                builder.addControl(Control.builder(KnimeRelations.CHANGE_PERMISSIONS,
                    m_uriInfo.getAbsolutePath() + "{?recursive,changeOwner}").method("POST")
                    .title("Change permissions").template(PERMISSION_TEMPLATE).encoding(Control.Encoding.Json)
                    .build());
            }
            // The entity carries the ETag computed before the lookup, so it matches what
            // evaluatePreconditions compared against.
            return responseBuilder.entity(builder.build()).build();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @throws PermissionException
     *             If the user does not have permissions to change the
     *             permissions.
     * @throws NoSuchElementException
     *             If the repository item does not exist.
     */
    @Override
    public Response setPermissions(final String path, final boolean recursive, final boolean changeOwner,
        final RepositoryItemPermissions permissions) throws NoSuchElementException, PermissionException, IOException {
        // The write view stays open for the whole change, including every recursive step.
        try (final ReadWriteRepositoryView view = m_repositoryManager.openWriteView()) {
            RepositoryCacheItem item = view.find(path);
            if (item == null) {
                throw new NoSuchElementException("No such item: " + path);
            }

            final WorkflowPermission wfPerms =
                    PermissionTranslator.getInstance().translateRepositoryPermission(permissions);
            // A recursive call skips items the user may not change without failing. A
            // non-recursive call throws instead.
            if (recursive) {
                changeRecursivly(view, item, wfPerms, changeOwner);
            } else {
                // The rule is owner (case-insensitive) or admin. Write rights alone are not
                // enough.
                if (item.getPermissions().getOwnerName().equalsIgnoreCase(m_userRightsManager.getUsername())
                    || m_userRightsManager.isAdmin()) {
                    view.changePermissions(item, wfPerms, changeOwner);
                } else {
                    throw new PermissionException("Only the owner of '" + path + "' ("
                        + item.getPermissions().getOwnerName() + ") can change its permissions");
                }
            }
        }
        // This runs after the try block, so the write view is already closed when the read view is
        // opened for the response.
        return getPermissionsAsMason(path);
    }

    /**
     * Helper that traverses the whole tree below the item and changes
     * permissions recursively. Permissions are only changed on items owned by
     * the user (or on all items for administrators), and children are only
     * visited if the user has read rights (preview) for their parent folder.
     * 
     * @param view
     *            Open read-and-write repository view to use
     * @param item
     *            Repository item that should be changed (=<code>root</code>
     *            explicitly set or in a recursive call the current child)
     * @param permissions
     *            Extracted {@link WorkflowPermission} from the REST entity to
     *            apply to the item
     * @param changeOwner
     *            If the owner should be changed as well
     * @throws IOException
     *             If the update (or any of its children) could not be saved
     */
    private void changeRecursivly(final ReadWriteRepositoryView view, final RepositoryCacheItem item,
        final WorkflowPermission permissions, final boolean changeOwner) throws IOException {
        // Ownership is checked for each item. Owning the starting item grants nothing on its
        // descendants.
        if (item.getPermissions().getOwnerName().equalsIgnoreCase(m_userRightsManager.getUsername())
            || m_userRightsManager.isAdmin()) {
            // User has permission to change this item
            view.changePermissions(item, permissions, changeOwner);
        }
        // The visibility of the children depends on the user's read rights of
        // the parent ('attribute preview') - determine them now
        final com.talbetia.enterprise.client.api.Permission userPerm = m_userRightsManager.getUserPermission(item, false);
        // Without READ on this item none of its children are visited, even ones the user owns. The
        // recursion depth equals the depth of the subtree.
        if (userPerm.can(com.talbetia.enterprise.client.api.Permission.Right.READ)) {
            for (RepositoryCacheItem child : item.getChildren()) {
                changeRecursivly(view, child, permissions, changeOwner);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getFeatures() {
        // Each header() call adds another Allow value rather than replacing the previous one, so
        // six separate Allow headers are sent.
        return Response.ok().header("KNIME-Server-Features", "User-Permissions").header("Allow", "DELETE")
            .header("Allow", "POST").header("Allow", "GET").header("Allow", "OPTIONS").header("Allow", "PUT")
            .header("Allow", "HEAD").build();
    }
}
