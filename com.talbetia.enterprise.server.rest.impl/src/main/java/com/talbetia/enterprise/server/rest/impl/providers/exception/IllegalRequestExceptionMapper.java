/*
 * Maps an IllegalRequestException to a 400 plain-text body holding its message and a newline; a
 * null message is written as the text "null". It also adds the exception-class header with the
 * runtime class's full name, which tells this 400 apart from other 400 answers.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import com.talbetia.enterprise.utility.IllegalRequestException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link IllegalRequestException} with HTTP status BAD_REQUEST and the exception's message.
 */
@Provider
public class IllegalRequestExceptionMapper implements ExceptionMapper<IllegalRequestException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final IllegalRequestException exception) {
        return Response.status(Status.BAD_REQUEST).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
