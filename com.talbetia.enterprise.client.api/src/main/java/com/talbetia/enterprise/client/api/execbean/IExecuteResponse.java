package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response type to workflow executed. Returns status and log information about the operation.
 */
public interface IExecuteResponse extends ISimpleCommandResponse {

}
