package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response type to workflow discard. Returns status and log information about the operation.
 *
 */
public interface IDiscardResponse extends ISimpleCommandResponse {

}
