/*
 * Declares a POST endpoint that advances the job whose UUID is in the path to its next page,
 * taking that page's input as a JSON body bound to WizardInput.
 */
package com.talbetia.enterprise.server.rest.api.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WizardInput;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The Jersey resource for a WebPortal application launched from a job.
 *
 */
@Hidden
@Path("/v4/jobs/{uuid}/next-page")
@Produces({"application/vnd.mason+json", "application/json"})
public interface NextPage {

    // Only JSON bodies are accepted, so JAX-RS rejects other content types with 415. Both flags
    // bind false when absent: first as the primitive default, and async through its explicit
    // default. An absent timeout binds 600000, the largest default among these endpoints.
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    Response executeToNextPage(@PathParam("uuid") UUID uuid, WizardInput wizardInput, //
                               @QueryParam("first") boolean first, //
                               @QueryParam("async") @DefaultValue("false") boolean async, //
                               @QueryParam("timeout") @DefaultValue("600000") long timeout)
            throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException;
}
