/*
 * A TimeoutException becomes a 504 answer, for example the one thrown when a started process does
 * not listen on its port in time. The body is the message and a newline as plain text, with a null
 * message written as "null", and the exception-class header is added.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link TimeoutException} with HTTP status GATEWAY_TIMEOUT and the exception's message.
 */
@Provider
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final TimeoutException exception) {
        return Response.status(Status.GATEWAY_TIMEOUT).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
