/*
 * Stand-in for the desktop analytics platform's container input node for raw HTTP requests
 * (a node model implementing org.knime.core.node.dialog.InputNode): only the members this project calls.
 */
package org.knime.core.node.dialog;

/**
 * Container input node of a raw HTTP request: its value is the request's body as a resource (setting
 * <code>resource</code>, whose last path segment names the file a body is copied to, default <code>body</code>) and
 * its content type as the JSON value <code>{"contentType": ..}</code> (setting <code>jsonValue</code>, null while none
 * is set). An external input replaces only the parts it has.
 */
public class RawHttpInputNodeModel extends ContainerInputNodeModel {

    /** A node without request: no content type, a body named <code>body</code>. */
    public RawHttpInputNodeModel() {
        getSettings().setProperty("resource", "file:body");
        getSettings().setProperty("jsonValue", "{\"contentType\":null}");
    }

    /** {@inheritDoc} */
    @Override
    public void setInputData(final ExternalNodeData input) {
        if (input.getResource() != null) {
            getSettings().setProperty("resource", input.getResource().toString());
        }
        if (input.getJSONValue() != null) {
            getSettings().setProperty("jsonValue", input.getJSONValue().toString());
        }
    }
}
