package com.talbetia.enterprise.client.api.json;

/**
 * The response object for the module <em>Get current page</em>.
 * 
 */
public interface IGetCurrentPageResponse extends IJSONResponse {
	// n/a -- see IJSONResponse
}
