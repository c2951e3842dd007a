package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Server response to login request.
 */
public interface IWelcomeResponse extends ISimpleCommandResponse {

}
