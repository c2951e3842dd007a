/*
 * Component is a repository item whose type is Component and which adds no fields of its own.
 * Jackson builds it from JSON through the private creator, with the NamespaceRegistry injected
 * rather than read. Code builds it through builder(path), then the inherited setters, then
 * build(). build() hands the builder to the package-private constructor, which copies the state
 * through the superclass and then resets the builder.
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

public class Component extends RepositoryItem {

    /**
     * Builder for {@link Component}.
     */
    public static class ComponentBuilder
            extends RepositoryItemBuilder<@NonNull ComponentBuilder, @NonNull Component> {

        ComponentBuilder(final String path) {
            // The type is fixed here, so a builder from builder(path) always yields
            // Type.Component.
            super(path, Type.Component);
        }

        @Override
        public @NonNull Component build() {
            return new Component(this);
        }

    }

    /**
     * The JSON "type" value is passed on unchanged and is not forced to Component.
     */
    @JsonCreator
    private Component(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls, @JsonProperty("path") final String path,
        @JsonProperty("type") final Type type, @JsonProperty("owner") final String owner,
        @JsonProperty("createdOn") final ZonedDateTime createdOn,
        @JsonProperty("lastEditedOn") final ZonedDateTime lastEditedOn,
        @JsonProperty("lastUploadedOn") final ZonedDateTime lastUploadedOn) {
        super(namespaces, controls, path, type, owner, createdOn, lastEditedOn, lastUploadedOn);
    }

    Component(final ComponentBuilder builder) {
        super(builder);
        // The reset runs after super(builder) has copied the fields. It clears owner, id and the
        // three dates, so calling build() again without a new owner() call fails the owner null
        // check in RepositoryItem.
        builder.reset();
    }

    /**
     * Returns a new instance of type {@link ComponentBuilder}.
     *
     * @param path The path of the repository item.
     * @return a new {@link ComponentBuilder} instance.
     */
    public static ComponentBuilder builder(final String path) {
        return new ComponentBuilder(path);
    }

}
