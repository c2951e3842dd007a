/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.MutableBoolean):
 * only the members this project calls.
 */
package org.knime.core.util;

/**
 * A boolean that can be changed, to be shared between objects.
 */
public final class MutableBoolean {

    private boolean m_value;

    /**
     * @param value the initial value
     */
    public MutableBoolean(final boolean value) {
        m_value = value;
    }

    /**
     * @param value the new value
     */
    public void setValue(final boolean value) {
        m_value = value;
    }

    /**
     * @return the value
     */
    public boolean booleanValue() {
        return m_value;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return Boolean.toString(m_value);
    }
}
