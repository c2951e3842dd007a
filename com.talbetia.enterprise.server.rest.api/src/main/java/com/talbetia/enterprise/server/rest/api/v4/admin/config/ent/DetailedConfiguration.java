package com.talbetia.enterprise.server.rest.api.v4.admin.config.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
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
 * Server configuration including value information.
 */
public class DetailedConfiguration extends MasonObject {

    /**
     * Unmodifiable view when built from a builder; a plain mutable map when Jackson creates the
     * instance, so that setOptions can fill it.
     */
    private final Map<String, Option> m_config;

    /**
     * Builder for the configuration.
     */
    public static class DetailsConfigurationBuilder
            extends MasonObject.MasonObjectBuilder<DetailsConfigurationBuilder, DetailedConfiguration> {
        Map<String, Option> m_config = new HashMap<>();

        /**
         * Copies the entries, so later calls on this builder never change the source map or the
         * configuration it came from.
         */
        DetailsConfigurationBuilder(final Map<String, Option> config) {
            m_config.putAll(config);
        }

        /**
         * Sets an option in the configuration.
         *
         * @param name option name
         * @param value option value
         * @return the builder for chaining
         */
        public DetailsConfigurationBuilder option(final String name, final Option value) {
            // An existing option of the same name is replaced.
            m_config.put(name, value);
            return this;
        }

        @Override
        public @NonNull DetailedConfiguration build() {
            return new DetailedConfiguration(this);
        }

        @Override
        protected void reset() {
            super.reset();
            m_config = new HashMap<>();
        }
    }

    /**
     * Represents a single config option.
     */
    public static class Option {

        /**
         * In JSON, value and default are always written, even when null. "read only" is written
         * only when true. Description and type follow the mapper's inclusion setting.
         */
        private final Object m_value;
        private final Object m_default;
        private final String m_description;
        private final boolean m_requiresRestart;
        private final String m_type;
        private final boolean m_readOnly;

        /**
         * Constructor.
         *
         * @param value the value
         * @param defaultValue the default value
         * @param description the description
         * @param type the type of the option
         * @param requiresRestart if the server requires a restart for changes to take effect
         * @param readOnly if the option is read-only and cannot be changed
         */
        public Option(@JsonProperty(value = "value") final Object value,
            @JsonProperty(value = "default") final Object defaultValue,
            @JsonProperty(value = "description") final String description,
            @JsonProperty(value = "type") final String type,
            @JsonProperty(value = "requires restart") final boolean requiresRestart,
            @JsonProperty(value = "read only") final boolean readOnly) {

            // The creator property names, including "requires restart" and "read only" with their
            // spaces, must match the getter names so a written option reads back unchanged. A
            // missing boolean property arrives as false.
            m_value = value;
            m_default = defaultValue;
            m_description = description;
            m_type = type;
            m_requiresRestart = requiresRestart;
            m_readOnly = readOnly;
        }

        /**
         * @return the value
         */
        @JsonInclude(value=JsonInclude.Include.ALWAYS)
        @JsonProperty(value="value")
        public Object getValue() {
            return m_value;
        }

        /**
         * @return the default value
         */
        @JsonInclude(value=JsonInclude.Include.ALWAYS)
        @JsonProperty(value="default")
        public Object getDefault() {
            return m_default;
        }

        /**
         * @return the description
         */
        @JsonProperty(value="description")
        public String getDescription() {
            return m_description;
        }

        /**
         * @return the type
         */
        @JsonProperty(value="type")
        public String getType() {
            return m_type;
        }

        /**
         * @return true if the option requires a restart to take effect
         */
        @JsonProperty(value="requires restart")
        public boolean requiresRestart() {
            return m_requiresRestart;
        }

        /**
         * @return true if the option is read-only and cannot be changed
         */
        @JsonProperty(value="read only")
        @JsonInclude(value=JsonInclude.Include.NON_DEFAULT)
        public boolean isReadOnly() {
            return m_readOnly;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // The type is left out of both hash and equality, so two options that differ only in
            // type are equal.
            return Objects.hash(m_default, m_description, m_requiresRestart, m_value, m_readOnly);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final @Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Needs an exact class match, unlike the instanceof test in the outer class, so a
            // subclass instance never equals a plain Option.
            if (getClass() != obj.getClass()) {
                return false;
            }
            Option other = (Option)obj;
            if (!Objects.equals(m_default, other.m_default)) {
                return false;
            }
            if (!Objects.equals(m_description, other.m_description)) {
                return false;
            }
            if (m_requiresRestart != other.m_requiresRestart) {
                return false;
            }
            if (!Objects.equals(m_value, other.m_value)) {
                return false;
            }
            if (m_readOnly != other.m_readOnly) {
                return false;
            }
            return true;
        }
    }

    /**
     * Creates a builder for this object.
     *
     * @param configuration the initial options
     *
     * @return the builder
     */
    public static DetailsConfigurationBuilder builder(final Map<String, Option> configuration) {
        return new DetailsConfigurationBuilder(configuration);
    }

    /**
     * Creates a builder for this object from an existing instance.
     *
     * @param configuration the existing configuration
     *
     * @return the builder
     */
    public static DetailsConfigurationBuilder builder(final DetailedConfiguration configuration) {
        return new DetailsConfigurationBuilder(configuration.m_config);
    }

    DetailedConfiguration(final DetailsConfigurationBuilder builder) {
        super(builder);
        // Wraps a copy of the builder's map in a read-only view.
        m_config = Collections.unmodifiableMap(new HashMap<>(builder.m_config));
    }

    // JSON ----------------------------------------------------------------------------------
    /** JSON deserialization constructor */
    @JsonCreator
    @SuppressWarnings("unused")
    private DetailedConfiguration(@JacksonInject final NamespaceRegistry namespaces,
            @JsonProperty("@controls") final Map<String, Control> controls) {
        super(namespaces, controls);
        // Starts empty; every JSON property other than "@controls" is then added through
        // setOptions.
        m_config = new HashMap<>();
    }

    /**
     * Each JSON property not bound by the creator is read as a whole Option object, keyed by the
     * property name.
     */
    @JsonAnySetter
    @SuppressWarnings("unused")
    private void setOptions(final String key, final Option value) {
        m_config.put(key, value);
    }

    @JsonAnyGetter
    @SuppressWarnings("unused")
    private Map<String, Option> getOptions() {
        return m_config;
    }

    /**
     * Returns an option by name.
     * @param name the option name
     * @return the option value if present
     */
    public Optional<Option> getOption(final String name) {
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
     * Hash and equality use only the options. Controls held by MasonObject are ignored.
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
        if (!(obj instanceof DetailedConfiguration)) {
            return false;
        }
        DetailedConfiguration other = (DetailedConfiguration)obj;
        return Objects.equals(m_config, other.m_config);
    }
}
