package com.talbetia.enterprise.server.rest.api.session;

import io.swagger.v3.oas.annotations.Hidden;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Interface to define the RESTful session handling API extension of the Server
 * resources.
 */
@Path("/session/")
@Hidden
@Deprecated
public interface Session {

    /**
     * Remove the current session.
     *
     * @return response
     */
    @DELETE
    Response deleteSession();

    /**
     * Get the JWT token for the current session.
     *
     * @param validUntil optional end of validity of the token
     * @return JWT token with Problem status code if an error occurred
     */
    @GET
    @Produces("application/jwt")
    Response getJwtToken(@QueryParam("validUntil")
    @DefaultValue("") String validUntil);

}
