package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Base interface for JSON responses.
 * 
 */
public interface IJSONResponse extends ISimpleCommandResponse {

	/**
	 * Gets the response string. If the operation was not successful, <code>null</code> is returned.
	 * 
	 * @return the response string
	 */
	String getJSONResponseString();

}
