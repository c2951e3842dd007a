package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.server.mason.jackson.Views;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * A generic JAX-RS compatible serializer for all kinds of JSON entities.
 */
@Produces({"application/vnd.mason+json", MediaType.APPLICATION_JSON, "application/openapi+json"})
@Provider
public class GenericJSONSerializer implements MessageBodyWriter<Object> {

    private final ObjectMapper m_jsonMapper = ObjectMapperUtil.getInstance().getObjectMapper();

    private final Class<?> m_view;

    /**
     * Creates a serializer that writes the complete entities, with their Mason controls, errors and namespaces (as
     * the server answers).
     */
    public GenericJSONSerializer() {
        this(false);
    }

    /**
     * @param defaultView <code>true</code> to write only the properties of the default view, without Mason controls,
     *            errors and namespaces (as a client sends entities); <code>false</code> to write the complete entities
     */
    public GenericJSONSerializer(final boolean defaultView) {
        m_view = defaultView ? Views.Default.class : Views.Complete.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        // Raw content is left to the writers for streams, bytes and files; a JSON file given as a Path is copied.
        return !String.class.equals(type) && !InputStream.class.isAssignableFrom(type)
            && !StreamingOutput.class.isAssignableFrom(type) && !byte[].class.equals(type)
            && !File.class.isAssignableFrom(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize(final Object t, final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(final Object entity, final Class<?> type, final Type genericType,
        final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders,
        final OutputStream entityStream) throws IOException {
        if (entity instanceof Path) {
            Files.copy((Path)entity, entityStream);
            return;
        }
        m_jsonMapper.writerWithView(m_view).without(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .writeValue(entityStream, entity);
    }
}
