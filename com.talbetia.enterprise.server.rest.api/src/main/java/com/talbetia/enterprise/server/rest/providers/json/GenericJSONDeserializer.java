/*
 * Reads a JSON or Mason request body into whatever Java type the resource method asks for. A
 * String target receives the raw body decoded as UTF-8. Any other target is bound through the
 * shared ObjectMapper, with a new NamespaceRegistry injected for Jackson creators that need one.
 * Unknown properties fail the read only when assertions are on for this class. An empty body
 * yields the value parsed from "{}", and malformed JSON becomes a 400 response carrying the
 * parser's message as plain text.
 */
package com.talbetia.enterprise.server.rest.providers.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * A generic JAX-RS compatible deserializer for all kinds of JSON entities, also those that are no Mason objects but
 * come as Mason (e.g. lists, as {@link GenericJSONSerializer} writes them).
 */
@Consumes({MediaType.APPLICATION_JSON, "application/vnd.mason+json"})
@Provider
public class GenericJSONDeserializer implements MessageBodyReader<Object>  {

    // Computed once when the class loads, so it is true only if the JVM was started with
    // assertions enabled for this class.
    private static final boolean ASSERTIONS_ENABLED = GenericJSONDeserializer.class.desiredAssertionStatus();

    private final ObjectMapper m_jsonMapper = ObjectMapperUtil.getInstance().getObjectMapper();

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        // Claims every target type, so the choice of this reader depends only on the media types
        // declared in @Consumes.
        return true;
    }

    /**
     * {@inheritDoc}
     * When {@link #ASSERTIONS_ENABLED} is `true` the deserialization will fail on unknown properties.
     * Otherwise, unknown properties are ignored.
     */
    @Override
    public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType, final MultivaluedMap<String, String> httpHeaders, final InputStream entityStream)
        throws IOException, WebApplicationException {
        // Only an exact String target skips JSON parsing; for example, a body of abc is returned
        // as the text abc.
        if (genericType.equals(String.class)) {
            return IOUtils.toString(entityStream, StandardCharsets.UTF_8);
        } else {
            final InjectableValues inject = new InjectableValues.Std().addValue(NamespaceRegistry.class, new NamespaceRegistry());
            ObjectReader reader =
                m_jsonMapper.readerFor(m_jsonMapper.constructType(genericType)).with(inject);

            // ObjectReader is immutable, so without() returns a new reader and the result has to
            // be assigned back.
            if (!ASSERTIONS_ENABLED) {
                reader = reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            }
            // Turning off AUTO_CLOSE_SOURCE keeps the request stream open when the try block
            // closes the parser.
            try (JsonParser jp = reader.getFactory().createParser(entityStream)) {
                jp.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
                // Reading ahead one token is harmless here, because readValue(jp) starts from the
                // parser's current token.
                if (jp.nextToken() == null) {
                    // empty input stream yields an empty instance
                    return reader.readValue("{}");
                }
                return reader.readValue(jp);
            }  catch (final JsonParseException ex) {
                // Only syntax errors are mapped to 400; binding errors and other IOExceptions pass
                // through unchanged.
                Response response = Response.status(Response.Status.BAD_REQUEST) //
                        .entity(ex.getMessage()) //
                        .type(MediaType.TEXT_PLAIN).build();
                throw new WebApplicationException(ex, response);
            }
        }
    }

}
