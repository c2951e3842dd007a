package com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Permission set for a repository item.
 *
 *
 */
public class RepositoryItemPermissions extends MasonObject {

    private Permission m_ownerPerm;
    private Permission m_worldPerm;
    /**
     * Lists are taken over from the builder or filled by the deserialization setters; getters only
     * hand out read-only views.
     */
    private final List<Permission> m_groupPerms;
    private final List<Permission> m_userPerms;

    /**
     * Builder for {@link RepositoryItemPermissions} objects.
     */
    public static class RepositoryItemPermissionsBuilder
        extends MasonObject.MasonObjectBuilder<RepositoryItemPermissionsBuilder, RepositoryItemPermissions> {
        Permission m_ownerPerm;
        /**
         * Without an explicit world permission, everybody else gets no rights.
         */
        Permission m_worldPerm = Permission.DEFAULT_WORLD_PERMISSION;
        List<Permission> m_groupPerms = new ArrayList<>();
        List<Permission> m_userPerms = new ArrayList<>();
        boolean m_inheritPermissions = false;

        /**
         * The owner is not checked for null here, but toString, hashCode and equals dereference
         * it, so a built object needs a non-null owner.
         */
        RepositoryItemPermissionsBuilder(final Permission ownerPerm) {
            m_ownerPerm = ownerPerm;
        }

        RepositoryItemPermissionsBuilder(final RepositoryItemPermissions templatePermissions) {
            // The lists are copied into the builder's own lists, so adding entries never changes
            // the template. The Permission entries themselves are shared.
            m_ownerPerm = templatePermissions.m_ownerPerm;
            m_groupPerms.addAll(templatePermissions.m_groupPerms);
            m_userPerms.addAll(templatePermissions.m_userPerms);
            this.m_worldPerm = templatePermissions.m_worldPerm;
            m_inheritPermissions = templatePermissions.m_inheritPermissions;
        }

        /**
         * Set the permission for the owner.
         * @param ownerPerm The permission
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder ownerPermission(final Permission ownerPerm) {
            this.m_ownerPerm = ownerPerm;
            return this;
        }

        /**
         * Set the permissions for any users.
         * @param worldPerm The permission
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder worldPermission(final Permission worldPerm) {
            this.m_worldPerm = worldPerm;
            return this;
        }

        /**
         * Add a group permission.
         * @param groupPerm The permission
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder groupPermission(final Permission groupPerm) {
            m_groupPerms.add(groupPerm);
            return this;
        }

        /**
         * Adds a collection of group permissions.
         * @param groupPerms The permissions
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder groupPermissions(final Collection<Permission> groupPerms) {
            m_groupPerms.addAll(groupPerms);
            return this;
        }

        /**
         * Adds a user permission.
         * @param userPerm The permission
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder userPermission(final Permission userPerm) {
            m_userPerms.add(userPerm);
            return this;
        }

        /**
         * Add a collection of user permissions.
         * @param userPerms The permissions
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder userPermissions(final Collection<Permission> userPerms) {
            m_userPerms.addAll(userPerms);
            return this;
        }

        /**
         * Should permissions be inherited.
         * @param inherit True if permissions should be inherited.
         * @return <this>
         */
        public RepositoryItemPermissionsBuilder inheritPermissions(final boolean inherit) {
            m_inheritPermissions = inherit;
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // New lists are needed instead of clear(), because the object just built now holds the
            // previous list instances; clearing them would empty that object. The owner is not
            // reset, so the next build reuses it unless it is replaced.
            m_groupPerms = new ArrayList<>();
            m_userPerms = new ArrayList<>();
            m_worldPerm = Permission.DEFAULT_WORLD_PERMISSION;
            m_inheritPermissions = false;
        }

        @Override
        public @NonNull RepositoryItemPermissions build() {
            return new RepositoryItemPermissions(this);
        }
    }

    private boolean m_inheritPermissions = false;

