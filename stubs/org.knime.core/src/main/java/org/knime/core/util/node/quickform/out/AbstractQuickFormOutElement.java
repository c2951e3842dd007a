/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement): only the members this project calls.
 */
package org.knime.core.util.node.quickform.out;

import org.knime.core.util.node.quickform.AbstractQuickFormElement;

/**
 * A form element showing a result.
 */
public abstract class AbstractQuickFormOutElement extends AbstractQuickFormElement {

    private static final long serialVersionUID = 1L;

    /** @param label the label @param weight the weight @param value the value */
    protected AbstractQuickFormOutElement(final String label, final int weight, final String value) {
        super(label, weight, value);
    }
}
