/*
 * Steps a job's wizard back one page and returns the page that is then current. A previous page
 * must exist. The time spent resetting is deducted from the timeout before the current page is
 * fetched, so both calls share one budget.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.PreviousPage;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.time.Duration;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

public class PreviousPageImpl extends AbstractJobService implements PreviousPage {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response resetToPreviousPage(UUID jobId, long timeout) throws PermissionException, ExecutorException, TimeoutException {
        if (!m_jobManager.hasPage(jobId, false)) {
            throw new NoSuchElementException("No previous wizard page");
        }

        long start = System.currentTimeMillis();
        m_jobManager.resetToPreviousPage(jobId, Duration.ofMillis(timeout));
        // For example, timeout 2000 ms and a 500 ms reset leave 1500 ms for this fetch.
        String resString = m_jobManager.getCurrentPage(jobId, Duration.ofMillis(timeout - System.currentTimeMillis() + start));
        return addProfileLink(Response.ok()).entity(resString).build();
    }

}
