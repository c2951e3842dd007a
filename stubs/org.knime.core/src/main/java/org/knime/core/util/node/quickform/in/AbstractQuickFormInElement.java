/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.node.quickform.in.AbstractQuickFormInElement): only the members this project calls.
 */
package org.knime.core.util.node.quickform.in;

import org.knime.core.util.node.quickform.AbstractQuickFormElement;

/**
 * A form element whose value the user enters.
 */
public abstract class AbstractQuickFormInElement extends AbstractQuickFormElement {

    private static final long serialVersionUID = 1L;

    /** @param label the label @param weight the weight @param value the value */
    protected AbstractQuickFormInElement(final String label, final int weight, final String value) {
        super(label, weight, value);
    }
}
