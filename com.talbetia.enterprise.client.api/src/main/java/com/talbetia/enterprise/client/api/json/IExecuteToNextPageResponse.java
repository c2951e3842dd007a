package com.talbetia.enterprise.client.api.json;

/**
 * The response object for the module <em>Execute to next page</em>.
 * 
 */
public interface IExecuteToNextPageResponse extends IJSONResponse {
	// n/a -- see IJSONResponse
}
