/*
 * Resources throw NoSuchElementException for a missing item, such as an unknown executor id or
 * token. The answer becomes 404 with a plain-text body of the message and a trailing newline (a
 * null message prints as "null"), plus a header with the thrown class's full name.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import java.util.NoSuchElementException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link NoSuchElementException} with HTTP status NOT_FOUND and the exception's message.
 */
@Provider
public class NoSuchElementExceptionMapper implements ExceptionMapper<NoSuchElementException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final NoSuchElementException exception) {
        return Response.status(Status.NOT_FOUND).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
