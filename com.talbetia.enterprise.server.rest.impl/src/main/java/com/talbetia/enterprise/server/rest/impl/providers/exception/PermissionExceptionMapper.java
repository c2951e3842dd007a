/*
 * Converts a PermissionException into a 403 answer whose plain-text body is the message plus a
 * newline; a null message is written as "null". The header with the exception's runtime class name
 * tells a refused right apart from other failures.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import com.talbetia.enterprise.utility.PermissionException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link PermissionException} with HTTP status FORBIDDEN and the exception's message.
 */
@Provider
public class PermissionExceptionMapper implements ExceptionMapper<PermissionException> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response toResponse(final PermissionException exception) {
        return Response.status(Status.FORBIDDEN).entity(exception.getMessage() + "\n").type(MediaType.TEXT_PLAIN)
            .header("Knime-Exception-Class", exception.getClass().getName()).build();
    }
}
