package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;

/**
 * Remote response (interface) for restoring an entity from trash (recycle bin).
 */
public interface ITrashRestoreResponse {

    /**
     * Returns a boolean whether the restore operation of the entity was successful or not.
     * 
     * @return {@code true} iff the restore operation was successful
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
