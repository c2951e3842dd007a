package com.talbetia.enterprise.server.rest.api.v4;

import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Hidden from the generated API docs, and answers in plain text only. If an instance is already
 * running on the configured port, a call returns an information text instead of an error.
 */
@Hidden
@Path("/v4/novnc")
@Produces(MediaType.TEXT_PLAIN)
public interface NoVNC {

    /**
     * Start local NoVNC instance if not yet running on the port in the config
     *
     * @return information on the start, i.e. information text if it was already started; error
     *         otherwise
     * @throws PermissionException
     * @throws TimeoutException
     * @throws IOException
     */
    @GET
    Response startNoVNC() throws IOException, TimeoutException, PermissionException;

}
