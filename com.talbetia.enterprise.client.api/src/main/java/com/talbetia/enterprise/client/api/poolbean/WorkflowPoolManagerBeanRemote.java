package com.talbetia.enterprise.client.api.poolbean;

import javax.ejb.Remote;

/** Remote interface for a simple session bean stateless.
 * It provides means to list the running workflows.
 */
@Remote
public interface WorkflowPoolManagerBeanRemote {

    /**
     * Per request, one matching JobInfo object for each workflow that runs under the name of the passed workflow item.
     * The request must not be null.
     * @param req the request for execution info, must not be null
     * @return response containing possibly empty collection of JobInfos, always non-null
     */
    IJobInfoResponse getJobInfoFor(final JobInfoRequest req);

}
