package com.talbetia.enterprise.client.api.repositorybean;

/**
 * Adds nothing to ISimpleCommandResponse; success and message are the whole result.
 */
public interface ICopyResponse extends ISimpleCommandResponse {

    // Interface for the client view
}
