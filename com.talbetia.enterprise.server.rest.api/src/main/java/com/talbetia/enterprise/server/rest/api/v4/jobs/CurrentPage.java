/*
 * Declares a GET endpoint that reads the current page of the job whose UUID is in the path,
 * answering in Mason JSON or plain JSON.
 */
package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * The Jersey resource for a WebPortal application launched from a job.
 *
 */
@Hidden
@Path("/v4/jobs/{uuid}/current-page")
@Produces({"application/vnd.mason+json", "application/json"})
public interface CurrentPage {

    // Without a timeout parameter, 10000 is bound. A malformed UUID or a non-numeric timeout fails
    // parameter conversion, which JAX-RS answers with 404 before this method runs.
    @GET
    Response getCurrentPage(@PathParam("uuid") UUID uuid, //
                            @QueryParam("timeout") @DefaultValue("10000") long timeout)
            throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException;
}
