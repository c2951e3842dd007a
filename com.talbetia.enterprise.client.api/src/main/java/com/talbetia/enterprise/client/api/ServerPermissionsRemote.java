package com.talbetia.enterprise.client.api;

import java.net.URI;

import javax.ejb.Remote;

/**
 * Remote session bean to interface with server permissions.
 */
@Remote
public interface ServerPermissionsRemote {

    /**
     * Changes the permissions for a workflow/-group.
     *
     * @param workflow the workflow url
     * @param permissions the new permissions
     * @throws RepositoryException if permissions cannot be changed
     */
    void changePermissions(final URI workflow, final WorkflowPermission permissions) throws RepositoryException;

    /**
     * Check if current user is allowed to change the permissions of an item.
     *
     * @param path the workflow item
     * @return whether the permissions can be changed
     * @throws RepositoryException if permissions cannot be checked (item not found)
     */
    boolean canChangePermissions(final URI path) throws RepositoryException;

    /**
     * Change the permissions of a series of workflows.
     *
     * @param workflow the workflow url
     * @param permissions the new permissions
     * @throws RepositoryException if a workflow does not exist or permissions cannot be changed
     */
    @Deprecated
    void changeWorkflowPermissionsRecursively(URI workflow, WorkflowPermission permissions) throws RepositoryException;

    /**
     * Change the permissions of a workflow group recursively.
     *
     * @param workflow the workflow group url
     * @param permission the new permissions
     * @throws RepositoryException if a workflow does not exist or permissions cannot be changed
     */
    @Deprecated
    void changeWorkflowGroupPermissionsRecursively(URI workflow, WorkflowPermission permission) throws RepositoryException;

    /**
     * Change permission recursively.
     * 
     * @param workflowOrGroup the item
     * @param permission the change to apply
     * @throws RepositoryException if permissions cannot be changed
     */
    void changePermissionsRecursively(final String workflowOrGroup, WorkflowPermission permission) throws RepositoryException;

    /**
     * Retrieves the permission settings for a workflow/-group
     *
     * @param workflow the workflow url
     * @return the permissions
     * @throws RepositoryException if a workflow does not exist or permissions cannot be retrieved
     */
    WorkflowPermission getWorkflowPermissions(final URI workflow) throws RepositoryException;

    /**
     * Check if user is administrator
     *
     * @return the status
     */
    boolean isAdmin();
}
