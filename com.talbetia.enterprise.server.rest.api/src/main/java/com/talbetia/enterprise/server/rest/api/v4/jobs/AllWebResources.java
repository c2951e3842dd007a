/*
 * Declares a GET endpoint listing the web resources of the job whose UUID is in the path; the
 * response is Mason JSON or plain JSON, chosen by the Accept header.
 */
package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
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
 * Hidden keeps this endpoint out of the generated OpenAPI document, but requests to the path are
 * still served.
 */
@Hidden
@Path("/v4/jobs/{uuid}/web-resources")
@Produces({"application/vnd.mason+json", "application/json"})
public interface AllWebResources {
    // Without a timeout query parameter, 60000 is bound.
    @GET
    Response listWebResources(@PathParam("uuid") UUID uuid, //
                             @QueryParam("timeout") @DefaultValue("60000") long timeout)
            throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException, IOException;
}
