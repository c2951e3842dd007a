/*
 * Turns a WebApplicationException into a response, passing it to a dedicated mapper when its cause
 * is a permission, executor or timeout exception. Any other cause keeps the exception's own
 * response and gains a header with the exception class name.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException throwable) {
        // The first matching cause type wins, and a new delegate mapper is created on each call.
        if (throwable.getCause() instanceof PermissionException) {
            return (new PermissionExceptionMapper()).toResponse((PermissionException)throwable.getCause());
        } else if (throwable.getCause() instanceof ExecutorException) {
            return (new ExecutorExceptionMapper()).toResponse((ExecutorException)throwable.getCause());
        } else if (throwable.getCause() instanceof TimeoutException) {
            return (new TimeoutExceptionMapper()).toResponse((TimeoutException)throwable.getCause());
        }

        // fromResponse copies the original status, entity and headers; the header names the
        // wrapper's class, not the cause's.
        return Response.fromResponse(throwable.getResponse()).header("Knime-Exception-Class",
                throwable.getClass().getName()).build();
    }
}
