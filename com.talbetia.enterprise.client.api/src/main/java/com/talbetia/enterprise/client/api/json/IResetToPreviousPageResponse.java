package com.talbetia.enterprise.client.api.json;

/**
 * Response object for the module <em>Reset to previous page</em>.
 * 
 */
public interface IResetToPreviousPageResponse extends IJSONResponse {
	// n/a -- see IJSONResponse
}
