package com.talbetia.enterprise.server.rest.impl.providers.exception;

import com.talbetia.enterprise.utility.ExecutorException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link ExecutorException} with HTTP status INTERNAL_SERVER_ERROR and the exception's message.
 */
@Provider
public class ExecutorExceptionMapper implements ExceptionMapper<ExecutorException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final ExecutorException exception) {
        return Response.status(Status.INTERNAL_SERVER_ERROR).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
