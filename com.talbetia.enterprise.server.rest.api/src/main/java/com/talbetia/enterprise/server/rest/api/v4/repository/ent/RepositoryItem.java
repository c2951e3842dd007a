package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * This class represents a repository item, i.e. a container, a workflow, a data file, a space or an item in the trash.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_class")
@NonNullByDefault
public class RepositoryItem extends MasonObject {

    /**
     * The type of a repository item.
     */
    public static enum Type {
        /** Workflow group. */
        WorkflowGroup("workflow group"),
        /** Space. */
        Space("space"),
        /** Workflow. */
        Workflow("workflow"),
        /** Workflow template. */
        WorkflowTemplate("workflow template"),
        /** Data file. */
        Data("data file"),
        /** Snapshot. */
        Snapshot("snapshot"),
        /** Recycle bin item. */
        Trash("trash"),
        /** Component. */
        Component("component"),
        /** Unknown item type. */
        Unknown("unknown");

        private final String m_description;

        Type(final String description) {
            m_description = description;
        }

        /**
         * Returns a small description about this item type.
         *
         * @return A description of this item type.
         */
        public String getDescription() {
            return m_description;
        }
    }

    private final String m_path;
    private final Type m_type;
    private final String m_owner;
    private @Nullable String m_id;
    private final @Nullable ZonedDateTime m_createdOn;
    private final @Nullable ZonedDateTime m_lastEditedOn;
    private final @Nullable ZonedDateTime m_lastUploadedOn;

    @JsonCreator
    protected RepositoryItem(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls, @JsonProperty("path") final String path,
        @JsonProperty("type") final Type type, @JsonProperty("owner") final String owner,
        @JsonProperty("createdOn") final @Nullable ZonedDateTime createdOn,
        @JsonProperty("lastEditedOn") final @Nullable ZonedDateTime lastEditedOn,
        @JsonProperty("lastUploadedOn") final @Nullable ZonedDateTime lastUploadedOn) {

        super(namespaces, controls);
        m_path = path;
        m_type = type;
        m_owner = owner;
        m_createdOn = createdOn;
        m_lastEditedOn = lastEditedOn;
        m_lastUploadedOn = lastUploadedOn;
    }

    @JsonProperty("id")
    private void setId(final String id) {
        m_id = id;
    }

    /**
     * Constructs a {@link RepositoryItem} from the given {@link RepositoryItemBuilder}.
     *
     * @param builder the builder for this item
     */
    protected RepositoryItem(final RepositoryItemBuilder<?, ?> builder) {
        super(builder);
        m_path = builder.m_path;
        m_type = builder.m_type;
        m_owner = Objects.requireNonNull(builder.m_owner, "Owner must not be null");
        m_id = builder.m_id;
        m_createdOn = builder.m_createdOn;
        m_lastEditedOn = builder.m_lastEditedOn;
        m_lastUploadedOn = builder.m_lastUploadedOn;
    }

    /**
     * Returns the owner of this item.
     *
     * @return The owner of this repository item.
     */
    @JsonProperty("owner")
    public String getOwner() {
        return m_owner;
    }

    /**
     * Returns the path of this item.
     *
     * @return The path of this item.
     */
    @JsonProperty("path")
    public String getPath() {
        return m_path;
    }

    /**
     * Returns the type of this item.
     *
     * @return The type of this item.
     */
    @JsonProperty("type")
    public Type getType() {
        return m_type;
    }

    /**
     * Returns the item id of this item, if it has one.
     *
     * @return The item id of this item or empty if not defined.
     */
    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    public Optional<String> getItemId() {
        return Optional.ofNullable(m_id);
    }

    @Override
    public @NonNull String toString() {
        return new StringBuilder(String.valueOf(m_path)).append(" [").append(m_type).append("]").toString();
    }

    /**
     * Returns the creation date of this item, if it exists.
     *
     * @return The creation date of this item, if it exists
     */
    @JsonProperty("createdOn")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ZonedDateTime> getCreatedOn() {
        return Optional.ofNullable(m_createdOn);
    }

    /**
     * Returns the date of the last edit of this item, if it exists.
     *
     * @return The date of the last edit of this item, if it exists
     */
    @JsonProperty("lastEditedOn")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ZonedDateTime> getLastEditedOn() {
        return Optional.ofNullable(m_lastEditedOn);
    }

    /**
     * Returns the date of the last upload of this item, if it exists.
     *
     * @return The date of the last upload of this item, if it exists
     */
    @JsonProperty("lastUploadedOn")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ZonedDateTime> getLastUploadedOn() {
        return Optional.ofNullable(m_lastUploadedOn);
    }

    /** Builder for repository items. This is the base class for more specific builders. */
    public static abstract class RepositoryItemBuilder<B extends RepositoryItemBuilder<?, ?>,V extends RepositoryItem>
        extends MasonObjectBuilder<B, V> {

        final String m_path;
        final Type m_type;
        @Nullable String m_owner;
        @Nullable String m_id;
        @Nullable ZonedDateTime m_createdOn;
        @Nullable ZonedDateTime m_lastEditedOn;
        @Nullable ZonedDateTime m_lastUploadedOn;

        protected RepositoryItemBuilder(final String path, final Type type) {
            m_path = path;
            m_type = type;
        }

        @Override
        protected void reset() {
            super.reset();
            m_owner = null;
            m_id = null;
            m_createdOn = null;
            m_lastEditedOn = null;
            m_lastUploadedOn = null;
        }

        /**
         * Sets the owner of this item.
         *
         * @param owner The owner of this item.
         * @return This builder.
         */
        public B owner(final String owner) {
            m_owner = owner;
            return (B)this;
        }

        /**
         * Sets the item id of this item.
         *
         * @param id The item id for this repository item.
         * @return This builder
         */
        public B itemId(final String id) {
            m_id = id;
            return (B)this;
        }

        /**
         * Sets the date of the last edit of this item.
         *
         * @param time The date of the last edit.
         * @return This builder.
         */
        public B lastEditedOn(final ZonedDateTime time) {
            m_lastEditedOn = time;
            return (B)this;
        }

        /**
         * Sets the date of the last upload of this item.
         *
         * @param time The date of the last upload to the repository.
         * @return This builder.
         */
        public B lastUploadedOn(final ZonedDateTime time) {
            m_lastUploadedOn = time;
            return (B)this;
        }

        /**
         * Sets the creation date of this item.
         *
         * @param time The creation date of this item.
         * @return This builder.
         */
        public B createdOn(final ZonedDateTime time) {
            m_createdOn = time;
            return (B)this;
        }

    }

}
