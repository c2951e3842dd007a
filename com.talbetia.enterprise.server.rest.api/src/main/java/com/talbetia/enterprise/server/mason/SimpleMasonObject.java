/*
 * Holds only the base Mason metadata (controls, namespaces, error), created either by the builder
 * below or by Jackson, whose path turns each "@controls" key into a relation resolved against the
 * injected namespace registry.
 */
package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Only holds error messages and controls.
 * 
 */
@Schema(description="A simple Mason object containing only Mason metadata.")
public final class SimpleMasonObject extends MasonObject {

    SimpleMasonObject(final MasonObject.MasonObjectBuilder<?, ?> builder) {
        super(builder);
    }

    /**
     * Jackson needs an injected registry here; a null one makes the base constructor throw
     * IllegalArgumentException, while absent controls give an empty map.
     */
    SimpleMasonObject(
            @JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls) {
        super(namespaces, controls);
    }

    /**
     * @return a new builder for a simple mason object.
     */
    public static MasonObject.MasonObjectBuilder<MasonObjectBuilder<? extends Object, ? extends Object>, MasonObject> builder() {
        // The base builder is abstract, so this anonymous subclass supplies build().
        return new MasonObject.MasonObjectBuilder<MasonObjectBuilder<? extends Object, ? extends Object>, MasonObject>() {

            @Override
            public @NonNull MasonObject build() {
                return new SimpleMasonObject(this);
            }
        };
    }
}
