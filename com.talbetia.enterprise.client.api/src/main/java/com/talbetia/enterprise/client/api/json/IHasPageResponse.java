package com.talbetia.enterprise.client.api.json;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * The response object for the module <em>Has page</em>.
 * 
 */
public interface IHasPageResponse extends ISimpleCommandResponse {

	/**
	 * Gets the indication whether the page exists or not.
	 * 
	 * @return <code>true</code> if the requested page exists
	 */
	boolean pageExists();

}
