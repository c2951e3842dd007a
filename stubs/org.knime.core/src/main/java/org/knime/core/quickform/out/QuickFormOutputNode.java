/*
 * Stand-in for the desktop analytics platform's interface of the same name
 * (org.knime.core.quickform.out.QuickFormOutputNode): only the members this project calls.
 */
package org.knime.core.quickform.out;

import java.util.function.Predicate;

import org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement;

/**
 * A node whose result is shown through a form element.
 */
public interface QuickFormOutputNode {

    /** Keeps nodes whose setting <code>hidden</code> is not true. */
    Predicate<QuickFormOutputNode> NOT_HIDDEN_FILTER = n -> !n.isHidden();

    /** @return the form element with the node's result */
    AbstractQuickFormOutElement getQuickFormElement();

    /** @return whether the node is hidden from forms */
    boolean isHidden();
}
