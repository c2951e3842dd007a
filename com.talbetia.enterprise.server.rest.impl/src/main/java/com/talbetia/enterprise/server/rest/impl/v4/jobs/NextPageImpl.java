/*
 * Implements the REST call that advances a job's wizard to its next page. The input is serialized
 * to a JSON string and passed to the job manager, either synchronously or asynchronously, and any
 * message that comes back means the step was rejected. After a synchronous step, the new current
 * page is fetched within whatever remains of the same timeout, or 204 is returned when no page
 * remains.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.server.rest.api.v4.jobs.NextPage;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WizardInput;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.jackson.ObjectMapperUtil;

import java.time.Duration;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class NextPageImpl extends AbstractJobService implements NextPage {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response executeToNextPage(UUID jobId, WizardInput input, boolean initialExecution, boolean async, long timeout)
            throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException {

        // Only the initial execution may run without a current page; every later call needs one to
        // advance from.
        if (!initialExecution && !m_jobManager.hasPage(jobId, true)) {
            throw new NoSuchElementException("No current wizard page");
        }

        ObjectMapper mapper = ObjectMapperUtil.getInstance().getObjectMapper();
        String inputString;
        try {
            inputString = mapper.writeValueAsString(input);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Could not parse input json.");
        }

        long start = System.currentTimeMillis();
        Optional<String> resString;
        if (async) {
            resString = m_jobManager.asyncExecuteToNextPage(jobId, inputString, initialExecution,
                Duration.ofMillis(timeout));
        } else {
            resString = m_jobManager.syncExecuteToNextPage(jobId, inputString, initialExecution,
                Duration.ofMillis(timeout));
        }
        // A present value is an error message from the job manager, not a result, and it is
        // surfaced as IllegalArgumentException.
        if (resString.isPresent()) {
            throw new IllegalArgumentException(resString.get());
        }

        if (!async) {
            if (m_jobManager.hasPage(jobId, true)) {
                // The page fetch gets only the time left of the overall budget: with timeout 5000
                // ms and a step that took 1200 ms, it gets 3800 ms.
                return addProfileLink(Response.ok().type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(getCurrentPageFromManager(jobId, Duration.ofMillis(timeout - System.currentTimeMillis() + start))))
                        .build();
            } else {
                // finished executing the workflow
                return addProfileLink(Response.noContent()).build();
            }
        } else {
            // An asynchronous step returns 200 at once, and the response carries no page.
            return addProfileLink(Response.ok()).build();
        }
    }

}
