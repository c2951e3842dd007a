/*
 * Computes the current user's rights on repository items, on loose workflow permissions and on
 * jobs, using getUsername and isUserInGroup, which subclasses supply. Each getUserPermission
 * overload first asks isAdmin, which rereads the admin user list and admin group from system
 * properties on every call. For an item, owner rights come from the item's own permissions, while
 * user, group and world rights come from the nearest ancestor that does not inherit. Rights from
 * every matching source are added into one set, so no source can take a right away.
 * findUnreableItems walks the tree depth first and stops at each unreadable item.
 */
package com.talbetia.enterprise.server.application;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheSnapshotItem;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

/**
 * Resolves the rights of the current user from the repository's {@link WorkflowPermission}s: the owner's rights, the
 * rights of the user's groups and of named users, and the rights of everybody else. An item that inherits its
 * permissions takes the group, user and others rights of its nearest ancestor that does not inherit; its owner keeps
 * the item's own owner rights. Administrators (the users named by {@link KnimeServerConstants#SYSPROPERTY_KNIME_ADMIN_USERS}
 * and the members of the group {@link KnimeServerConstants#SYSPROPERTY_KNIME_ADMIN_GROUP}) have all rights.
 */
public abstract class AbstractUserRightsManager implements UserRightsManager {

    /** Random numbers, e.g. for token salts. */
    protected final Random m_random = new Random();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdmin() {
        final String users = System.getProperty(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_USERS, "");
        final String user = getUsername();
        // Entries are trimmed and empty entries skipped, so a list such as "x, ,y" matches only x
        // and y.
        if (Arrays.stream(users.split(",")).map(String::trim).anyMatch(u -> !u.isEmpty() && u.equals(user))) {
            return true;
        }
        // A blank group property turns off group-based admin, so isUserInGroup is never asked
        // about a blank name.
        final String group = System.getProperty(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_GROUP, "").trim();
        return !group.isEmpty() && isUserInGroup(group);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getUserPermission(final RepositoryCacheItem item, final boolean checkParents) {
        if (isAdmin()) {
            return new Permission(getUsername(), Permission.ALL_RIGHTS);
        }
        if (checkParents) {
            // Each ancestor is checked with checkParents false, so one walk up the chain suffices
            // instead of a nested walk per ancestor. Snapshot items are skipped and never block
            // access.
            for (RepositoryCacheItem p = item.getParent(); p != null; p = p.getParent()) {
                if (!(p instanceof RepositoryCacheSnapshotItem) && !getUserPermission(p, false).can(Right.READ)) {
                    return new Permission(getUsername(), Permission.NO_RIGHTS);
                }
            }
        }
        RepositoryCacheItem source = item;
        // Climbs while the item inherits; the root is used even if it inherits, because it has no
        // parent to climb to.
        while (source.getPermissions().isInheritPermissions() && (source.getParent() != null)) {
            source = source.getParent();
        }
        final Set<Right> rights = EnumSet.noneOf(Right.class);
        // Owner rights are read from the item itself, not from source, so the owner of an
        // inheriting item keeps the item's own owner rights.
        addOwnerRights(item.getPermissions(), rights);
        addSharedRights(source.getPermissions(), rights);
        return new Permission(getUsername(), rights);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getUserPermission(final WorkflowPermission permissions) {
        if (isAdmin()) {
            return new Permission(getUsername(), Permission.ALL_RIGHTS);
        }
        final Set<Right> rights = EnumSet.noneOf(Right.class);
        addOwnerRights(permissions, rights);
        addSharedRights(permissions, rights);
        return new Permission(getUsername(), rights);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Permission getUserPermission(final ReadOnlyWorkflowInstanceView job) {
        // Job rights are all or nothing: ownership is a plain name match against the job's user.
        if (isAdmin() || getUsername().equals(job.getUser())) {
            return new Permission(getUsername(), Permission.ALL_RIGHTS);
        }
        return new Permission(getUsername(), Permission.NO_RIGHTS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<RepositoryCacheItem> findUnreableItems(final RepositoryCacheItem item) {
        final Set<RepositoryCacheItem> result = new LinkedHashSet<>();
        for (RepositoryCacheItem child : item.getChildren()) {
            // An unreadable child is reported alone and its subtree is not visited. Readable
            // children are searched recursively, and the LinkedHashSet keeps the depth-first
            // order.
            if (!getUserPermission(child, false).can(Right.READ)) {
                result.add(child);
            } else {
                result.addAll(findUnreableItems(child));
            }
        }
        return result;
    }

    private void addOwnerRights(final WorkflowPermission permissions, final Set<Right> rights) {
        if (getUsername().equals(permissions.getOwnerName())) {
            rights.addAll(Arrays.asList(permissions.getOwnerPermissions().getRights()));
        }
    }

    private void addSharedRights(final WorkflowPermission permissions, final Set<Right> rights) {
        // Every matching user entry and group entry adds its rights; rights that repeat collapse
        // in the EnumSet.
        for (Permission p : permissions.getUserPermissions()) {
            if (getUsername().equals(p.getName())) {
                rights.addAll(Arrays.asList(p.getRights()));
            }
        }
        for (Permission p : permissions.getGroupPermissions()) {
            if (isUserInGroup(p.getName())) {
                rights.addAll(Arrays.asList(p.getRights()));
            }
        }
        // Null world permissions give others no rights.
        if (permissions.getWorldPermissions() != null) {
            rights.addAll(Arrays.asList(permissions.getWorldPermissions().getRights()));
        }
    }
}
