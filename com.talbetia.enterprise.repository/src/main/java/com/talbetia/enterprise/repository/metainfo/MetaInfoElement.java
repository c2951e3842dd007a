package com.talbetia.enterprise.repository.metainfo;

/**
 * A single element of the meta info file.
 */
public class MetaInfoElement {
    
    /**
     * Fields may be null: the reading handler passes a null form or label when the element lacks
     * that attribute. The constructor takes form, label, value in that order.
     */
    private String m_label;
    private String m_value;
    private String m_form;
    
    public String getForm() {
        return m_form;
    }

    public void setForm(final String form) {
        this.m_form = form;
    }

    /**
     * @return The label
     */
    public String getLabel() {
        return m_label;
    }

    /**
     * 
     * @param label The label to set.
     */
    public void setLabel(final String label) {
        this.m_label = label;
    }

    /**
     * 
     * @return The value.
     */
    public String getValue() {
        return m_value;
    }

    /**
     * 
     * @param value The value to set.
     */
    public void setValue(final String value) {
        this.m_value = value;
    }
    
    /**
     * Creates a new element.
     * @param form The form of the element.
     * @param label The name of the element.
     * @param value The value of the element.
     */
    public MetaInfoElement(final String form, final String label, 
            final String value) {
        m_form = form;
        m_label = label;
        m_value = value;
    }

}
