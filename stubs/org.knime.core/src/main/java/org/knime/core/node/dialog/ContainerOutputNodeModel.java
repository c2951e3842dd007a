/*
 * Stand-in for the desktop analytics platform's container output node
 * (a node model implementing org.knime.core.node.dialog.OutputNode): only the members this project calls.
 */
package org.knime.core.node.dialog;

import org.knime.core.node.NodeModel;

/**
 * Container output node: its value is the value of the node it follows, under its parameter name (setting
 * <code>parameterName</code>).
 */
public class ContainerOutputNodeModel extends NodeModel {

    /** @return the parameter name */
    public String getParameterName() {
        return getSettings().getProperty("parameterName", "output");
    }

    /** {@inheritDoc} */
    @Override
    public ExternalNodeData execute(final ExternalNodeData input) throws Exception {
        if (input == null) {
            throw new IllegalStateException("No value to pass on: the container output follows no node");
        }
        return ExternalNodeData.builder(getParameterName()).stringValue(input.getStringValue())
            .jsonValue(input.getJSONValue()).resource(input.getResource()).build();
    }

    /** @return the output, with only the parameter name while the node is not executed */
    public ExternalNodeData getExternalOutput() {
        return getOutput() != null ? getOutput() : ExternalNodeData.builder(getParameterName()).build();
    }
}
