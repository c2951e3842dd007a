/*
 * Models a space: a workflow group that also carries contributors, tags and a private flag. All
 * group behaviour comes from WorkflowGroup; this class only adds the three fields, which are read
 * from JSON by the private creator or copied from a SpaceBuilder. The WorkflowGroup constructor
 * resets only builders whose type is WorkflowGroup, and this builder uses Type.Space. As a result,
 * a SpaceBuilder keeps its values after build().
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class Space extends WorkflowGroup {
	
	/**
	 * Binding B to SpaceBuilder lets the inherited author() and description() return SpaceBuilder,
	 * so calls can chain on into contributors() or tags().
	 */
	public static class SpaceBuilder extends WorkflowGroupBuilder<SpaceBuilder> {
		private final List<String> m_contributors;
		private final List<String> m_tags;
		private boolean m_isPrivate;
		
		SpaceBuilder(final String path) {
			super(path, Type.Space);
			m_contributors = new ArrayList<>();
			m_tags = new ArrayList<>();
		}

		/**
		 * Replaces rather than appends: contributors(["a"]) followed by contributors(["b"]) leaves
		 * just ["b"]. The elements are copied, so later changes to the argument list do not reach
		 * the builder.
		 */
		public SpaceBuilder contributors(final List<String> contributors) {
			this.m_contributors.clear();
			this.m_contributors.addAll(contributors);
			return this;
		}
		
		public SpaceBuilder tags(final List<String> tags) {
			this.m_tags.clear();
			this.m_tags.addAll(tags);
			return this;
		}
		
		public SpaceBuilder isPrivate(final boolean isPrivate) {
			this.m_isPrivate = isPrivate;
			return this;
		}
		
		@Override
		protected void reset() {
			super.reset();
			// After reset the private flag is true.
			this.m_isPrivate = true;
			this.m_tags.clear();
			this.m_contributors.clear();
		}
		
		@Override
		public @NonNull Space build() {
			return new Space(this);
		}
	}
	
	private final List<String> m_contributors = new ArrayList<>();
	private final List<String> m_tags = new ArrayList<>();
	private final boolean m_isPrivate;
	
	/**
	 * When the JSON lacks contributors or tags, the parameter is null and the list stays empty. A
	 * missing "private" arrives as false because the parameter is a primitive boolean.
	 */
	@JsonCreator
	private Space(@JacksonInject final NamespaceRegistry namespaces,
		@JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("path") final String path,
        @JsonProperty("type") final Type type,
        @JsonProperty("children") final List<RepositoryItem> children,
        @JsonProperty("owner") final String owner,
        @JsonProperty("author") final String author,
        @JsonProperty("description") final String description,
        @JsonProperty("createdOn") final ZonedDateTime createdOn,
        @JsonProperty("lastUploadedOn") final ZonedDateTime lastUploadedOn,
        @JsonProperty("details") final Details details,
        @JsonProperty("contributors") final List<String> contributors,
        @JsonProperty("tags") final List<String> tags,
        @JsonProperty("private") final boolean isPrivate) {
		
		super(namespaces, controls, path, type, children, owner, author, description, createdOn, lastUploadedOn, details);
		if (contributors != null) {
			this.m_contributors.addAll(contributors);
		}
		if (tags != null) {
			this.m_tags.addAll(tags);
		}
		this.m_isPrivate = isPrivate;
	}
	
	private Space(final SpaceBuilder builder) {
		super(builder);
		// Copies the builder's lists, so later changes on the builder do not alter this Space.
		this.m_contributors.addAll(builder.m_contributors);
		this.m_tags.addAll(builder.m_tags);
		this.m_isPrivate = builder.m_isPrivate;
	}
		
	/**
	 * With NON_EMPTY, an empty list is left out of the JSON rather than written as [].
	 */
	@JsonProperty("contributors")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public List<String> getContributors() {
		return m_contributors;
	}
	
	@JsonProperty("tags")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public List<String> getTags() {
		return this.m_tags;
	}
	
	@JsonProperty("private")
	public boolean isPrivate() {
		return m_isPrivate;
	}
		
	/**
	 * Starts a builder whose type is Type.Space.
	 */
	public static SpaceBuilder builder(final String path) {
		return new SpaceBuilder(path);
	}
	
}
