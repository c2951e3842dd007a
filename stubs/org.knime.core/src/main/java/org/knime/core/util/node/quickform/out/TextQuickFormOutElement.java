/*
 * Stand-in for the desktop analytics platform's text output element
 * (a subclass of org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement): only the members this project calls.
 */
package org.knime.core.util.node.quickform.out;

/**
 * A form element showing a text result.
 */
public class TextQuickFormOutElement extends AbstractQuickFormOutElement {

    private static final long serialVersionUID = 1L;

    /** @param label the label @param weight the weight @param value the value */
    public TextQuickFormOutElement(final String label, final int weight, final String value) {
        super(label, weight, value);
    }
}
