/*
 * Wraps a JsonObject so it can cross an object stream: every JsonObject and Map call is forwarded
 * unchanged to the wrapped instance, while writeExternal and readExternal move it as JSON text. On
 * writing, the object is turned into its JSON string; on reading, that string is parsed back into
 * a new JsonObject, which becomes the delegate. Callers therefore see the same keys and values on
 * both sides, but the receiving side holds a freshly parsed object rather than the sender's
 * instance.
 */
package com.talbetia.enterprise.slave.api.serialization;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.spi.JsonProvider;

public final class JsonObjectExternalizable implements JsonObject, Externalizable {

    private static final long serialVersionUID = 86174912714571L;

    /**
     * Holds all the state; Externalizable writes only what writeExternal emits, so the field's own
     * serialization is never used.
     */
    transient private JsonObject m_delegate;

    /**
     * Public no-argument constructor needed by Externalizable; the delegate stays null until
     * readExternal runs, so any other call before then throws NullPointerException.
     */
    public JsonObjectExternalizable() {
    }

    /**
     * The given object is used directly, not copied, so changes made through either reference show
     * in both.
     */
    public JsonObjectExternalizable(final JsonObject delegateTo) {
        m_delegate = delegateTo;
    }

    @Override
    public JsonArray getJsonArray(final String name) {
        return m_delegate.getJsonArray(name);
    }

    @Override
    public int size() {
        return m_delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return m_delegate.isEmpty();
    }

    @Override
    public JsonObject getJsonObject(final String name) {
        return m_delegate.getJsonObject(name);
    }

    @Override
    public boolean containsKey(final Object key) {
        return m_delegate.containsKey(key);
    }

    @Override
    public JsonNumber getJsonNumber(final String name) {
        return m_delegate.getJsonNumber(name);
    }

    @Override
    public boolean containsValue(final Object value) {
        return m_delegate.containsValue(value);
    }

    @Override
    public JsonString getJsonString(final String name) {
        return m_delegate.getJsonString(name);
    }

    @Override
    public String getString(final String name) {
        return m_delegate.getString(name);
    }

    @Override
    public JsonValue get(final Object key) {
        return m_delegate.get(key);
    }

    @Override
    public ValueType getValueType() {
        return m_delegate.getValueType();
    }

    @Override
    public String toString() {
        return m_delegate.toString();
    }

    @Override
    public String getString(final String name, final String defaultValue) {
        return m_delegate.getString(name, defaultValue);
    }

    @Override
    public int getInt(final String name) {
        return m_delegate.getInt(name);
    }

    @Override
    public int getInt(final String name, final int defaultValue) {
        return m_delegate.getInt(name, defaultValue);
    }

    @Override
    public JsonValue put(final String key, final JsonValue value) {
        return m_delegate.put(key, value);
    }

    @Override
    public boolean getBoolean(final String name) {
        return m_delegate.getBoolean(name);
    }

    @Override
    public boolean getBoolean(final String name, final boolean defaultValue) {
        return m_delegate.getBoolean(name, defaultValue);
    }

    @Override
    public JsonValue remove(final Object key) {
        return m_delegate.remove(key);
    }

    @Override
    public boolean isNull(final String name) {
        return m_delegate.isNull(name);
    }

    @Override
    public void putAll(final Map<? extends String, ? extends JsonValue> map) {
        m_delegate.putAll(map);
    }

    @Override
    public void clear() {
        m_delegate.clear();
    }

    @Override
    public Set<String> keySet() {
        return m_delegate.keySet();
    }

    @Override
    public Collection<JsonValue> values() {
        return m_delegate.values();
    }

    @Override
    public Set<java.util.Map.Entry<String, JsonValue>> entrySet() {
        return m_delegate.entrySet();
    }

    /**
     * Equality and hash code follow the delegate, so a wrapper compares equal to the JsonObject it
     * wraps.
     */
    @Override
    public boolean equals(final Object o) {
        return m_delegate.equals(o);
    }

    @Override
    public int hashCode() {
        return m_delegate.hashCode();
    }

    /**
     * writeUTF caps the encoded text at 65535 bytes; larger JSON objects fail here with an
     * UTFDataFormatException.
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeUTF(m_delegate.toString());
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        String json = in.readUTF();
        // readObject requires the text to be a JSON object; try-with-resources closes the reader
        // even if parsing fails.
        try (JsonReader reader = JsonProvider.provider().createReader(new StringReader(json))) {
            m_delegate = reader.readObject();
        }
    }

}
