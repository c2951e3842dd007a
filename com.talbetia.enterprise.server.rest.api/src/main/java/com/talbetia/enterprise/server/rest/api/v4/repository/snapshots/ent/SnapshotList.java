package com.talbetia.enterprise.server.rest.api.v4.repository.snapshots.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Representation of a list of snapshots.
 *
 */
public class SnapshotList extends MasonObject {

    private final List<Snapshot> m_snapshots;

    /**
     * A builder to build Mason object representations.
     *
     */
    public static class SnapshotListBuilder extends MasonObject.MasonObjectBuilder<SnapshotListBuilder, SnapshotList> {

        List<Snapshot> m_snapshots = new ArrayList<>();

        /**
         * Package-private, so builders come only from SnapshotList.builder() or from code in this
         * package.
         */
        SnapshotListBuilder() {
            // ensure instances are created by the containing class
        }

        /**
         * Add a snapshot to the list.
         *
         * @param snapshot the snapshot to add
         * @return the builder.
         */
        public SnapshotListBuilder addSnapshot(final Snapshot snapshot) {
            m_snapshots.add(snapshot);
            return this;
        }

        /**
         * Adds snapshots to the list.
         *
         * @param snapshots the snapshots to add
         * @return the builder.
         */
        public SnapshotListBuilder addSnapshots(final Collection<Snapshot> snapshots) {
            m_snapshots.addAll(snapshots);
            return this;
        }

        @Override
        protected void reset() {
            super.reset();
            // A new list is assigned rather than clearing the old one, because the last built
            // SnapshotList still wraps the old list.
            m_snapshots = new ArrayList<>();
        }

        @Override
        public @NonNull SnapshotList build() {
            return new SnapshotList(this);
        }
    }

    SnapshotList(final SnapshotListBuilder builder) {
        super(builder);
        // The read-only view wraps the builder's own list without copying it. The reset below must
        // follow, so later adds on the builder cannot show up in this object.
        m_snapshots = Collections.unmodifiableList(builder.m_snapshots);
        builder.reset();
    }

    @JsonCreator
    private SnapshotList(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("snapshots") final List<Snapshot> snapshots) {
        super(namespaces, controls);
        // Jackson entry point. A JSON body without "snapshots" passes null, and
        // Collections.unmodifiableList rejects that with a NullPointerException.
        m_snapshots = Collections.unmodifiableList(snapshots);
    }

    /**
     * @return A list of snapshots
     */
    @JsonProperty("snapshots")
    public List<Snapshot> getSnapshots() {
        return m_snapshots;
    }

    /**
     * Factory returning a builder to build {@link SnapshotList}s.
     *
     * @return an empty builder
     */
    public static SnapshotListBuilder builder() {
        return new SnapshotListBuilder();
    }
}
