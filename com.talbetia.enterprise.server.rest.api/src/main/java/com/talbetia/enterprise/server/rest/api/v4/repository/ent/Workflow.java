/*
 * Models a workflow entry: the shared item fields plus a report flag, an author, a description and
 * optional details. JSON input goes through the private creator, and code uses WorkflowBuilder.
 * The builder's build() passes itself to the constructor, which copies the values and then resets
 * it. Details are filled only from JSON, so a built workflow always has none, and they are never
 * written back out.
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

public class Workflow extends RepositoryItem {

	private final boolean m_hasReport;
	private final String m_author;
	private final String m_description;
	/**
	 * Present only when the JSON creator received a non-null "details" value.
	 */
	private final Optional<Details> m_details;
    
	public static class WorkflowBuilder extends RepositoryItemBuilder<@NonNull WorkflowBuilder, @NonNull Workflow> {
					
		boolean m_hasReport;
		String m_author;
		String m_description;
		
		WorkflowBuilder(final String path) {
			super(path, Type.Workflow);
		}
		
		public WorkflowBuilder hasReport(final boolean hasReport) {
			this.m_hasReport = hasReport;
			return this;
		}
		
		public WorkflowBuilder author(final String author) {
			this.m_author = author;
			return this;
		}
		
		public WorkflowBuilder description(final String description) {
			this.m_description = description;
			return this;
		}		
		
		/**
		 * Besides its own fields, this also nulls the inherited timestamp fields after the super
		 * reset.
		 */
		@Override
		protected void reset() {
			super.reset();
			this.m_hasReport = false;
			this.m_author = null;
			this.m_createdOn = null;
			this.m_lastEditedOn = null;
			this.m_lastUploadedOn = null;
			this.m_description = null;
		}
		
		@Override
		public @NonNull Workflow build() {
			return new Workflow(this);
		}
		
	}
	
	@JsonCreator
	private Workflow(@JacksonInject final NamespaceRegistry namespaces, 
			@JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("path") final String path,
            @JsonProperty("type") final Type type,
            @JsonProperty("owner") final String owner,
            @JsonProperty("hasReport") final boolean hasReport,
            @JsonProperty("author") final String author,
            @JsonProperty("description") final String description,
            @JsonProperty("createdOn") final ZonedDateTime createdOn,
            @JsonProperty("lastEditedOn") final ZonedDateTime lastEditedOn,
            @JsonProperty("lastUploadedOn") final ZonedDateTime lastUploadedOn,
            @JsonProperty("details") final Details details) {

		super(namespaces, controls, path, type, owner, createdOn, lastEditedOn, lastUploadedOn);
		this.m_hasReport = hasReport;
		this.m_author = author;
		this.m_description = description;
		// ofNullable turns a missing "details" into an empty Optional, so getDetails never returns
		// null.
		this.m_details = Optional.ofNullable(details);
	}

	Workflow(final WorkflowBuilder builder) {
		super(builder);
		this.m_hasReport = builder.m_hasReport;
		this.m_author = builder.m_author;
		this.m_description = builder.m_description;
		// The builder has no details setter, so every built workflow gets an empty Optional.
		this.m_details = Optional.empty();
		builder.reset();
	}

	
	/**
	 * NON_DEFAULT drops the property when it is false, so only a true value appears in the output.
	 */
	@JsonProperty("hasReport")
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean hasReport() {
		return m_hasReport;
	}
	
	public static WorkflowBuilder builder(final String path) {
		return new WorkflowBuilder(path);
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

	/**
	 * Ignored on output, so details read in from JSON are not serialized again.
	 */
	@JsonIgnore
	public Optional<Details> getDetails() {
		return this.m_details;
	}
}
