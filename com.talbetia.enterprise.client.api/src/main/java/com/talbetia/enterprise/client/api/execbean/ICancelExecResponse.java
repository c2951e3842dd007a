package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response type to workflow cancel. Returns status and log information about the operation.
 */
public interface ICancelExecResponse extends ISimpleCommandResponse {

}
