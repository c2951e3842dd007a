package com.talbetia.enterprise.server.rest.api.v4.admin.config.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Server configuration.
 */
public class Configuration extends MasonObject {
    /**
     * Unmodifiable view when built from a builder; a plain mutable map when Jackson creates the
     * instance, so that setOptions can fill it.
     */
    private final Map<String, Object> m_config;

    /**
     * Builder for the configuration.
     */
    public static class ConfigurationBuilder extends MasonObject.MasonObjectBuilder<ConfigurationBuilder, Configuration> {
        Map<String, Object> m_config = new HashMap<>();

        /**
         * Copies the entries, so later calls on this builder never change the source map or the
         * configuration it came from.
         */
        ConfigurationBuilder(final Map<String, Object> config) {
            m_config.putAll(config);
        }

        /**
         * Sets an option in the configuration.
         *
         * @param option option name
         * @param value option value
         * @return the builder for chaining
         */
        public ConfigurationBuilder option(final String option, final Object value) {
            m_config.put(option, value);
            return this;
        }

        @Override
        public @NonNull Configuration build() {
            return new Configuration(this);
        }

        @Override
        protected void reset() {
            super.reset();
            m_config = new HashMap<>();
        }
    }

    /**
     * Creates a builder for this object.
     *
     * @param configuration the initial options
     *
     * @return the builder
     */
    public static ConfigurationBuilder builder(final Map<String, Object> configuration) {
        return new ConfigurationBuilder(configuration);
    }

    /**
     * Creates a builder for this object from an existing instance.
     *
     * @param configuration the existing configuration
     *
     * @return the builder
     */
    public static ConfigurationBuilder builder(final Configuration configuration) {
        return new ConfigurationBuilder(configuration.m_config);
    }

    Configuration(final ConfigurationBuilder builder) {
        super(builder);
        // Wraps a copy of the builder's map in a read-only view.
        m_config = Collections.unmodifiableMap(new HashMap<>(builder.m_config));
    }

    // JSON ----------------------------------------------------------------------------------
    /** JSON deserialization constructor */
    @JsonCreator
    @SuppressWarnings("unused")
    private Configuration(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls) {
        super(namespaces, controls);
        // Starts empty; every JSON property other than "@controls" is then added one by one
        // through setOptions.
        m_config = new HashMap<>();
    }

    /**
     * Receives each JSON property not bound by the creator, with its value taken as a String.
     */
    @JsonAnySetter
    @SuppressWarnings("unused")
    private void setOptions(final String key, final String value) {
        m_config.put(key, value);
    }

    @JsonAnyGetter
    @SuppressWarnings("unused")
    private Map<String, Object> getOptions() {
        return m_config;
    }

    /**
     * Returns an option by name.
     * @param name the option name
     * @return the option value if present
     */
    public Optional<Object> getOption(final String name) {
        // Empty both when the name is unknown and when the name maps to null.
        return Optional.ofNullable(m_config.get(name));
    }

    /**
     * Returns a collection of all option names.
     *
     * @return unmodifiable collection of option names
     */
    @JsonIgnore
    public Collection<String> options() {
        return Collections.unmodifiableSet(m_config.keySet());
    }

    /**
     * Hash and equality use only the options. Controls held by MasonObject are ignored, so two
     * configurations with the same options are equal.
     */
    @Override
    public int hashCode() {
        return m_config.hashCode();
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Configuration)) {
            return false;
        }
        Configuration other = (Configuration)obj;
        return Objects.equals(m_config, other.m_config);
    }
}
