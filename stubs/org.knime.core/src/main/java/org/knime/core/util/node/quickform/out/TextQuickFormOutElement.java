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

    /** @param label the label @param description the description @param weight the weight @param value the value */
    public TextQuickFormOutElement(final String label, final String description, final int weight,
        final String value) {
        super(label, description, weight, value);
    }
}
