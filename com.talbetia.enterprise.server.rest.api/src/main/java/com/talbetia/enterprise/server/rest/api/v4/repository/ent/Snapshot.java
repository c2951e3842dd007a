/*
 * Models a repository snapshot entry as an immutable value that Jackson can both read and write.
 * It is made either from JSON, through the private creator that gets the namespace registry
 * injected, or through SnapshotBuilder. The builder's build() hands itself to the package-private
 * constructor, which copies the builder's fields and then resets it so the builder can be reused.
 * On both paths a missing comment becomes an empty string.
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;

public class Snapshot extends RepositoryItem {

	private final ZonedDateTime m_date;
	/**
	 * Never null: both constructors replace a null comment with "".
	 */
	private final @NonNull String m_comment;
	private final String m_creator;
	private final String m_knimeVersion;
	
	/**
	 * Mutable collector whose setters return the builder so calls chain, e.g.
	 * builder(p).date(d).comment("c").build() yields one Snapshot and leaves the builder empty.
	 */
	public static class SnapshotBuilder extends RepositoryItemBuilder<@NonNull SnapshotBuilder, @NonNull Snapshot> {
		
		ZonedDateTime m_date;
		String m_comment;
		String m_creator;
		String m_knimeVersion;
		
		SnapshotBuilder(final String path) {
			super(path, Type.Snapshot);
		}
		
		/**
		 * Prefills all four snapshot fields in one call, the same as chaining the four setters.
		 */
		SnapshotBuilder(final String path, final ZonedDateTime date, final String comment, 
				final String creator, final String knimeVersion) {
			super(path, Type.Snapshot);
			m_date = date;
			m_comment = comment;
			m_creator = creator;
			m_knimeVersion = knimeVersion;
		}
		
		public SnapshotBuilder date(final ZonedDateTime date) {
			this.m_date = date;
			return this;
		}
		
		public SnapshotBuilder comment(final String comment) {
			this.m_comment = comment;
			return this;
		}
		
		public SnapshotBuilder creator(final String creator) {
			this.m_creator = creator;
			return this;
		}
		
		public SnapshotBuilder knimeVersion(final String knimeVersion) {
			this.m_knimeVersion = knimeVersion;
			return this;
		}
		
		@Override
		public @NonNull Snapshot build() {
			return new Snapshot(this);
		}
		
		/**
		 * Clears the snapshot fields after the inherited reset, so values from one build do not
		 * carry into the next.
		 */
		@Override
	    protected void reset() {
			super.reset();
			m_date = null;
			m_comment = null;
			m_creator = null;
			m_knimeVersion = null;
		}
	}
	
	@JsonCreator
	private Snapshot(@JacksonInject final NamespaceRegistry namespaces, 
			@JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("path") final String path,
            @JsonProperty("type") final Type type,
            @JsonProperty("owner") final String owner,
            @JsonProperty("date") final ZonedDateTime date,
            @JsonProperty("comment") final String comment,
            @JsonProperty("creator") final String creator,
            @JsonProperty("knimeVersion") final String knimeVersion) {
		
		// The three trailing super arguments are null, so a snapshot read from JSON carries no
		// inherited timestamps; its own date field holds the time instead.
		super(namespaces, controls, path, type, owner, null, null, null);
		this.m_date = date;
		this.m_comment = Objects.requireNonNullElse(comment, "");
		this.m_creator = creator;
		this.m_knimeVersion = knimeVersion;
	}
	
	Snapshot(final SnapshotBuilder builder) {
		super(builder);
		this.m_date = builder.m_date;
		this.m_comment = Objects.requireNonNullElse(builder.m_comment, "");
		this.m_creator = builder.m_creator;
		this.m_knimeVersion = builder.m_knimeVersion;
		// Reset must come after the copies above; calling it first would leave every field null
		// and the comment "".
		builder.reset();
	}
	
	@JsonProperty("date")
	public ZonedDateTime getDate() {
		return m_date;
	}
	
	@JsonProperty("comment")
	public @NonNull String getComment() {
		return m_comment;
	}
	
	@JsonProperty("creator")
	public String getCreator() {
		return m_creator;
	}
	
	@JsonProperty("knimeVersion")
	public String getKnimeVersion() {
		return m_knimeVersion;
	}	
	
	/**
	 * Entry point for building in code; the builder constructor fixes the type to Type.Snapshot.
	 */
	public static SnapshotBuilder builder(final String path) {
		return new SnapshotBuilder(path);
	}
}
