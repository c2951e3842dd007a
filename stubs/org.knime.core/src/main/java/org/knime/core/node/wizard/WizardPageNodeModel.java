/*
 * Stand-in for the desktop analytics platform's wizard page (view) nodes
 * (node models implementing org.knime.core.node.wizard.WizardNode): only the members this project calls.
 */
package org.knime.core.node.wizard;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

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
        final JsonValue json = m_input == null ? null : m_input.getJSONValue();
        if (json != null) {
            return b.add("value", json).build().toString();
        }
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
        if (m_selection == null) {
            return input;
        }
        // a selection given as JSON stays JSON; any other text is passed on as it is
        try (JsonReader reader = Json.createReader(new StringReader(m_selection))) {
            return ExternalNodeData.builder("selection").jsonValue(reader.readValue()).build();
        } catch (JsonException ex) {
            return ExternalNodeData.builder("selection").stringValue(m_selection).build();
        }
    }
}
