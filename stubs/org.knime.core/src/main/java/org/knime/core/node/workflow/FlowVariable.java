/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.FlowVariable): only the members this project calls.
 */
package org.knime.core.node.workflow;

/**
 * A workflow variable: a name with a string, integer or double value.
 */
public final class FlowVariable {

    /** The value types. */
    public enum Type {
        /** a string */
        STRING,
        /** an integer */
        INTEGER,
        /** a double */
        DOUBLE
    }

    private final String m_name;

    private final Type m_type;

    private final Object m_value;

    /** @param name the name @param value the value */
    public FlowVariable(final String name, final String value) {
        this(name, Type.STRING, value);
    }

    /** @param name the name @param value the value */
    public FlowVariable(final String name, final int value) {
        this(name, Type.INTEGER, value);
    }

    /** @param name the name @param value the value */
    public FlowVariable(final String name, final double value) {
        this(name, Type.DOUBLE, value);
    }

    private FlowVariable(final String name, final Type type, final Object value) {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    /** @return the name */
    public String getName() {
        return m_name;
    }

    /** @return the type */
    public Type getType() {
        return m_type;
    }

    /** @return the string value, or null for another type */
    public String getStringValue() {
        return m_type == Type.STRING ? (String)m_value : null;
    }

    /** @return the integer value, or 0 for another type */
    public int getIntValue() {
        return m_type == Type.INTEGER ? (Integer)m_value : 0;
    }

    /** @return the double value, or NaN for another type */
    public double getDoubleValue() {
        return m_type == Type.DOUBLE ? (Double)m_value : Double.NaN;
    }

    /** @return false: the workflows of this engine hold no global constants, only their own variables */
    public boolean isGlobalConstant() {
        return false;
    }

    /** @return the value as text */
    String getValueAsString() {
        return String.valueOf(m_value);
    }
}
