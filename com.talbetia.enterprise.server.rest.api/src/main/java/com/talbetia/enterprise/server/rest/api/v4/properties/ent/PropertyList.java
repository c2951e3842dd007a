/*
 * Carries an ordered list of RepositoryItemProperty entries as a Mason object, serialized under
 * "properties" next to the base "@controls". PropertyListBuilder gathers entries through
 * addProperty and addProperties, and build() hands its list to the package-private constructor.
 * That constructor wraps the list read-only and then resets the builder, so one builder can be
 * reused. The Jackson creator takes the namespace registry by injection and the controls and
 * properties from the JSON, and also exposes the list read-only.
 */
package com.talbetia.enterprise.server.rest.api.v4.properties.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.utility.RepositoryItemProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

@SuppressWarnings("javadoc")
public class PropertyList
    extends MasonObject {

    public static class PropertyListBuilder
        extends MasonObjectBuilder<PropertyListBuilder, PropertyList> {

        List<RepositoryItemProperty> m_properyList = new ArrayList<>();

        PropertyListBuilder() {
        }

        public PropertyListBuilder addProperty(final RepositoryItemProperty property) {
            m_properyList.add(property);
            return this;
        }

        public PropertyListBuilder addProperties(final List<RepositoryItemProperty> properties) {
            m_properyList.addAll(properties);
            return this;
        }


        @Override
        protected void reset() {
            super.reset();
            m_properyList = new ArrayList<>();
        }

        @Override
        @NonNull
        public PropertyList build() {
            return new PropertyList(this);
        }
    }

    private final List<RepositoryItemProperty> m_propertyList;

    PropertyList(final PropertyListBuilder builder) {
        super(builder);
        m_propertyList = Collections.unmodifiableList(builder.m_properyList);
        // Reset runs after the wrap and replaces m_properyList with a new list, so further adds on
        // the builder never show up in this object.
        builder.reset();
    }

    @JsonCreator
    private PropertyList(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("properties") final List<RepositoryItemProperty> propertyList) {
        super(namespaces, controls);
        // A null list from Jackson would make unmodifiableList throw a NullPointerException.
        m_propertyList = Collections.unmodifiableList(propertyList);
    }

    @JsonProperty("properties")
    public List<RepositoryItemProperty> getProperties() {
        return m_propertyList;
    }

    public static PropertyListBuilder builder() {
        return new PropertyListBuilder();
    }
}
