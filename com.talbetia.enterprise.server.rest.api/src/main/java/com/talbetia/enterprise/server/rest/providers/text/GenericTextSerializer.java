package com.talbetia.enterprise.server.rest.providers.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;

/**
 * Generic text serializer. The entity will be serialized using the {@link Object#toString()} method. The content type
 * will be <code>"text/plain;charset=" + charset</code> where <code>charset</code> is determined by the
 * <code>"Accept-Charset"</code> element in the media type or the <em>UTF-8</em> charset by default. The entity may also
 * be instances of {@link InputStream}, {@link File}, and {@link Path} to efficiently handle larger entities.
 */
@Produces(MediaType.TEXT_PLAIN)
@Provider
@SuppressWarnings("javadoc")
public class GenericTextSerializer implements MessageBodyWriter<Object> {

    @Override
    public long getSize(final Object t, final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        // Returning -1 tells JAX-RS the length is not known in advance.
        return -1;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        // StreamingOutput is excluded so another writer handles it instead of toString().
        return !StreamingOutput.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(final Object entity, final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream entityStream)
        throws IOException, WebApplicationException {
        // The charset comes from the media type's "Accept-Charset" parameter, defaulting to UTF-8;
        // the same value encodes the toString() bytes below.
        String charset = mediaType.getParameters().getOrDefault("Accept-Charset", "UTF-8");
        httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, mediaType + ";charset=" + charset);
        // A raw stream has no known length, so no Content-Length is set; this writer closes the
        // stream after copying.
        if (entity instanceof InputStream) {
            try (InputStream is = (InputStream)entity) {
                IOUtils.copyLarge(is, entityStream);
            }
        } else if (entity instanceof File) {
            // Headers are set before any body bytes are written, while they can still take effect.
            httpHeaders.putSingle(HttpHeaders.CONTENT_LENGTH, ((File)entity).length());
            try (InputStream is = new FileInputStream((File)entity)) {
                IOUtils.copyLarge(is, entityStream);
            }
        } else if (entity instanceof Path) {
            httpHeaders.putSingle(HttpHeaders.CONTENT_LENGTH, Files.size((Path)entity));
            try (InputStream is = Files.newInputStream((Path)entity)) {
                IOUtils.copyLarge(is, entityStream);
            }
        } else {
            // An unknown charset name makes getBytes throw UnsupportedEncodingException.
            entityStream.write(entity.toString().getBytes(charset));
        }
    }

}
