/*
 * The token resource wraps failures of the token store in this exception, and they reach the
 * client as 409. The plain-text body is the message and a newline, and the exception-class header
 * is set; a token name that is already taken therefore reads as a conflict, not a server error.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import com.talbetia.enterprise.utility.WorkflowAutenticationTokenException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link WorkflowAutenticationTokenException} with HTTP status CONFLICT and the exception's message.
 */
@Provider
public class WorkflowAutenticationTokenExceptionMapper implements ExceptionMapper<WorkflowAutenticationTokenException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final WorkflowAutenticationTokenException exception) {
        return Response.status(Status.CONFLICT).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
