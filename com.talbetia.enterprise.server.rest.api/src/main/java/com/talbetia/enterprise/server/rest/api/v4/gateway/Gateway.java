package com.talbetia.enterprise.server.rest.api.v4.gateway;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST endpoint for the JSON-RPC gateway of a job.
 */
@Path("/v4/jobs/{uuid}/gateway")
@Hidden
public interface Gateway {

    /**
     * Handles a raw JSON-RPC request body for the given job.
     *
     * @param jobId The job's ID
     * @param body The raw request body
     * @return the JSON response
     */
    @POST
    @Path("/jsonrpc")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    Response jsonrpc(@PathParam(value = "uuid") final UUID jobId, final byte[] body);
}
