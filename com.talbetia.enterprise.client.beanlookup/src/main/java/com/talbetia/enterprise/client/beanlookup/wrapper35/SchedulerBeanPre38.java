/*
 * Adapts an older server's scheduler bean to the SchedulerBeanRemote calls, turning each request
 * into the wrapped bean's simpler arguments and each outcome into the response type the newer
 * interface returns. Schedule and cancel delegate to the wrapped bean and set success only after
 * it returns; anything it throws becomes the response's server message instead of propagating.
 * Listing jobs never reaches the wrapped bean. Every response carries the request's client
 * protocol version.
 */
package com.talbetia.enterprise.client.beanlookup.wrapper35;

import com.talbetia.enterprise.client.api.ExecutionSchedulerBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.schedulerbean.CancelSchedExecRequest;
import com.talbetia.enterprise.client.api.schedulerbean.CancelSchedExecResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ICancelSchedExecResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ISchedJobInfoResponse;
import com.talbetia.enterprise.client.api.schedulerbean.IScheduleExecutionResponse;
import com.talbetia.enterprise.client.api.schedulerbean.SchedJobInfoRequest;
import com.talbetia.enterprise.client.api.schedulerbean.SchedJobInfoResponse;
import com.talbetia.enterprise.client.api.schedulerbean.ScheduleExecutionRequest;
import com.talbetia.enterprise.client.api.schedulerbean.ScheduleExecutionResponse;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.beanlookup.ServerContext;

import java.util.List;

/**
 * Wrapper around the {@link ExecutionSchedulerBeanRemote} of older servers, which cannot list scheduled jobs.
 */
public class SchedulerBeanPre38 implements SchedulerBeanRemote {

    /**
     * Receives the schedule and cancel calls; getScheduledJobInfo never uses it.
     */
    private final ExecutionSchedulerBeanRemote m_oldBean;

    /**
     * @param oldBean the older server's scheduler bean
     */
    public SchedulerBeanPre38(final ExecutionSchedulerBeanRemote oldBean) {
        m_oldBean = oldBean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IScheduleExecutionResponse schedule(final ScheduleExecutionRequest schedInfo) {
        final ScheduleExecutionResponse response = new ScheduleExecutionResponse(schedInfo.getClientProtocolVersion());
        try {
            // Only the request's execution info is passed on, and the job id the old bean returns
            // becomes the response's job id.
            response.setJobID(m_oldBean.schedule(schedInfo.getExecInfo()));
            // Reached only if schedule returned, so a throw leaves success unset here.
            response.setSuccess(true);
        } catch (Throwable t) { // NOSONAR every failure is the answer's message
            response.setServerMessage(new Server2Message(ServerContext.getCauseMessage(t)));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICancelSchedExecResponse cancelScheduledJob(final CancelSchedExecRequest request) {
        final CancelSchedExecResponse response = new CancelSchedExecResponse(request.getClientProtocolVersion());
        try {
            m_oldBean.cancelScheduledJob(request.getJobID());
            response.setSuccess(true);
        } catch (Throwable t) { // NOSONAR every failure is the answer's message
            response.setServerMessage(new Server2Message(ServerContext.getCauseMessage(t)));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ISchedJobInfoResponse getScheduledJobInfo(final SchedJobInfoRequest request) {
        final SchedJobInfoResponse response = new SchedJobInfoResponse(request.getClientProtocolVersion());
        // Answers at once without calling the old bean; the message names the workflow the request
        // asked about.
        response.setServerMessage(new Server2Message("The server cannot list the scheduled jobs of '"
            + request.getWorkflow() + "'"));
        // An empty list rather than null, alongside the message.
        response.setScheduledJobInfo(List.of());
        return response;
    }
}
