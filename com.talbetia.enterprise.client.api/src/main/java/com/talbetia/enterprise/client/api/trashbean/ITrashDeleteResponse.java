package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

/**
 * Remote response (interface) for deleting an entity from trash (recycle bin).
 */
public interface ITrashDeleteResponse {

    /**
     * Returns a boolean whether the deletion of the entity was successful or not.
     * 
     * @return {@code true} iff the deletion operation was successful
     */
    boolean success();
    
    
    /**
     * Getter for message sent (depending) on current result, server status, or other events.
     * Could be {@code null} if there are no events to report.
     * 
     * @return message sent from server
     */
    Server2Message getServerMessage();    
}
