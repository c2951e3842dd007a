/*
 * Turns any uncaught IOException into a 500 plain-text response that carries the message and, in a
 * header, the exception class name; @Provider lets the application's scan register it.
 */
package com.talbetia.enterprise.server.rest.impl.providers.exception;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.catalina.connector.ClientAbortException;

@Provider
public class IOExceptionMapper implements ExceptionMapper<IOException> {

    @Override
    public Response toResponse(IOException exception) {
        // A client abort is not logged, but a response is still built.
        if (!(exception instanceof ClientAbortException)) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, exception.getMessage(), exception);
        }
        // A trailing newline is appended, so a null message yields the body null followed by a
        // newline.
        return Response.status(Status.INTERNAL_SERVER_ERROR).entity(exception.getMessage() + "\n").
        type(MediaType.TEXT_PLAIN).
        header("Knime-Exception-Class",
                exception.getClass().getName())
        .build();
    }
}
