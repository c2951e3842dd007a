package com.talbetia.enterprise.utility;

import java.util.Arrays;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The properties a workflow in the repository can have, each with its name, value type and default value.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@JsonIgnoreProperties(ignoreUnknown = true)
public enum RepositoryItemProperty {
    /** Size of the workflow's job pool; the pool keeps loaded jobs while it is greater than zero. */
    JOB_POOL("com.talbetia.enterprise.server.jobpool.size", Type.INTEGER, "0");

    /** The type of a property's value. */
    public enum Type {
        /** true or false */
        BOOLEAN,
        /** an integer number */
        INTEGER;
    }

    private final String m_name;

    private final Type m_type;

    private final String m_defaultValue;

    RepositoryItemProperty(final String name, final Type type, final String defaultValue) {
        m_name = name;
        m_type = type;
        m_defaultValue = defaultValue;
    }

    /**
     * @return the property's name as used in requests
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the type of the property's value
     */
    public Type getType() {
        return m_type;
    }

    /**
     * @return the value of the property where none is set
     */
    public String getDefaultValue() {
        return m_defaultValue;
    }

    /**
     * Reads a property that was written as an object (e.g. by the REST API's property list) by its name.
     *
     * @param name the property's name
     * @return the property of that name, <code>null</code> if there is none
     */
    @JsonCreator
    static RepositoryItemProperty fromJson(@JsonProperty("name") final String name) {
        return getPropertyForName(name).orElse(null);
    }

    /**
     * @param name a property name
     * @return the property of that name, if there is one
     */
    public static Optional<RepositoryItemProperty> getPropertyForName(final String name) {
        return Arrays.stream(values()).filter(p -> p.m_name.equals(name)).findFirst();
    }

    /**
     * @param property a property
     * @param value a value
     * @return whether the value can be parsed into the property's type
     */
    public static boolean isValidProperty(final RepositoryItemProperty property, final String value) {
        switch (property.m_type) {
            case BOOLEAN:
                return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            case INTEGER:
                try {
                    Integer.parseInt(value);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                return false;
        }
    }
}
