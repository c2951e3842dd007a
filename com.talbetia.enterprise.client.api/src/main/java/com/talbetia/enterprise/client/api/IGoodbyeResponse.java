package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Server response to logout request.
 */
public interface IGoodbyeResponse extends ISimpleCommandResponse {

}
