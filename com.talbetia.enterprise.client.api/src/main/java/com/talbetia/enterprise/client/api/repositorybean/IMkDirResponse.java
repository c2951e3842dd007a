package com.talbetia.enterprise.client.api.repositorybean;

/**
 * Interface for the client view.
 * 
 *
 */
public interface IMkDirResponse extends ISimpleCommandResponse {
}
