/*
 * Stand-in for the desktop analytics platform's string input quickform node
 * (a node model implementing org.knime.core.quickform.in.QuickFormInputNode): only the members this project calls.
 */
package org.knime.core.quickform.in;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeModel;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.node.quickform.in.AbstractQuickFormInElement;
import org.knime.core.util.node.quickform.in.StringInputQuickFormInElement;

/**
 * String input quickform: its value is the string entered (settings <code>label</code>,
 * <code>weight</code>, <code>hidden</code>, <code>value</code>); stepping stops before it.
 */
public class StringInputQuickFormNodeModel extends NodeModel implements QuickFormInputNode {

    /** {@inheritDoc} */
    @Override
    public AbstractQuickFormInElement getQuickFormElement() {
        return new StringInputQuickFormInElement(getSettings().getProperty("label", ""),
            Integer.parseInt(getSettings().getProperty("weight", "1")), getSettings().getProperty("value"));
    }

    /** {@inheritDoc} */
    @Override
    public void loadFromQuickFormElement(final AbstractQuickFormInElement element) throws InvalidSettingsException {
        if (!(element instanceof StringInputQuickFormInElement)) {
            throw new InvalidSettingsException("Not a string input element: " + element);
        }
        if (element.getValue() == null) {
            getSettings().remove("value");
        } else {
            getSettings().setProperty("value", element.getValue());
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isHidden() {
        return Boolean.parseBoolean(getSettings().getProperty("hidden"));
    }

    /** {@inheritDoc} */
    @Override
    public ExternalNodeData execute(final ExternalNodeData input) throws Exception {
        return ExternalNodeData.builder(getSettings().getProperty("label", ""))
            .stringValue(getSettings().getProperty("value")).build();
    }
}
