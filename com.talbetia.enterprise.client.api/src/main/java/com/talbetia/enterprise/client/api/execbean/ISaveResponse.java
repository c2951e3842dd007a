package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response type to flow saved. Returns status and log information about the operation.
 *
 */
public interface ISaveResponse extends ISimpleCommandResponse {

}
