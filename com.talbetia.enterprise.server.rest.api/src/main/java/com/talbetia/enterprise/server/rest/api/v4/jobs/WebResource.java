/*
 * Declares a GET endpoint returning a single resource of the job whose UUID is in the path; the
 * wildcard Produces leaves the response media type to the implementation.
 */
package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The Jersey resource to download a resource that is part of a job.
 *
 */
@Hidden
@Path("/v4/jobs/{uuid}/web-resources/{resourceId:[^:]*}")
@Produces(MediaType.WILDCARD)
public interface WebResource {
    /**
     * The resourceId template matches any characters except a colon, slashes included, so an ID
     * can span several path segments.
     */
    @GET
    Response getResource(@PathParam("uuid") final UUID uuid, //
                         @PathParam("resourceId") final String resourceId) //
            throws PermissionException, NoSuchElementException, ExecutorException, IOException;
}
