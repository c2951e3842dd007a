package com.talbetia.enterprise.server.application;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;

import java.util.Set;

import io.jsonwebtoken.JwtBuilder;

/**
 * The rights of the user of the current request.
 */
public interface UserRightsManager {

    /**
     * @return the name of the current user
     */
    String getUsername();

    /**
     * @param groupName a group (role) name
     * @return <code>true</code> if the current user belongs to the group
     */
    boolean isUserInGroup(String groupName);

    /**
     * @return <code>true</code> if the current user is a server administrator
     */
    boolean isAdmin();

    /**
     * @return a builder for a token that signs the current user in, prefilled by the authentication
     */
    JwtBuilder getAuthTokenBuilder();

    /**
     * Resolves the current user's rights on a repository item, following inherited permissions to the ancestors.
     *
     * @param item a repository item
     * @param checkParents if <code>true</code>, the user also needs read access to every ancestor of the item; without
     *            it the user has no rights on the item
     * @return the user's rights on the item
     */
    Permission getUserPermission(RepositoryCacheItem item, boolean checkParents);

    /**
     * @param permissions permissions of an object outside the repository tree (e.g. a recycle bin entry)
     * @return the current user's rights according to the permissions
     */
    Permission getUserPermission(WorkflowPermission permissions);

    /**
     * @param job a job
     * @return the current user's rights on the job: all for its owner and administrators, none for anyone else
     */
    Permission getUserPermission(ReadOnlyWorkflowInstanceView job);

    /**
     * @param item a repository item
     * @return the descendants of the item that the current user may not read (an unreadable group stands for its
     *         whole subtree)
     */
    Set<RepositoryCacheItem> findUnreableItems(RepositoryCacheItem item);
}
