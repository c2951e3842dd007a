/*
 * Stand-in for the desktop analytics platform's container output node for raw HTTP responses
 * (a node model implementing org.knime.core.node.dialog.OutputNode): only the members this project calls.
 */
package org.knime.core.node.dialog;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Container output node of a raw HTTP response: its value is the resource of the node it follows, the response's
 * body, with the content type <code>{"contentType": ..}</code> of the setting <code>contentType</code>, else of the
 * node it follows (as a raw HTTP input gives it), else null.
 */
public class RawHttpOutputNodeModel extends ContainerOutputNodeModel {

    /** {@inheritDoc} */
    @Override
    public ExternalNodeData execute(final ExternalNodeData input) throws Exception {
        if ((input == null) || (input.getResource() == null)) {
            throw new IllegalStateException("No body to answer: the node before gives no resource");
        }
        final JsonValue given =
            input.getJSONValue() instanceof JsonObject ? ((JsonObject)input.getJSONValue()).get("contentType") : null;
        final String type = getSettings().getProperty("contentType",
            given instanceof JsonString ? ((JsonString)given).getString() : null);
        return ExternalNodeData.builder(getParameterName()).resource(input.getResource())
            .jsonValue(contentType(type)).build();
    }

    /** {@inheritDoc} While the node is not executed, the content type is null. */
    @Override
    public ExternalNodeData getExternalOutput() {
        return getOutput() != null ? getOutput()
            : ExternalNodeData.builder(getParameterName()).jsonValue(contentType(null)).build();
    }

    private static JsonValue contentType(final String type) {
        return (type == null ? Json.createObjectBuilder().addNull("contentType")
            : Json.createObjectBuilder().add("contentType", type)).build();
    }
}