    /**
     * Creates new <this> using the {@link RepositoryItemPermissionsBuilder}
     *
     * @param builder the builder to build a {@link RepositoryItemPermissions}
     */
    RepositoryItemPermissions(final RepositoryItemPermissionsBuilder builder) {
        super(builder);
        this.m_ownerPerm = builder.m_ownerPerm;
        this.m_worldPerm = builder.m_worldPerm;
        // Ownership of the builder's lists passes to this object without copying.
        this.m_userPerms = builder.m_userPerms;
        this.m_groupPerms = builder.m_groupPerms;
        this.m_inheritPermissions = builder.m_inheritPermissions;
        // Must follow the hand-over. Otherwise further builder calls would add to this object's
        // lists.
        builder.reset();
    }

    /**
     * Internal constructor. To be called by the deserializer.
     * The remaining fields are filled in by the private setters.
     * @param namespaces The namespaces used for relations.
     * @param controls The controls of the object.
     * @param ownerPerm The permissions for the owner
     */
    @JsonCreator
    private RepositoryItemPermissions(final @JacksonInject NamespaceRegistry namespaces,
                             final @JsonProperty("@controls") Map<String, Control> controls,
                             @JsonProperty("ownerPerms") final Permission ownerPerm) {
        super(namespaces, controls);
        // The owner is the only mandatory JSON property. Absent "worldPerms" keeps the default
        // world permission, and absent list properties keep empty lists.
        if (ownerPerm == null) {
            throw new IllegalArgumentException("owner permissions are required");
        }
        m_ownerPerm = ownerPerm;
        m_userPerms = new ArrayList<Permission>();
        m_groupPerms = new ArrayList<Permission>();
        m_worldPerm = Permission.DEFAULT_WORLD_PERMISSION;
    }

    /**
     * @return name of the owner, as given by {@link Permission#getEntity()} of the owner permissions.
     */
    @JsonIgnore
    public String getOwnerName() {
        return m_ownerPerm.getEntity(); // directly go to Permission object.
    }

    /**
     * @return permissions of the owner.
     */
    @JsonProperty("ownerPerms")
    public Permission getOwnerPermissions() {
        return m_ownerPerm;
    }

    /**
     * @return list of permissions for group members. All members of the respective group
     * get these permissions regardless of whether they are owner or not.
     */
    @JsonProperty("groupPerms")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Permission> getGroupPermissions() {
        // A read-only view, not a copy. Empty lists are omitted from JSON and read back as empty,
        // so a round trip preserves them.
        return Collections.unmodifiableList(this.m_groupPerms);
    }

    /**
     * Internal setter for group permissions. To be called during deserialization.
     * @param groupPerms permissions list for groups
     */
    @JsonProperty("groupPerms")
    private void setGroupPermissions(final List<Permission> groupPerms) {
        // Appends to the list created in the constructor instead of replacing it, because the
        // field is final.
        this.m_groupPerms.addAll(groupPerms);
    }

    /**
     * @return permissions for all users based on their user name (other than the owner).
     */
    @JsonProperty("userPerms")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Permission> getUserPermissions() {
        return Collections.unmodifiableList(this.m_userPerms);
    }

    /**
     * Internal setter for user permissions. To be called during deserialization.
     *
     * @param userPerms the user permissions to set
     */
    @JsonProperty("userPerms")
    private void setUserPermissions(final List<Permission> userPerms) {
        this.m_userPerms.addAll(userPerms);
    }

    /**
     * @return permissions for all users that were not explicitly given any permissions as a user or group member.
     */
    @JsonProperty("worldPerms")
    public Permission getWorldPermissions() {
        return this.m_worldPerm;
    }

    /**
     * Internal setter for world permissions. To be called during deserialization.
     * @param worldPerm the world permissions
     */
    @JsonProperty("worldPerms")
    private void setWorldPermsissions(final Permission worldPerm) {
        this.m_worldPerm = worldPerm != null ? worldPerm : Permission.DEFAULT_WORLD_PERMISSION;
    }

