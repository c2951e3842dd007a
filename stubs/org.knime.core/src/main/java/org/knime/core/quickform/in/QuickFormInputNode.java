/*
 * Stand-in for the desktop analytics platform's interface of the same name
 * (org.knime.core.quickform.in.QuickFormInputNode): only the members this project calls.
 */
package org.knime.core.quickform.in;

import java.util.function.Predicate;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.util.node.quickform.in.AbstractQuickFormInElement;

/**
 * A node whose value is entered through a form element.
 */
public interface QuickFormInputNode {

    /** Keeps nodes whose setting <code>hidden</code> is not true. */
    Predicate<QuickFormInputNode> NOT_HIDDEN_FILTER = n -> !n.isHidden();

    /** @return the form element with the node's current value */
    AbstractQuickFormInElement getQuickFormElement();

    /**
     * @param element a form element with the value to take
     * @throws InvalidSettingsException if the element does not fit the node
     */
    void loadFromQuickFormElement(AbstractQuickFormInElement element) throws InvalidSettingsException;

    /** @return whether the node is hidden from forms */
    boolean isHidden();
}
