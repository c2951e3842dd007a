package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

import java.util.Map;

/**
 * The response object for the module <em>Get available web resources</em>.
 * 
 */
public interface IGetAvailableWebResourcesResponse extends ISimpleCommandResponse {

	/**
	 * Gets a map of what should be copied. A key is the absolute local path and the value the desired relative path
	 * beneath the workflow on the server. If the operation was not successful, null is returned.
	 * 
	 * @return the resources to copy.
	 */
	Map<String, String> getCopyResources();

}
