/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.node.quickform.AbstractQuickFormElement): only the members this project calls.
 */
package org.knime.core.util.node.quickform;

import java.io.Serializable;

/**
 * A form element shown for a quickform node: label and weight (elements are ordered by weight).
 */
public abstract class AbstractQuickFormElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_label;

    private final int m_weight;

    private String m_value;

    /**
     * @param label the label
     *
     * @param weight the weight, small ones first
     * @param value the value
     */
    protected AbstractQuickFormElement(final String label, final int weight, final String value) {
        m_label = label;
        m_weight = weight;
        m_value = value;
    }

    /** @return the label */
    public String getLabel() {
        return m_label;
    }

    /** @return the weight */
    public int getWeight() {
        return m_weight;
    }

    /** @return the value */
    public String getValue() {
        return m_value;
    }

    /** @param value the value */
    public void setValue(final String value) {
        m_value = value;
    }
}
