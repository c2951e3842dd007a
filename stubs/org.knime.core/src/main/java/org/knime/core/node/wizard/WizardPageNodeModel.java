/*
 * Stand-in for the desktop analytics platform's wizard page (view) nodes
 * (node models implementing org.knime.core.node.wizard.WizardNode): only the members this project calls.
 */
package org.knime.core.node.wizard;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import org.knime.core.node.NodeModel;
import org.knime.core.node.dialog.ExternalNodeData;

/**
 * Wizard page node: the page shows the value of the node it follows (setting <code>label</code> names the page);
 * the selection made on the page is its value.
 */
public class WizardPageNodeModel extends NodeModel implements WizardNode {

    private ExternalNodeData m_input;

    private String m_selection;

    /** {@inheritDoc} */
    @Override
    public String getViewRepresentation() {
        final JsonObjectBuilder b = Json.createObjectBuilder().add("label", getSettings().getProperty("label", ""));
        final String value = m_input == null ? null : m_input.getStringValue();
        return (value == null ? b.addNull("value") : b.add("value", value)).build().toString();
    }

    /** {@inheritDoc} */
    @Override
    public void loadViewValue(final String selection) {
        m_selection = selection;
    }

    /** {@inheritDoc} */
    @Override
    public void configure(final ExternalNodeData input) {
        m_input = input;
    }

    /** {@inheritDoc} */
    @Override
    public ExternalNodeData execute(final ExternalNodeData input) throws Exception {
        m_input = input;
        return m_selection == null ? input : ExternalNodeData.builder("selection").stringValue(m_selection).build();
    }
}
