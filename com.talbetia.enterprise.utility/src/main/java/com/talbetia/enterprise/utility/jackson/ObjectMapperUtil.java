/*
 * Builds one Jackson ObjectMapper when the class loads and hands the same instance to every
 * caller. Besides plain beans, the mapper reads and writes Optional, java.time values, javax.json
 * values and Version.
 */
package com.talbetia.enterprise.utility.jackson;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;

import org.knime.core.util.Version;

/**
 * Holds the one {@link ObjectMapper} that reads and writes the JSON entities of client and server.
 */
public final class ObjectMapperUtil {

    private static final ObjectMapperUtil INSTANCE = new ObjectMapperUtil();

    private final ObjectMapper m_objectMapper;

    private ObjectMapperUtil() {
        // Dates are written as ISO text, not numbers. Beans without properties, such as
        // ExecutorExceptionBean, are written as an empty object instead of failing. Read dates
        // keep the offset given in the text rather than being shifted to the context's time zone.
        m_objectMapper = new ObjectMapper().registerModule(new Jdk8Module()).registerModule(new JavaTimeModule())
            .registerModule(new JSR353Module()).registerModule(versionModule()).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
    }

    /** Versions are written as their text, e.g. "4.12.0", and read from it. */
    private static SimpleModule versionModule() {
        // A Version is written through its toString and read back through new Version(value), so
        // its text form must round-trip.
        return new SimpleModule().addSerializer(Version.class, ToStringSerializer.instance)
            .addDeserializer(Version.class, new FromStringDeserializer<Version>(Version.class) {
                // Needed because Jackson deserializers are Serializable.
                private static final long serialVersionUID = 1L;

                @Override
                protected Version _deserialize(final String value, final DeserializationContext ctxt) {
                    return new Version(value);
                }
            });
    }

    /**
     * @return the single instance
     */
    public static ObjectMapperUtil getInstance() {
        // Created eagerly, so first access needs no locking.
        return INSTANCE;
    }

    /**
     * @return the shared object mapper
     */
    public ObjectMapper getObjectMapper() {
        // Shared by all callers, so reconfiguring it changes the behaviour for every other user.
        return m_objectMapper;
    }
}
