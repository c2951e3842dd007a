/*
 * Stand-in for the desktop analytics platform's container input node
 * (a node model implementing org.knime.core.node.dialog.InputNode): only the members this project calls.
 */
package org.knime.core.node.dialog;

import java.io.StringReader;
import java.net.URL;

import javax.json.Json;
import javax.json.JsonReader;

import org.knime.core.node.NodeModel;

/**
 * Container input node: its value is the one in its settings (<code>parameterName</code>, <code>stringValue</code>,
 * <code>jsonValue</code>, <code>resource</code>), which an external input replaces.
 */
public class ContainerInputNodeModel extends NodeModel {

    /** @return the parameter name */
    public String getParameterName() {
        return getSettings().getProperty("parameterName", "input");
    }

    /**
     * @return the value in the settings
     * @throws Exception if a value in the settings is malformed
     */
    public ExternalNodeData getInputData() throws Exception {
        final ExternalNodeData.Builder b = ExternalNodeData.builder(getParameterName())
            .stringValue(getSettings().getProperty("stringValue"));
        final String json = getSettings().getProperty("jsonValue");
        if (json != null) {
            try (JsonReader r = Json.createReader(new StringReader(json))) {
                b.jsonValue(r.readValue());
            }
        }
        final String resource = getSettings().getProperty("resource");
        return b.resource(resource == null ? null : new URL(resource)).build();
    }

    /** @param input the value set as external input, replacing the one in the settings */
    public void setInputData(final ExternalNodeData input) {
        set("stringValue", input.getStringValue());
        set("jsonValue", input.getJSONValue());
        set("resource", input.getResource());
    }

    private void set(final String key, final Object value) {
        if (value == null) {
            getSettings().remove(key);
        } else {
            getSettings().setProperty(key, value.toString());
        }
    }

    /** {@inheritDoc} */
    @Override
    public ExternalNodeData execute(final ExternalNodeData input) throws Exception {
        return getInputData();
    }
}
