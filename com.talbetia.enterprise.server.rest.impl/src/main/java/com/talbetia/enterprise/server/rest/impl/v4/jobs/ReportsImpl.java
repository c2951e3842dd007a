/*
 * Renders a job's report in a format chosen by the client and returns it as an attachment. The
 * format string must match an RptOutputFormat constant name exactly, or the request is rejected. A
 * read view is held only long enough to check the ETag and build the headers. Rendering happens
 * after the view is closed, with the configured default timeout when the caller passes a negative
 * one.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.jobs.instances.ReadOnlyWorkflowInstanceView;
import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.server.rest.api.v4.jobs.Reports;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

public class ReportsImpl extends AbstractRESTService implements Reports {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response renderReport(UUID uuid, String format, long timeout)
            throws PermissionException, ExecutorException, IllegalRequestException, TimeoutException {
        RptOutputFormat reportFormat;
        try {
            reportFormat = RptOutputFormat.valueOf(format);
        } catch (IllegalArgumentException ex) {
            throw new IllegalRequestException("Unsupported report format: " + format);
        }
        WorkflowInstance wi = m_jobManager.getWorkflowInstanceFromId(uuid);
        ResponseBuilder responseBuilder;
        try (final ReadOnlyWorkflowInstanceView view = wi.openReadView()) {
            // The format is appended to the hex activity counter so that each format gets its own
            // tag: counter 255 with format F gives "ffF".
            EntityTag eTag = new EntityTag(Long.toHexString(view.getLastActivityTime().getCounter()) + format);
            responseBuilder = m_restRequest.evaluatePreconditions(eTag);
            if (responseBuilder != null) {
                return responseBuilder.build();
            }
            responseBuilder = addProfileLink(Response.ok().type(reportFormat.getMimeType())
                .header("Content-Disposition", "attachment; filename=\"report." + reportFormat.getExtension() + "\"")
                .tag(eTag));
        }
        Duration reportTimeout =
            Duration.ofMillis(timeout < 0 ? m_serverConfig.getDefaultReportTimeout() : timeout);
        // The whole report is held in memory as a byte array before the response is sent.
        byte[] contents = m_jobManager.renderReport(uuid, reportFormat, reportTimeout);
        return responseBuilder.entity(contents).build();
    }
}
