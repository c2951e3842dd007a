package com.talbetia.enterprise.client.api.schedulerbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

/**
 * Basic interface, servers response for execution scheduler request,
 */
public interface IScheduleExecutionResponse {

    /**
     * Returns success flag (true) or false.
     * @return true if scheduled successfully
     */
    boolean success();

    /**
     * Returns ID of the job created in Scheduler for the scheduled workflow.
     *
     * @return ID of created job in Scheduler for this workflow
     */
    String getSchedJobID();

    /**
     * @return server message as sent to the client.
     */
    Server2Message getServerMessage();

}
