package com.talbetia.enterprise.client.api.schedulerbean;

import javax.ejb.Remote;

/**
 * Remote interface for scheduler operations.
 */
@Remote
public interface SchedulerBeanRemote {

    /**
     * Schedule an execution
     *
     * @param schedInfo
     *            the execInfo which is used for scheduling
     * @return the response
     */
    IScheduleExecutionResponse schedule(ScheduleExecutionRequest schedInfo);

    /**
     * Cancel a scheduled workflow execution
     *
     * @param request
     *            job ID will be canceled
     * @return the response
     */
    ICancelSchedExecResponse cancelScheduledJob(CancelSchedExecRequest request);

    /**
     * Get the execution info of a scheduled workflow
     *
     * @param request
     *            request object which contains the workflow path
     * @return the response
     */
    ISchedJobInfoResponse getScheduledJobInfo(SchedJobInfoRequest request);

}
