package com.talbetia.enterprise.client.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Used to set permissions for a workflow. This wrapper only needs to be used if
 * permissions are set.
 *
 * This is a wrapper class for what is held in the database.
 */
public class WorkflowPermission implements Externalizable {

    private static final long serialVersionUID = 1L;

    public static final String WORLD = "<world>";

    /**
     * Contains information about the permissions of a user or group
     */
    private Permission m_ownerPerm;
    private List<Permission> m_groupPerm = new ArrayList<Permission>();
    private List<Permission> m_userPerm = new ArrayList<Permission>();
    private Permission m_worldPerm;
    private boolean m_inheritPermissions = false;

    @Deprecated
    private String m_repositoryPath;

    /**
     * Externalizable requires this public no-arg constructor. Owner and world stay null until they
     * are set or read, so getOwnerName, toString, hashCode and equals throw NullPointerException
     * before then.
     */
    public WorkflowPermission() {
    }

    /**
     * Creates permissions for the given owner with no rights for the owner and the world.
     */
    @JsonCreator
    public WorkflowPermission(@JsonProperty("ownerName") final String ownerName) {
        // A new instance grants no rights to the owner or the world and has empty group and user
        // lists.
        m_ownerPerm = new Permission(ownerName, Permission.NO_RIGHTS);
        m_worldPerm = new Permission(WORLD, Permission.NO_RIGHTS);
    }

    /** Copy constructor */
    public WorkflowPermission(final String ownerName, final WorkflowPermission permissions) {
        // Only the owner name is replaced and the rights are kept. The group, user and world
        // Permission objects are shared with the source, not copied.
        m_ownerPerm = new Permission(ownerName, permissions.getOwnerPermissions().getRights());
        if (permissions.m_groupPerm != null) {
            m_groupPerm = new LinkedList<Permission>();
            for (Permission gp : permissions.m_groupPerm) {
                m_groupPerm.add(gp);
            }
        }
        if (permissions.m_userPerm != null) {
            m_userPerm.addAll(permissions.m_userPerm);
        }
        m_worldPerm = permissions.getWorldPermissions();
        m_inheritPermissions = permissions.isInheritPermissions();
    }

    /**
     * @param wp
     * @param repositoryPath
     */
    @Deprecated
    public WorkflowPermission(final WorkflowPermission wp, final String repositoryPath) {
        this(wp);
        // The path is written by writeExternal but is not restored by readExternal.
        this.m_repositoryPath = repositoryPath;
    }

    /**
     * Copy constructor
     *
     * @param wp
     */
    public WorkflowPermission(final WorkflowPermission wp) {
        // The lists are new, but the owner, world and list elements are the same Permission
        // objects as in wp.
        m_ownerPerm = wp.m_ownerPerm;
        if (wp.m_groupPerm != null) {
            m_groupPerm.addAll(wp.m_groupPerm);
        }
        if (wp.m_userPerm != null) {
            m_userPerm.addAll(wp.m_userPerm);
        }
        m_worldPerm = wp.m_worldPerm;
        m_inheritPermissions = wp.m_inheritPermissions;
    }

    /** @return the ownerName */
    @JsonProperty("ownerName")
    public String getOwnerName() {
        return m_ownerPerm.getName();
    }

    /** @return the ownerRights */
    @JsonProperty("owner")
    public Permission getOwnerPermissions() {
        return m_ownerPerm;
    }

    /** @return the groupRights [group name,rights] */
    @JsonProperty("group")
    public List<Permission> getGroupPermissions() {
        // The list is a read-only view, so later setGroupPermissions calls show through it.
        return Collections.unmodifiableList(m_groupPerm);
    }

    /** @return the userRights [user name,rights] */
    @JsonProperty("user")
    public List<Permission> getUserPermissions() {
        // The list is a read-only view of the live user list.
        return Collections.unmodifiableList(m_userPerm);
    }

    /** @return the worldRights */
    @JsonProperty("world")
    public Permission getWorldPermissions() {
        return m_worldPerm;
    }

