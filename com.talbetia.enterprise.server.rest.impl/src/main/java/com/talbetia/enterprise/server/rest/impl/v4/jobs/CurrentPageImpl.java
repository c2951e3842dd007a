/*
 * Returns the current wizard page of a job as a JSON body with a profile link. A missing page
 * surfaces as NoSuchElementException through the shared helper.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.CurrentPage;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.time.Duration;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Implementation of the endpoint that provides the current page of the wizard execution.
 */
public class CurrentPageImpl extends AbstractJobService implements CurrentPage {

    @Override
    public Response getCurrentPage(final UUID uuid, final long timeout)
        throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException {
        // The timeout is given in milliseconds, and the helper turns the manager's "No current
        // wizard page" error into NoSuchElementException.
        final String resString = getCurrentPageFromManager(uuid, Duration.ofMillis(timeout));
        // The page string is sent as-is with the JSON media type, without being parsed or checked
        // here.
        return addProfileLink(//
           Response.ok()//
                  .type(MediaType.APPLICATION_JSON_TYPE)//
                  .entity(resString))//
               .build();
    }

}
