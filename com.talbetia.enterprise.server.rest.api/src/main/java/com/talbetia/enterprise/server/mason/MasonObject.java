package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.talbetia.enterprise.server.mason.jackson.Views;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Object representation for the structure of a Mason document.
 *
 */
public abstract class MasonObject {

    private Map<Relation, @Nullable Control> m_controls;

    private final Map<String, Namespace> m_namespaces;

    private Error m_error;

    /**
     * The maps are read-only views over the builder's maps, not copies. The error is taken as set
     * on the builder and may be null.
     */
    protected MasonObject(final MasonObjectBuilder<?, ?> builder) {
        m_controls = Collections.unmodifiableMap(builder.m_controls);
        m_namespaces = Collections.unmodifiableMap(builder.m_namespaces);
        m_error = builder.m_error;
    }

    /**
     * Deserialization path. Control keys are relation strings resolved against the injected
     * registry. A null controls map gives an empty, modifiable map.
     */
    protected MasonObject(final NamespaceRegistry namespaces, final Map<String, Control> controls) {
        if (namespaces == null) {
            throw new IllegalArgumentException("Namespace registry must not be null");
        }
        // The registry itself becomes the namespace map, so namespaces read later through
        // setNamespaces are added to it.
        m_namespaces = namespaces;
        m_controls = new HashMap<>();

        if (controls != null) {
            for (Map.Entry<String, Control> e : controls.entrySet()) {
                Relation relation = Relation.create(namespaces, e.getKey());
                // A deserialized control has only its href and properties, so its relation must be
                // set from the key. Otherwise getRelation() on it returns null.
                e.getValue().setRelation(relation);
                m_controls.put(relation, e.getValue());
            }
        }
    }

    /**
     * A namespace read from JSON has only a name. Its prefix is taken from the map key before it
     * is added, so prefix-based lookups and Namespace.toString/equals work. The map must be
     * modifiable, as on the registry path.
     */
    @JsonProperty("@namespaces")
    private void setNamespaces(final Map<String, Namespace> namespaces) {
        for (Map.Entry<String, Namespace> e : namespaces.entrySet()) {
            e.getValue().setPrefix(e.getKey());
        }
        m_namespaces.putAll(namespaces);
    }

    @JsonProperty("@error")
    private void setError(final Error error) {
        m_error = error;
    }

    /**
     * Returns the controls of this object.
     * @return the controls or the empty map.
     */
    @JsonProperty("@controls")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonView(Views.Complete.class)
    @Schema(description="A (possibly empty) map with all controls for this object.")
    public final @NonNull Map<@NonNull Relation, @Nullable Control> getControls() {
        return m_controls;
    }

    /** @return the object's error; may be null. */
    @JsonProperty("@error")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonView(Views.Complete.class)
    @Schema(description="A potential error attached to this Mason object.")
    public final Error getError() {
        return m_error;
    }

    /** @return the namespaces, keyed by prefix. **/
    @JsonProperty("@namespaces")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonView(Views.Complete.class)
    @Schema(description="A (possibly empty) map with the namespaces for this object.")
    public final Map<String, Namespace> getNamespaces() {
        return m_namespaces;
    }

    /**
     * Replaces passwords in JsonObjects with a string of asterisks so they will not appear in the clear anywhere.
     *
     * @param configuration the JsonObject to copy
     * @return a copy of the JsonObject in which passwords were replaced
     */
    public static @NonNull JsonObject replacePasswords(final JsonObject configuration) {
        // Returns a new object and leaves the input unchanged. Nested objects are handled
        // recursively. Arrays and all other values are copied as they are, arrays included, even
        // if they hold objects.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        Set<Map.Entry<String, JsonValue>> set = configuration.entrySet();
        for (Map.Entry<String, JsonValue> entry : set) {

            JsonValue val = entry.getValue();

            if (val.getValueType() == JsonValue.ValueType.OBJECT) {
                builder.add(entry.getKey(), replacePasswords((JsonObject)val));
                continue;
            }
            // Only a key named exactly "password" with a string value is masked. A non-string
            // "password" value is copied unchanged.
            if (entry.getKey().equals("password") && entry.getValue().getValueType() == JsonValue.ValueType.STRING) {
                builder.add(entry.getKey(), "*************");
                continue;
            }
            builder.add(entry.getKey(), val);
        }
        return builder.build();
    }

    /**
     * Base builder for Mason objects.
     *
     */
    public static abstract class MasonObjectBuilder<B extends MasonObjectBuilder<?, ?>, V extends MasonObject> {
        /**
         * Package-private so the MasonObject constructor can read these maps directly.
         */
        Map<Relation, Control> m_controls;

        Map<String, Namespace> m_namespaces;

        Error m_error;

        public MasonObjectBuilder() {
            // A LinkedHashMap keeps controls in the order they were added.
            m_controls = new LinkedHashMap<>();
            m_namespaces = new HashMap<>();
            m_error = null;
        }


        /**
         * Sets the error.
         *
         * @param error the error to set
         * @return the builder
         */
        @SuppressWarnings("unchecked")
        public B error(final Error error) {
            m_error = error;
            return (B)this;
        }

        /**
         * Adds a control to the object builder.
         *
         * @param control the control to add
         * @return the builder
         */
        @SuppressWarnings("unchecked")
        public B addControl(final Control control) {
            // Keyed by the control's relation, so adding a control with an equal relation replaces
            // the earlier one. A control from Control.builder always has its relation set.
            m_controls.put(control.getRelation(), control);
            return (B)this;
        }

        /**
         * Adds a namespace to the object builder.
         *
         * @param namespace the namespace to add
         * @return the builder
         */
        @SuppressWarnings("unchecked")
        public B addNamespace(final Namespace namespace) {
            // Keyed by prefix, so a second namespace with the same prefix replaces the first.
            m_namespaces.put(namespace.getPrefix(), namespace);
            return (B)this;
        }

        /**
         * Resets this builder.
         */
        protected void reset() {
            // New maps are assigned rather than cleared, because objects already built hold views
            // over the old maps. The error is not reset.
            m_controls = new LinkedHashMap<>();
            m_namespaces = new HashMap<>();
        }

        /**
         * Creates the mason object.
         * @return the mason object.
         */
        public abstract @NonNull V build();
    }



}
