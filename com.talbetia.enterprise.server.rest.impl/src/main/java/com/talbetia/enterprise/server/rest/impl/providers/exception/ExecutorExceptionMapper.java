package com.talbetia.enterprise.server.rest.impl.providers.exception;

import com.talbetia.enterprise.utility.ExecutorException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.knime.core.node.InvalidSettingsException;

/**
 * Answers a {@link ExecutorException} with HTTP status INTERNAL_SERVER_ERROR, or BAD_REQUEST where invalid settings
 * caused it, and the exception's message.
 */
@Provider
public class ExecutorExceptionMapper implements ExceptionMapper<ExecutorException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final ExecutorException exception) {
        // settings the request gave (e.g. an input parameter no input node has) are the client's fault
        final Status status = exception.getCause() instanceof InvalidSettingsException ? Status.BAD_REQUEST
            : Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
