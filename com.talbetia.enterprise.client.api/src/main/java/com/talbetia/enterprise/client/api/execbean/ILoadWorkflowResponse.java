package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response type to load workflow. Returns status and log information about the operation.
 *
 */
public interface ILoadWorkflowResponse extends ISimpleCommandResponse {

}