    @Override
    public @NonNull String toString() {
        StringBuilder b = new StringBuilder("owner:");

        // owner
        String ownerName = m_ownerPerm.getEntity();
        if (!ownerName.isEmpty()) {
            // Names are lowercased with a fixed locale so that the output does not depend on the
            // default locale. As a result, this text ignores case while equals does not.
            b.append(ownerName.toLowerCase(Locale.US));
        } else {
            b.append("<nobody>");
        }
        b.append("=");
        b.append(m_ownerPerm.getRightsString());

        // user overrides
        b.append("|users:");
        boolean isFirst = true;
        for (Permission perm : m_userPerms) {
            if (!isFirst) {
                b.append(",");
            }
            isFirst = false;
            String userName = perm.getEntity();
            String rights = perm.getRightsString();
            if (!userName.isEmpty()) {
                b.append(userName.toLowerCase(Locale.US));
                b.append("=");
                b.append(rights);
            } else {
                // probably not possible to have an empty user name
                b.append("<nouser>");
                // An empty user name ends the list, and any later user entries are not printed.
                break;
            }
        }

        // group
        b.append("|groups:");
        isFirst = true;
        for (Permission perm : m_groupPerms) {
            if (!isFirst) {
                b.append(",");
            }
            isFirst = false;
            String groupName = perm.getEntity();
            String rights = perm.getRightsString();
            if (!groupName.isEmpty()) {
                b.append(groupName.toLowerCase(Locale.US));
                b.append("=");
                b.append(rights);
            } else {
                // this case shouldn't be allowed
                b.append("<nogroup>");
                // An empty group name ends the list, and any later group entries are not printed.
                break;
            }
        }

        // others
        b.append("|others=");
        b.append(m_worldPerm.getRightsString());

        // Example output: "owner:u1=rwx|users:u2=r--|groups:g1=--x|others=---|inherit".
        if (m_inheritPermissions) {
            b.append("|inherit");
        }
        return b.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Lists are compared as sets, so duplicates also collapse: [p, p] and [p] hash and compare
        // equal. 1231 and 1237 are the values Boolean.hashCode uses.
        final int prime = 31;
        int result = 1;
        // order-independent, consistent with equals
        result = prime * result + new HashSet<>(m_groupPerms).hashCode();
        result = prime * result + new HashSet<>(m_userPerms).hashCode();
        result = prime * result + (m_inheritPermissions ? 1231 : 1237);
        result = prime * result + m_ownerPerm.hashCode();
        result = prime * result + m_worldPerm.hashCode();
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match. The namespaces and controls of the base object are not part of
        // equality.
        if (getClass() != obj.getClass()) {
            return false;
        }
        RepositoryItemPermissions other = (RepositoryItemPermissions)obj;

        if (this.m_inheritPermissions != other.m_inheritPermissions) {
            return false;
        }
        if (!m_ownerPerm.equals(other.m_ownerPerm)) {
            return false;
        }
        if (!m_worldPerm.equals(other.m_worldPerm)) {
            return false;
        }

        // order of entries inside those lists is irrelevant
        Set<Permission> temp = new HashSet<>(m_groupPerms);
        Set<Permission> otherTemp = new HashSet<>(other.m_groupPerms);
        if (!temp.equals(otherTemp)) {
            return false;
        }

        temp = new HashSet<>(m_userPerms);
        otherTemp = new HashSet<>(other.m_userPerms);

        return temp.equals(otherTemp);
    }

    /**
     * If true, all children will inherit its permissions from this permission set.
     * @return whether the children should inherit its permissions from this permission set.
     */
    @JsonProperty("inherit")
    public boolean isInheritPermissions() {
        return m_inheritPermissions;
    }

    /**
     * Internal setter for the inherit boolean used for the deserialization. If true,
     * all children will inherit its permissions from this permission set.
     * @param inherit whether the children should inherit its permissions from this permission set.
     */
    @JsonProperty("inherit")
    private void setInheritPermissions(final boolean inherit) {
        this.m_inheritPermissions = inherit;
    }

    /**
     * Returns a builder for this class.
     * @param ownerPermission the permission of the owner
     *
     * @return the builder.
     */
    public static RepositoryItemPermissionsBuilder builder(final Permission ownerPermission) {
        // The owner is taken as given; see the builder constructor.
        return new RepositoryItemPermissionsBuilder(ownerPermission);
    }

    /**
     * Returns a builder for this class.
     * @param template template permissions from which the values set in the builder will be initialized.
     *
     * @return the builder.
     */
    public static RepositoryItemPermissionsBuilder builder(final RepositoryItemPermissions template) {
        return new RepositoryItemPermissionsBuilder(template);
    }
}
