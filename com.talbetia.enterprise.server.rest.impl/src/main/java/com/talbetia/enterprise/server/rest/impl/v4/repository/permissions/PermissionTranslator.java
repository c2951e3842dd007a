package com.talbetia.enterprise.server.rest.impl.v4.repository.permissions;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Translates {@link com.talbetia.enterprise.client.api.Permission},
 * {@link WorkflowPermission} and {@link Permission},
 * {@link RepositoryItemPermissions} into each other.
 * 
 */
class PermissionTranslator {
    /**
     * Single shared instance; the class holds no fields, so sharing it across requests keeps no
     * state between calls.
     */
    private static final PermissionTranslator INSTANCE = new PermissionTranslator();

    public static PermissionTranslator getInstance() {
        return INSTANCE;
    }

    private PermissionTranslator() {
    }

    /**
     * Converts a repository {@link com.talbetia.enterprise.client.api.Permission}
     * to a REST ent {@link Permission}.
     * 
     * @param origPerm
     *            repository API to convert
     * @return New instance of REST ent {@link Permission}
     */
    public Permission translatePermission(com.talbetia.enterprise.client.api.Permission origPerm) {
        // Rights are matched by ordinal, so both Right enums must declare the same constants in
        // the same order. A source ordinal past the end of the target enum throws
        // ArrayIndexOutOfBoundsException.
        final Permission.Right[] rights = Arrays.stream(origPerm.getRights())
            .map(r -> com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission.Right.values()[r.ordinal()])
            .toArray(Permission.Right[]::new);
        return new Permission(origPerm.getName(), rights);
    }

    /**
     * Converts a repository {@link WorkflowPermission} to a REST ent
     * {@link RepositoryItemPermissions}.
     * 
     * @param origPerm
     *            repository API to convert
     * @return New instance of REST ent {@link RepositoryItemPermissions}
     */
    public RepositoryItemPermissions.RepositoryItemPermissionsBuilder translateWorkflowPermission(WorkflowPermission origPerm) {
        // Owner and world are single entries, while group and user are lists whose elements are
        // translated one by one. An empty list gives an empty collection.
        final Permission ownerPerm = translatePermission(origPerm.getOwnerPermissions());

        final Collection<Permission> groupPerms =
                origPerm.getGroupPermissions().stream().map(gp -> translatePermission(gp)).collect(Collectors.toList());
        final Collection<Permission> userPerms =
                origPerm.getUserPermissions().stream().map(gp -> translatePermission(gp)).collect(Collectors.toList());
        final Permission worldPerm = translatePermission(origPerm.getWorldPermissions());

        // Returns the builder, not the built entity, so callers can add namespace and controls
        // before calling build().
        return RepositoryItemPermissions.builder(ownerPerm).groupPermissions(groupPerms).worldPermission(worldPerm)
            .inheritPermissions(origPerm.isInheritPermissions()).userPermissions(userPerms);
    }

    /**
     * Converts a REST ent {@link Permission} to a repository
     * {@link com.talbetia.enterprise.client.api.Permission}.
     * 
     * @param origPerm
     *            REST ent to convert
     * @return New instance of repository {@link com.talbetia.enterprise.client.api.Permission}
     */
    public com.talbetia.enterprise.client.api.Permission translatePermission(Permission origPerm) {
        // Same ordinal mapping in the other direction, so the two Right enums must stay aligned in
        // both declarations.
        final com.talbetia.enterprise.client.api.Permission.Right[] rights =
                Arrays.stream(origPerm.getRights())
                    .map(
                        r -> com.talbetia.enterprise.client.api.Permission.Right.values()[r
                            .ordinal()]).toArray(com.talbetia.enterprise.client.api.Permission.Right[]::new);
        return new com.talbetia.enterprise.client.api.Permission(origPerm.getEntity(), rights);
    }

    /**
     * Converts a REST ent {@link RepositoryItemPermissions} to a repository
     * {@link WorkflowPermission}.
     * 
     * @param origPerm
     *            REST ent to convert
     * @return New instance of repository {@link WorkflowPermission}
     */
    public WorkflowPermission translateRepositoryPermission(RepositoryItemPermissions origPerm) {
        // The owner name goes only into the constructor. The owner's rights are set separately
        // below.
        WorkflowPermission wfp = new WorkflowPermission(origPerm.getOwnerName());

        wfp.setOwnerPermissions(translatePermission(origPerm.getOwnerPermissions()));

        Collection<com.talbetia.enterprise.client.api.Permission> groupPerms =
                origPerm.getGroupPermissions().stream().map(gp -> translatePermission(gp)).collect(Collectors.toList());
        wfp.setGroupPermissions(groupPerms);

        Collection<com.talbetia.enterprise.client.api.Permission> userPerms =
                origPerm.getUserPermissions().stream().map(gp -> translatePermission(gp)).collect(Collectors.toList());
        wfp.setUserPermissions(userPerms);

        wfp.setWorldPermissions(translatePermission(origPerm.getWorldPermissions()));

        // The inherit flag is copied as given. Whether it replaces or merges with parent rights is
        // left to WorkflowPermission.
        wfp.setInheritPermissions(origPerm.isInheritPermissions());

        return wfp;
    }

}
