package com.talbetia.enterprise.client.api.poolbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

import java.util.Collection;

/**
 * Client view of the job listing for one workflow. success and getServerMessage have the same
 * meaning as in ISimpleCommandResponse, though it does not extend it.
 */
@SuppressWarnings("javadoc")
public interface IJobInfoResponse {

    /**
     *
     * @return <code>true</code> if the request was successful, <code>false</code> otherwise.
     */
    boolean success();

    /**
     * The client's message for the returned results.
     *
     * @return the server message (<b>eventually <code>null</code></b>).
     */
    Server2Message getServerMessage();

    /**
     * Final result of the request.
     *
     * @return a list of jobs and their states.
     */
    Collection<JobInfo> getJobInfos();

    /**
     *
     * @return the name of the workflow whose jobs this call is taking care of.
     */
    String getWorkflowName();

}
