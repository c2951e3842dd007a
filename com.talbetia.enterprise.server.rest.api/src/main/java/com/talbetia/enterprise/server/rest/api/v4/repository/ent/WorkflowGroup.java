/*
 * Models a workflow group: a repository item holding child items plus an author, a description and
 * optional details, and the base class of Space. The generic builder collects values, and build()
 * hands it to the package-private constructor. That constructor wraps the children list
 * unmodifiably and resets only plain group builders, leaving subclasses such as SpaceBuilder with
 * their state intact. JSON input takes the creator instead, which skips unknown properties and
 * keeps the children list as given.
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

@JsonIgnoreProperties(ignoreUnknown = true) 
public class WorkflowGroup extends RepositoryItem {

	private final List<RepositoryItem> m_children;
	private final String m_author;
	private final String m_description;
	private final Optional<Details> m_details;
	
	
	
	// the generic B lets subclass builders such as SpaceBuilder return their own type
	public static class WorkflowGroupBuilder<B extends WorkflowGroupBuilder<B>>
			extends RepositoryItemBuilder<@NonNull B, @NonNull WorkflowGroup> {

		/**
		 * Null means no children were set, and the property is then omitted. An empty list means
		 * the group is known to have none.
		 */
		List<RepositoryItem> m_children;
		String m_author;
		String m_description;

		WorkflowGroupBuilder(final String path) {
			super(path, Type.WorkflowGroup);
		}

		WorkflowGroupBuilder(final String path, final Type type) {
			super(path, type);
		}

		/**
		 * The list is created on the first child, so a group with one added child serializes
		 * children as a one-element list.
		 */
		public void addChild(final RepositoryItem child) {
			if (m_children == null) {
				m_children = new ArrayList<>();
			}
			m_children.add(child);
		}

		/**
		 * Sets an empty list so the output shows "children": [] instead of omitting the property.
		 * Calling it after addChild drops the children added before.
		 */
		public void addNoChildren() {
			m_children = new ArrayList<>();
		}

		public B author(final String author) {
			this.m_author = author;
			return self();
		}

		public B description(final String description) {
			this.m_description = description;
			return self();
		}

		@Override
		protected void reset() {
			super.reset();
			// Null rather than clear(): a built group's unmodifiable view still wraps the
			// old list, which must keep its items. After reset a reused builder omits children
			// until some are added.
			m_children = null;
			this.m_author = null;
			this.m_description = null;
		}

		@Override
		public @NonNull WorkflowGroup build() {
			return new WorkflowGroup(this);
		}

		/**
		 * Unchecked cast that holds only while each subclass binds B to its own class, as
		 * SpaceBuilder does.
		 */
		private final B self() {
			return (B) this;
		}
	}



	@JsonCreator
	WorkflowGroup(@JacksonInject final NamespaceRegistry namespaces,
	@JsonProperty("@controls") final Map<String, Control> controls,
	@JsonProperty("path") final String path,
	@JsonProperty("type") final Type type,
	@JsonProperty("children") final List<RepositoryItem> children,
	@JsonProperty("owner") final String owner,
	@JsonProperty("author") final String author,
	@JsonProperty("description") final String description,
	@JsonProperty("createdOn") final ZonedDateTime createdOn,
	@JsonProperty("lastUploadedOn") final ZonedDateTime lastUploadedOn,
	@JsonProperty("details") final Details details) {
	
		// Groups carry no last-edited time, so that slot is passed as null.
		super(namespaces, controls, path, type, owner, createdOn, null, lastUploadedOn);
		// Stored as received, without an unmodifiable wrapper.
		this.m_children = children;
		this.m_author = author;
		this.m_description = description;
		this.m_details = Optional.ofNullable(details);
	}
	
	WorkflowGroup(final WorkflowGroupBuilder<?> builder) {
		super(builder);
		if (builder.m_children != null) {
			// The view wraps the builder's own list, not a copy, so it shows any later addChild on
			// the same builder until reset drops that reference.
			m_children = Collections.unmodifiableList(builder.m_children);
		} else {
			m_children = null;
		}
		this.m_author = builder.m_author;
		this.m_description = builder.m_description;
		this.m_details = Optional.empty();
		// subclass builders are not reset here
		if (builder.m_type == Type.WorkflowGroup) {
			builder.reset();
		}
	}

	/**
	 * NON_NULL omits the property only when no list exists; an empty list is still written.
	 */
	@JsonProperty("children")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public List<RepositoryItem> getChildren() {
		return m_children;
	}

	@JsonProperty("author")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getAuthor() {
		return Optional.ofNullable(m_author);
	}

	@JsonProperty("description")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<String> getDescription() {
		return Optional.ofNullable(m_description);
	}

	@JsonIgnore
	public Optional<Details> getDetails() {
		return this.m_details;
	}

	/**
	 * Returns a wildcard-typed builder with Type.WorkflowGroup, so the constructor resets it after
	 * each build.
	 */
	public static WorkflowGroupBuilder<?> builder(final String path) {
		return new WorkflowGroupBuilder<>(path);
	}
}