    /**
     * Sets the permission information for the workflow object's owner
     *
     * @param ownerPerm {@link Permission} consisting of owner name and rights
     */
    @JsonProperty("owner")
    public void setOwnerPermissions(final Permission ownerPerm) {
        m_ownerPerm = ownerPerm;
    }

    /**
     * Sets the permission information for the workflow object's group(s)
     *
     * @param groupPerms list of {@link Permission}s each consisting of group name and rights
     */
    @JsonProperty("group")
    public void setGroupPermissions(final Collection<Permission> groupPerms) {
        // Names are deduplicated case-insensitively and the first entry wins. With "Dev" then
        // "dev", only "Dev" is kept, and input order is preserved. A null name throws
        // NullPointerException from the comparator.
        List<Permission> perms = new ArrayList<Permission>(groupPerms);
        m_groupPerm.clear();
        Set<String> addedGroups = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Permission p : perms) {
            if (!addedGroups.contains(p.getName())) {
                m_groupPerm.add(p);
                addedGroups.add(p.getName());
            }
        }
    }

    /**
     * Sets the permission information for the workflow object's user(s)
     *
     * @param userPerms list of {@link Permission}s each consisting of user name and rights
     */
    @JsonProperty("user")
    public void setUserPermissions(final Collection<Permission> userPerms) {
        // The same case-insensitive, first-wins deduplication as for groups applies here.
        List<Permission> perms = new ArrayList<Permission>(userPerms);
        m_userPerm.clear();
        Set<String> addedUsers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Permission p : perms) {
            if (!addedUsers.contains(p.getName())) {
                m_userPerm.add(p);
                addedUsers.add(p.getName());
            }
        }
    }

    /**
     * Sets the permission information for all authenticated(!) users of the application
     *
     * @param worldPerm a second {@link Permission} with the name {@value #WORLD}
     */
    @JsonProperty("world")
    public void setWorldPermissions(final Permission worldPerm) {
        m_worldPerm = worldPerm;
    }

    /**
     * String representation of the workflow permissions e.g.<br>
     * <li>owner rights
     * <li>group rights
     * <li>user rights
     * <li>world rights
     * <li>inherit rights
     */
    @Override
    public String toString() {
        // The output looks like "owner:admin=<rights>|groups:...|users:...|others=<rights>", with
        // "|inherit" added only when inheritance is on. Names are lowercased.
        StringBuilder b = new StringBuilder("owner:");
        String ownerName = m_ownerPerm.getName();
        if (ownerName == null || ownerName.isEmpty()) {
            b.append("<nobody>");
        } else {
            b.append(ownerName.toLowerCase()); // case working on Windows and Linux/Mac
        }
        b.append("=");
        b.append(getRightsString(m_ownerPerm.getRightsString()));

        b.append("|groups:");
        boolean isFirst = true;
        for (Permission perm : m_groupPerm) {
            if (!isFirst) {
                b.append(",");
            }
            isFirst = false;

            String groupName = perm.getName();
            String rights = perm.getRightsString();
            if (groupName == null || groupName.isEmpty()) {
                b.append("<nogroup>");
                // The loop stops at the first unnamed group, so entries after it are not listed.
                break; // no group name set
            }
            b.append(groupName.toLowerCase()); // case working on Windows and Linux/Mac
            b.append("=");
            b.append(getRightsString(rights));
        }

        b.append("|users:");
        isFirst = true;
        for (Permission perm : m_userPerm) {
            if (!isFirst) {
                b.append(",");
            }
            isFirst = false;

            String groupName = perm.getName();
            String rights = perm.getRightsString();
            if (groupName == null || groupName.isEmpty()) {
                b.append("<nouser>");
                // The loop stops at the first unnamed user, so later users are not listed.
                break; // no user name set
            }
            b.append(groupName.toLowerCase()); // case working on Windows and Linux/Mac
            b.append("=");
            b.append(getRightsString(rights));
        }

        b.append("|others=");
        b.append(getRightsString(m_worldPerm.getRightsString()));

        if (m_inheritPermissions) {
            b.append("|inherit");
        }

        return b.toString();
    }

    /**
     * The result has one position per Permission.Right, in enum order. Each position holds the
     * right's character if it appears anywhere in the input, or "_" if not. A null input gives all
     * "_".
     */
    private static String getRightsString(final String rights) {
        String in = rights == null ? "" : rights;
        StringBuilder result = new StringBuilder();
        for (Permission.Right r : Permission.Right.values()) {
            if (in.contains(Character.toString(r.getChar()))) {
                result.append(r.getChar());
            } else {
                result.append("_");
            }
        }
        return result.toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + new HashSet<Permission>(m_groupPerm).hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (m_inheritPermissions ? 1231 : 1237);
        result = prime * result + m_ownerPerm.hashCode();
        result = prime * result + m_worldPerm.hashCode();
        result = prime * result + new HashSet<Permission>(m_userPerm).hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WorkflowPermission other = (WorkflowPermission)obj;
        if (m_inheritPermissions != other.m_inheritPermissions) {
            return false;
        }
        if (!m_ownerPerm.equals(other.m_ownerPerm)) {
            return false;
        }
        if (!m_worldPerm.equals(other.m_worldPerm)) {
            return false;
        }
        // Groups and users are compared as sets, so order and duplicates in the lists do not
        // affect equality.
        Set<Permission> group = new HashSet<Permission>(m_groupPerm);
        Set<Permission> otherGroup = new HashSet<Permission>(other.m_groupPerm);
        Set<Permission> user = new HashSet<Permission>(m_userPerm);
        Set<Permission> otherUser = new HashSet<Permission>(other.m_userPerm);
        if (!group.equals(otherGroup)) {
            return false;
        } else if (!user.equals(otherUser)) {
            return false;
        }
        return true;
    }

    /**
     * @param inherit whether to inherit permissions from context
     */
    public void setInheritPermissions(final boolean inherit) {
        m_inheritPermissions = inherit;
    }

    /**
     * @return whether permissions should be inherited from the context
     */
    public boolean isInheritPermissions() {
        return m_inheritPermissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The version and the field order must match readExternal exactly. Raising this number
        // requires a matching version branch there.
        out.writeInt(20190206);
        // A null placeholder keeps the stream layout that readExternal expects, which reads and
        // drops this slot.
        ServerUtils.writeStringCheckNull(out, null); // deprecated repositoryID
        ServerUtils.writeStringCheckNull(out, m_repositoryPath);
        out.writeObject(m_ownerPerm);
        out.writeObject(m_groupPerm);
        out.writeObject(m_worldPerm);
        out.writeBoolean(m_inheritPermissions);
        out.writeObject(m_userPerm);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Versions below 20120327 are rejected. Older formats that pass this check leave the
        // inherit flag false and the user list empty, as set by the field initializers.
        int version = in.readInt();
        if (version < 20120327) {
            throw new IOException("Unknown version: " + version);
        }
        ServerUtils.readStringCheckNull(in); // deprecated repositoryID
        ServerUtils.readStringCheckNull(in);
        m_ownerPerm = (Permission)in.readObject();
        m_groupPerm = (List)in.readObject();
        m_worldPerm = (Permission)in.readObject();
        // inherit flag and user permissions only exist in newer serialized versions
        if (version >= 20131001) {
            m_inheritPermissions = in.readBoolean();
        }
        // Streams older than 20190206 carry no user permissions, so m_userPerm keeps the empty
        // list from its initializer.
        if (version >= 20190206) {
            m_userPerm = (List)in.readObject();
        }
    }

    /**
     * @param newOwner Name of the new owner of the workflow object
     */
    public void changeOwner(final String newOwner) {
        // Only the name changes and the owner's existing rights are carried over.
        m_ownerPerm = new Permission(newOwner, m_ownerPerm.getRights());
    }
}
