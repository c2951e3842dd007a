package com.talbetia.enterprise.server.rest.api.v4.trash.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wire form of the whole trash bin: a Mason object holding the entries under "trashContent".
 */
public class TrashList extends MasonObject {

    private final List<TrashItem> m_trashContent;

    TrashList(final TrashListBuilder builder) {
        super(builder);
        // This is a read-only view backed by the builder's list, not a copy. Items added to the
        // same builder after build() show up here until reset() replaces the list.
        m_trashContent = Collections.unmodifiableList(builder.m_trashContent);
    }

    @JsonCreator
    private TrashList(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("trashContent") final List<TrashItem> trashContent) {
        super(namespaces, controls);
        // Collections.unmodifiableList throws NullPointerException on null, so JSON without
        // "trashContent" fails to deserialize.
        m_trashContent = Collections.unmodifiableList(trashContent);
    }

    /**
     * Returns a list of all trash items.
     *
     * @return the content list of trash bins.
     */
    @JsonProperty("trashContent")
    public List<TrashItem> getTrashContent() {
        return m_trashContent;
    }

    /**
     * Returns a new trash list builder instance.
     *
     * @return the new builder
     */
    public static TrashListBuilder builder() {
        return new TrashListBuilder();
    }

    /**
     * Builder for {@link TrashList}.
     */
    public static class TrashListBuilder extends MasonObjectBuilder<TrashListBuilder, TrashList> {

        List<TrashItem> m_trashContent = new ArrayList<>();

        TrashListBuilder() {
            // this constructor is left blank on purpose as it overrides the default constructor with package visibility
            super();
        }

        /**
         * Add a single trash item.
         *
         * @param trashItem A single trash item
         * @return builder instance for chaining
         */
        public TrashListBuilder addTrashItem(final TrashItem trashItem) {
            m_trashContent.add(trashItem);
            return this;
        }

        /**
         * Add a collection of trash items.
         *
         * @param trashItems A collection of trash items
         * @return builder for chaining
         */
        public TrashListBuilder addTrashItems(final Collection<TrashItem> trashItems) {
            m_trashContent.addAll(trashItems);
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // A fresh list is assigned rather than calling clear(), so lists already built keep
            // their contents.
            m_trashContent = new ArrayList<>();
        }

        @Override
        public TrashList build() {
            return new TrashList(this);
        }

    }

}
