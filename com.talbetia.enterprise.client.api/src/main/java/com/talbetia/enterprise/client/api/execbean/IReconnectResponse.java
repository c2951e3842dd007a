package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response type to reconnect to workflow. Returns status and log information about the operation.
 *
 */
public interface IReconnectResponse extends ISimpleCommandResponse {

}
