package com.talbetia.enterprise.utility;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A workflow variable: a name and its value (an Integer, a Double or a String).
 */
public final class WorkflowVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_name;

    private final Serializable m_value;

    /**
     * @param name the variable's name
     * @param value the variable's value
     */
    @JsonCreator
    public WorkflowVariable(@JsonProperty("name") final String name, @JsonProperty("value") final Serializable value) {
        m_name = name;
        m_value = value;
    }

    /**
     * @return the variable's name
     */
    @JsonProperty("name")
    public String getName() {
        return m_name;
    }

    /**
     * @return the variable's value
     */
    @JsonProperty("value")
    public Serializable getValue() {
        return m_value;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_name + "=" + m_value;
    }
}
