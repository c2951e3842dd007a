package com.talbetia.enterprise.slave.api.serialization;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.net.URL;

import javax.json.JsonValue;

import org.knime.core.node.dialog.ExternalNodeData;

/**
 * {@link ExternalNodeData} that can be written to and read from an object stream.
 */
public class SerializableExternalNodeData extends ExternalNodeData implements Externalizable {

    private static final long serialVersionUID = 9202646019119523903L;

    /**
     * One shared mapper with JSR353Module registered so Jackson can build javax.json JsonValue
     * instances; ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JSR353Module());

    /**
     * needed by {@link Externalizable} to initialize this instance using data from the stream
     */
    public SerializableExternalNodeData() {
        // nothing to do
    }

    /**
     * create a new ExternalNodeData object that is serializable by copying the values of the given data
     * @param copy
     */
    public SerializableExternalNodeData(final ExternalNodeData copy) {
        m_id = copy.getID();
        m_jsonValue = copy.getJSONValue();
        m_url = copy.getResource();
        m_stringValue = copy.getStringValue();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Write order must match readExternal field by field. The id goes through writeUTF, so it
        // must not be null.
        out.writeUTF(m_id);
        // The JSON text uses the long-string variant, the URL and string value the plain one;
        // readExternal must use the matching readers in the same order.
        ServerUtils.writeLongStringCheckNull(out, m_jsonValue != null ? m_jsonValue.toString() : null);
        ServerUtils.writeStringCheckNull(out, m_url != null ? m_url.toString() : null);
        ServerUtils.writeStringCheckNull(out, m_stringValue != null ? m_stringValue : null);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        m_id = in.readUTF();

        String jsonString = ServerUtils.readLongStringCheckNull(in);
        if (jsonString != null) {
            m_jsonValue = parseJSONValue(jsonString);
        }
        String urlString = ServerUtils.readStringCheckNull(in);
        if (urlString != null) {
            // Malformed text throws MalformedURLException, an IOException, out of readExternal.
            m_url = new URL(urlString);
        }
        m_stringValue = ServerUtils.readStringCheckNull(in);
    }


    /**
     * Parses the given JSON string into a {@link JsonValue}.
     */
    private static JsonValue parseJSONValue(final String json) throws IOException {
        // javax.json finds its provider through the context class loader, which need not see the
        // implementation. The loader is swapped for the parse and restored in finally, even when
        // parsing throws.
        Thread currentThread = Thread.currentThread();
        ClassLoader contextClassLoader = currentThread.getContextClassLoader();
        // set context classloader to the classloader of the JSON API
        currentThread.setContextClassLoader(JsonValue.class.getClassLoader());

        try {
            JsonFactory jsonFactory = MAPPER.getFactory();
            JsonParser parser = jsonFactory.createParser(new StringReader(json));
            return MAPPER.readValue(parser, JsonValue.class);
        } finally {
            currentThread.setContextClassLoader(contextClassLoader);
        }

    }
}
