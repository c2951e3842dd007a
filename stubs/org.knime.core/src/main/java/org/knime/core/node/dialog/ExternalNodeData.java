/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.dialog.ExternalNodeData): only the members this project calls.
 */
package org.knime.core.node.dialog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * Data passed into or out of a workflow through one of its input or output nodes: a JSON value, a string, or a
 * resource URL, under the node's parameter id.
 */
public class ExternalNodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The parameter id. */
    protected String m_id;

    /** The JSON value, or null. */
    protected transient JsonValue m_jsonValue;

    /** The resource, or null. */
    protected URL m_url;

    /** The string value, or null. */
    protected String m_stringValue;

    /** Empty data, for subclasses that fill the fields themselves. */
    protected ExternalNodeData() {
    }

    /**
     * @param id the parameter id
     * @return a builder for data of that id
     */
    public static Builder builder(final String id) {
        return new Builder(id);
    }

    /**
     * @param data data by parameter id
     * @param id a parameter id
     * @return the data of that id, or null
     */
    public static ExternalNodeData getData(final Map<String, ExternalNodeData> data, final String id) {
        return data.get(id);
    }

    /** @return the parameter id */
    public String getID() {
        return m_id;
    }

    /** @return the JSON value, or null */
    public JsonValue getJSONValue() {
        return m_jsonValue;
    }

    /** @return the resource, or null */
    public URL getResource() {
        return m_url;
    }

    /** @return the string value, or null */
    public String getStringValue() {
        return m_stringValue;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return m_id + ": " + (m_jsonValue != null ? m_jsonValue : m_stringValue != null ? m_stringValue : m_url);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(m_jsonValue != null ? m_jsonValue.toString() : null);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final String json = (String)in.readObject();
        if (json != null) {
            try (JsonReader reader = Json.createReader(new StringReader(json))) {
                m_jsonValue = reader.readValue();
            }
        }
    }

    /** Builds {@link ExternalNodeData}. */
    public static final class Builder {
        private final ExternalNodeData m_data = new ExternalNodeData();

        private Builder(final String id) {
            m_data.m_id = id;
        }

        /** @param value the JSON value @return this builder */
        public Builder jsonValue(final JsonValue value) {
            m_data.m_jsonValue = value;
            return this;
        }

        /** @param value the string value @return this builder */
        public Builder stringValue(final String value) {
            m_data.m_stringValue = value;
            return this;
        }

        /** @param url the resource @return this builder */
        public Builder resource(final URL url) {
            m_data.m_url = url;
            return this;
        }

        /** @return the data */
        public ExternalNodeData build() {
            return m_data;
        }
    }
}
