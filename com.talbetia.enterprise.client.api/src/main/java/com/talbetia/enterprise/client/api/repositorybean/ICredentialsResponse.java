package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.utility.WorkflowCredentials;

import java.util.HashMap;

/**
 * Interface for the client view.
 * 
 *
 */
public interface ICredentialsResponse extends ISimpleCommandResponse {

    /**
     * @return the workflow credentials.
     */
    HashMap<String, WorkflowCredentials> getWorkflowCredentials();
}
