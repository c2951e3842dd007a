package com.talbetia.enterprise.client.api.repositorybean;

/**
 * Client view for server info response value.
 * 
 */
public interface IServerInfoResponse extends ISimpleCommandResponse {

    /**
     * @return the actual message string.
     */
    public String getServerInfo();
}
