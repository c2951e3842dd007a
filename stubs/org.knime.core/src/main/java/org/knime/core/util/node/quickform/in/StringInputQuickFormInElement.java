/*
 * Stand-in for the desktop analytics platform's string input element
 * (a subclass of org.knime.core.util.node.quickform.in.AbstractQuickFormInElement): only the members this project calls.
 */
package org.knime.core.util.node.quickform.in;

/**
 * A form element holding a string the user enters.
 */
public class StringInputQuickFormInElement extends AbstractQuickFormInElement {

    private static final long serialVersionUID = 1L;

    /** @param label the label @param weight the weight @param value the value */
    public StringInputQuickFormInElement(final String label, final int weight, final String value) {
        super(label, weight, value);
    }
}
