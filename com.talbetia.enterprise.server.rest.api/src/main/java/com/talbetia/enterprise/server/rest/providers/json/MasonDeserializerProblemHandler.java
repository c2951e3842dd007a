package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.io.IOException;
import java.util.Map;

/**
 * This class handles deserialization problems caused by unknown type ids. Unknown subtypes of {@link RepositoryItem}
 * are mapped to {@link UnkownRepositoryItem}, all other unknown subtypes to {@link Void}.
 */
public class MasonDeserializerProblemHandler extends DeserializationProblemHandler {

    // listens to the inability to construct a RepositoryItem based on a possibly faulty subtype
    @Override
    public JavaType handleUnknownTypeId(final DeserializationContext ctxt, final JavaType baseType,
        final String subTypeId, final TypeIdResolver idResolver, final String failureMsg) throws IOException {
        // Only the exact base class RepositoryItem gets the fallback; an unknown id under any
        // other base type, including a RepositoryItem subclass used as base, falls through to
        // Void.
        if (baseType.getRawClass().equals(RepositoryItem.class)) {
            // Unknown repository item types still deserialize, so one unrecognized entry does not
            // fail the whole response.
            return TypeFactory.defaultInstance().constructType(UnkownRepositoryItem.class);
        } else {
            // Void makes Jackson yield no value for the unknown subtype instead of raising an
            // error.
            return TypeFactory.defaultInstance().constructType(Void.class);
        }
    }

    /**
     * Repository item of an unknown type.
     */
    public static final class UnkownRepositoryItem extends RepositoryItem {
        /**
         * Creates a repository item with the type {@link RepositoryItem.Type#Unknown}.
         *
         * @param namespaces a registry of namespaces to correctly ascertain continuing deserialization
         * @param controls the response controls to inform the continuing deserialization
         * @param path an unknown RepositoryItem path
         * @param owner an unknown RepositoryItem owner
         */
        @JsonCreator
        private UnkownRepositoryItem(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls, @JsonProperty("path") final String path,
            @JsonProperty("owner") final String owner) {

            // Only controls, path and owner are kept from the JSON; the remaining constructor
            // values are left null.
            super(namespaces, controls, path, Type.Unknown, owner, null, null, null);
        }
    }
}
