/*
 * Declares a POST endpoint that steps the job whose UUID is in the path back to its previous page.
 */
package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Hidden
@Path("/v4/jobs/{uuid}/previous-page")
@Produces({"application/vnd.mason+json", "application/json"})
public interface PreviousPage {
    // The request carries no body and declares no Consumes type. Only the UUID and timeout are
    // read, and 10000 is bound when timeout is absent.
    @POST
    Response resetToPreviousPage(@PathParam("uuid") UUID uuid, //
                                 @QueryParam("timeout") @DefaultValue("10000") long timeout)
            throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException;
}
