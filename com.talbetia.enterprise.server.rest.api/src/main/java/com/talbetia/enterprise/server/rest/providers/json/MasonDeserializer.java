/*
 * Reads request bodies into MasonObject subclasses with Jackson. While it reads, it sets the
 * thread's context class loader to this class's loader and puts the previous loader back in
 * finally. Unknown properties are always ignored, and a shared problem handler gets other
 * deserialization problems. An optional lenient mode also accepts unresolved object ids and
 * invalid subtypes. An empty body throws an IOException, and malformed JSON becomes a 400
 * plain-text response.
 */
package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Declares the same media types as GenericJSONDeserializer, but this reader accepts only
 * MasonObject types.
 */
@Consumes({"application/vnd.mason+json", MediaType.APPLICATION_JSON})
@Provider
public class MasonDeserializer implements MessageBodyReader<MasonObject> {

    // Both the mapper and the problem handler are single instances shared by every request this
    // provider reads.
    private final ObjectMapper m_jsonMapper = ObjectMapperUtil.getInstance().getObjectMapper();
    private final MasonDeserializerProblemHandler m_problemHandler = new MasonDeserializerProblemHandler();

    // When true, the bodyReader below keeps Jackson's default failure on unresolved object ids and
    // invalid subtypes.
    private final boolean m_failOnUnkownTypes;

    /**
     * Default constructor, failing on unknown types.
     *
     * @see MasonDeserializer#MasonDeserializer(boolean)
     */
    public MasonDeserializer() {
        m_failOnUnkownTypes = true;
    }

    /**
     * @param failUnkownTypes If {@code false}, unresolved object ids and invalid subtypes do not make the
     *            deserialization fail.
     */
    public MasonDeserializer(final boolean failUnkownTypes) {
        m_failOnUnkownTypes = failUnkownTypes;
    }

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType,
        final Annotation[] annotations, final MediaType mediaType) {
        // Decides from the raw class alone, so a MasonObject subclass qualifies and any other type
        // is refused.
        return MasonObject.class.isAssignableFrom(type);
    }

    @SuppressWarnings("resource")
    @Override
    public MasonObject readFrom(final Class<MasonObject> type, final Type genericType,
        final Annotation[] annotations, final MediaType mediaType,
        final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream) throws IOException,
        WebApplicationException {

        final InjectableValues inject = new InjectableValues.Std().addValue(NamespaceRegistry.class, new NamespaceRegistry());
        MasonObject res;
        // Saves the current loader so the finally block can restore it even when reading throws.
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        try {
            // Unknown properties are ignored in both modes; only the two features dropped below
            // depend on the flag.
            final ObjectReader reader = m_jsonMapper.readerFor(type) //
                    .with(inject) //
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) //
                    .withHandler(this.m_problemHandler);
            final ObjectReader bodyReader = m_failOnUnkownTypes //
                ? reader
                : reader.without(DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS, //
                    DeserializationFeature.FAIL_ON_INVALID_SUBTYPE);

            try (JsonParser jp = bodyReader.getFactory().createParser(entityStream)) {
                jp.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
                // An empty body is an error here, unlike in GenericJSONDeserializer; this
                // IOException is not mapped to a 400.
                if (jp.nextToken() == null) {
                    throw new IOException("Input does not contain any content");
                } else {
                    res = bodyReader.readValue(jp);
                }
            }

        } catch (final JsonParseException ex) {
            // A trailing newline is added to the parser message in the plain-text 400 body.
            Response response = Response.status(Response.Status.BAD_REQUEST) //
                    .entity(ex.getMessage() + "\n") //
                    .type(MediaType.TEXT_PLAIN).build();
            throw new WebApplicationException(ex, response);

        } finally {
            // Restoring the loader keeps the swap from leaking into later work on a pooled
            // container thread.
            Thread.currentThread().setContextClassLoader(cl);
        }

        // Reached only when readValue has returned, so res is always assigned here.
        return res;
    }

}
