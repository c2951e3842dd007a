/*
 * Describes an item that has been moved to the trash: the deleted repository item, when it was
 * deleted, where it used to live, its trash id and who deleted it. Instances are made either
 * through TrashItemBuilder, which also fills the base RepositoryItem state, or by Jackson through
 * the private creator when a body is read. The builder path sets the base path to the id's string
 * form and the type to Trash, while the Jackson path takes path and type straight from the JSON.
 */
package com.talbetia.enterprise.server.rest.api.v4.trash.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class TrashItem extends RepositoryItem {

    private final RepositoryItem m_deletedItem;

    private final Date m_deletionDate;

    private final String m_origPath;

    private final UUID m_id;

    private final String m_deletingUser;

    /**
     * Copies the trash fields only after super(builder) has taken the base state from the same
     * builder.
     */
    TrashItem(final TrashItemBuilder builder) {
        super(builder);
        m_deletedItem = builder.m_deletedItem;
        m_deletionDate = builder.m_deletedDate;
        m_origPath = builder.m_origPath;
        m_id = builder.m_id;
        m_deletingUser = builder.m_deletingUser;

        // Must stay last, because it clears the builder's base state that super(builder) has
        // already read.
        builder.reset();
    }

    /**
     * The NamespaceRegistry is injected rather than read from the body; both JSON readers here
     * supply a new one for each request. The date arrives as "deletionDate", although the builder
     * field is named m_deletedDate.
     */
    @JsonCreator
    private TrashItem(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("path") final String path, @JsonProperty("type") final Type type,
            @JsonProperty("owner") final String owner, @JsonProperty("deletingUser") final String deletingUser,
            @JsonProperty("deletedItem") final RepositoryItem deletedItem,
            @JsonProperty("deletionDate") final Date deletionDate, @JsonProperty("origPath") final String origPath,
            @JsonProperty("id") final UUID id) {
        // The last three base-class arguments are always null on this path, so the JSON gives no
        // values for them.
        super(namespaces, controls, path, type, owner, null, null, null);
        m_deletedItem = deletedItem;
        m_deletionDate = deletionDate;
        m_origPath = origPath;
        m_id = id;
        m_deletingUser = deletingUser;
    }

    /**
     * @return the deleting user
     */
    public String getDeletingUser() {
        return m_deletingUser;
    }

    /**
     * @return A Repository Item
     */
    public RepositoryItem getDeletedItem() {
        return m_deletedItem;
    }

    /**
     * @return the transaction date when it was moved to trash
     */
    public Date getDeletionDate() {
        return m_deletionDate;
    }

    /**
     * @return the original location inside the repository from that it was moved to the trash
     */
    public String getOrigPath() {
        return m_origPath;
    }

    /**
     * @return the id of the deleted item
     */
    @JsonProperty("id")
    public UUID getId() {
        return m_id;
    }

    /**
     * @param deletedItem
     * @param deletedDate
     * @param origPath
     * @param id
     * @param owner
     * @param deletingUser
     * @return a new builder instance for a given {@link TrashItem}
     */
    public static TrashItemBuilder builder(final RepositoryItem deletedItem, final Date deletedDate,
            final String origPath, final UUID id, final String owner, final String deletingUser) {
        // The id must not be null, since the builder constructor calls id.toString() and would
        // throw a NullPointerException.
        return new TrashItemBuilder(deletedItem, deletedDate, origPath, id, owner, deletingUser);
    }

    /**
     * Builder for {@link TrashItem}.
     */
    public static class TrashItemBuilder extends RepositoryItemBuilder<TrashItemBuilder, TrashItem> {

        RepositoryItem m_deletedItem;

        Date m_deletedDate;

        String m_origPath;

        String m_deletingUser;

        UUID m_id;

        TrashItemBuilder(final RepositoryItem deletedItem, final Date deletedDate, final String origPath,
                final UUID id, final String owner, final String deletingUser) {
            // The base item's path is the trash id as a string, so the path and getId() name the
            // same entry.
            super(id.toString(), Type.Trash);
            owner(owner);
            m_deletedItem = deletedItem;
            m_deletedDate = deletedDate;
            m_origPath = origPath;
            m_id = id;
            m_deletingUser = deletingUser;
        }

        /**
         * Only delegates to the base reset, so the trash fields set in the constructor stay on the
         * builder.
         */
        @Override
        public void reset() {
            super.reset();
        }

        @Override
        public TrashItem build() {
            // The new item resets this builder's base state, so a second build() would not see the
            // base values set before.
            return new TrashItem(this);
        }
    }
}
