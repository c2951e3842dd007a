/*
 * Models a workflow template, a repository item that adds no fields of its own. It is read from
 * JSON by the private creator, which passes all three timestamps through to the superclass. In
 * code it is built through TemplateBuilder, whose build() hands itself to the constructor that
 * copies the shared fields and then resets the builder.
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.time.ZonedDateTime;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class Template extends RepositoryItem {

	public static class TemplateBuilder extends RepositoryItemBuilder<@NonNull TemplateBuilder, @NonNull Template> {

		TemplateBuilder(final String path) {
			// Every template built here is recorded with Type.WorkflowTemplate.
			super(path, Type.WorkflowTemplate);
		}

		@Override
		public @NonNull Template build() {
			return new Template(this);
		}
	}

	@JsonCreator
	private Template(@JacksonInject final NamespaceRegistry namespaces, 
			@JsonProperty("@controls") final Map<String, Control> controls,
            @JsonProperty("path") final String path,
            @JsonProperty("type") final Type type,
            @JsonProperty("owner") final String owner,
            @JsonProperty("createdOn") final ZonedDateTime createdOn,
            @JsonProperty("lastEditedOn") final ZonedDateTime lastEditedOn,
            @JsonProperty("lastUploadedOn") final ZonedDateTime lastUploadedOn) {
		
		super(namespaces, controls, path, type, owner, createdOn, lastEditedOn, lastUploadedOn);
	}
	
	Template(final TemplateBuilder builder) {
		super(builder);
		// Reset runs after the super copy, so the builder can be reused for another template.
		builder.reset();
	}

	public static TemplateBuilder builder(final String path) {
		return new TemplateBuilder(path);
	}
}
