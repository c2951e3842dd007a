/*
 * Stand-in for the desktop analytics platform's text output quickform node
 * (a node model implementing org.knime.core.quickform.out.QuickFormOutputNode): only the members this project calls.
 */
package org.knime.core.quickform.out;

import org.knime.core.node.NodeModel;
import org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement;
import org.knime.core.util.node.quickform.out.TextQuickFormOutElement;

/**
 * Text output quickform: shows the value of the node it follows (settings <code>label</code>,
 * <code>weight</code>, <code>hidden</code>).
 */
public class TextOutputQuickFormNodeModel extends NodeModel implements QuickFormOutputNode {

    /** {@inheritDoc} */
    @Override
    public AbstractQuickFormOutElement getQuickFormElement() {
        return new TextQuickFormOutElement(getSettings().getProperty("label", ""),
            Integer.parseInt(getSettings().getProperty("weight", "1")),
            getOutput() == null ? null : getOutput().getStringValue());
    }

    /** {@inheritDoc} */
    @Override
    public boolean isHidden() {
        return Boolean.parseBoolean(getSettings().getProperty("hidden"));
    }
}
