package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * The response object for the module <em>Execution mode</em>.
 * 
 */
public interface IExecutionModeResponse extends ISimpleCommandResponse {

	/**
	 * Gets the execution mode. If the operation was not successful, null is returned.
	 * 
	 * @return the execution mode
	 */
	String getExecutionMode();

}
