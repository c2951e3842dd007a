/*
 * Stand-in for the desktop analytics platform's workflow summary (the workflow engine's structured description of a
 * workflow): written here for a workflow folder of the stand-in's format (see WorkflowPersistor).
 */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Writes the summary of a saved workflow: its name and version, its nodes in their order (id, name, kind, state,
 * settings) and its variables; with execution info also each executed node's run (start, end, execution time in ms,
 * output). In XML the members are elements, and the items of a list (e.g. <code>nodes</code>) elements named by the
 * list's name without its last letter (<code>node</code>).
 */
public final class WorkflowSummaryWriter {

    /** The formats of the summary. */
    public enum Format {
        /** a JSON object */
        JSON,
        /** an XML document with the root element <code>workflow</code> */
        XML
    }

    private WorkflowSummaryWriter() {
    }

    /**
     * @param workflowDir a workflow folder
     * @param format the format
     * @param includeExecutionInfo whether to describe the nodes' runs
     * @param out where the summary is written
     * @throws IOException if the folder is no readable workflow, or writing fails
     */
    public static void write(final File workflowDir, final Format format, final boolean includeExecutionInfo,
        final OutputStream out) throws IOException {
        final Element wf = WorkflowPersistor.readXml(new File(workflowDir, WorkflowPersistor.WORKFLOW_FILE));
        final JsonArrayBuilder nodes = Json.createArrayBuilder();
        final NodeList nl = wf.getElementsByTagName("node");
        for (int i = 0; i < nl.getLength(); i++) {
            final Element n = (Element)nl.item(i);
            final File nodeDir = new File(workflowDir, n.getAttribute("folder"));
            final Element desc = WorkflowPersistor.readXml(new File(nodeDir, WorkflowPersistor.NODE_FILE));
            final JsonArrayBuilder settings = Json.createArrayBuilder();
            WorkflowPersistor.readSettings(nodeDir).forEach((k, v) -> settings
                .add(Json.createObjectBuilder().add("name", k.toString()).add("value", v.toString())));
            final JsonObjectBuilder node = Json.createObjectBuilder().add("id", n.getAttribute("id"))
                .add("name", desc.getAttribute("name")).add("kind", desc.getAttribute("model"))
                .add("state", desc.hasAttribute("state") ? desc.getAttribute("state") : "CONFIGURED")
                .add("settings", settings);
            if (includeExecutionInfo && desc.hasAttribute("started")) {
                final Instant started = Instant.parse(desc.getAttribute("started"));
                final Instant finished = Instant.parse(desc.getAttribute("finished"));
                final JsonObjectBuilder output = Json.createObjectBuilder();
                final NodeList o = desc.getElementsByTagName("output");
                final NamedNodeMap attributes = o.getLength() > 0 ? o.item(0).getAttributes() : null;
                for (int j = 0; attributes != null && j < attributes.getLength(); j++) {
                    output.add(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                node.add("execution", Json.createObjectBuilder().add("startTime", started.toString())
                    .add("endTime", finished.toString())
                    .add("executionTime", Duration.between(started, finished).toMillis()).add("output", output));
            }
            nodes.add(node);
        }
        final JsonArrayBuilder variables = Json.createArrayBuilder();
        final NodeList vl = wf.getElementsByTagName("variable");
        for (int i = 0; i < vl.getLength(); i++) {
            final Element v = (Element)vl.item(i);
            variables.add(Json.createObjectBuilder().add("name", v.getAttribute("name"))
                .add("type", v.getAttribute("type")).add("value", v.getAttribute("value")));
        }
        final JsonObject summary = Json.createObjectBuilder()
            .add("name", wf.getAttribute("name").isEmpty() ? workflowDir.getName() : wf.getAttribute("name"))
            .add("version", wf.getAttribute("version")).add("nodes", nodes).add("variables", variables).build();
        if (format == Format.JSON) {
            Json.createWriter(out).write(summary);
            return;
        }
        final Document doc = WorkflowPersistor.newDocument();
        doc.appendChild(toXml(doc, "workflow", summary));
        try {
            final javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }

    private static Element toXml(final Document doc, final String name, final JsonValue value) {
        final Element e = doc.createElement(name);
        if (value instanceof JsonObject) {
            for (Map.Entry<String, JsonValue> member : ((JsonObject)value).entrySet()) {
                e.appendChild(toXml(doc, member.getKey(), member.getValue()));
            }
        } else if (value instanceof JsonArray) {
            for (JsonValue item : (JsonArray)value) {
                e.appendChild(toXml(doc, name.substring(0, name.length() - 1), item));
            }
        } else {
            e.setTextContent(value instanceof JsonString ? ((JsonString)value).getString() : value.toString());
        }
        return e;
    }
}
