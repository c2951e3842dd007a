package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Server response including the default mount point ID.
 */
public interface IMountPointResponse extends ISimpleCommandResponse {
    /**
     * Return the default mount ID from the response.
     * 
     * @return Default mount ID or null
     */
    public String getDefaultMountPointID();
    
}
