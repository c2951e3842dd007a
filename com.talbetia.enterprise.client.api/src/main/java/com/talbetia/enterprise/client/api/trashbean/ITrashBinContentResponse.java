package com.talbetia.enterprise.client.api.trashbean;

import com.talbetia.enterprise.client.api.repositorybean.Server2Message;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;

import java.util.List;

/**
 * Remote response (interface) for getting all entities from the trash (recycle bin).
 */
public interface ITrashBinContentResponse {

    /**
     * Returns <code>true</code> if and only if successful execution requested by 
     * <code>TrashBinContentRequest</code>, otherwise <code>false</code> is returned.
     * 
     * @return {@code true} iff successful
     */    
    boolean success();
            
    /**
     * Getter for message sent (depending) on current result, server status, or other events.
     * Could be {@code null} if there are no events to report.
     * 
     * @return message sent from server
     */
    Server2Message getServerMessage();    
    
    /**
     * Getter for the content available in trash (recycle bin).
     * The content is returned in a non-editable list of <code>RecycleBinItem</code> objects
     * 
     * @return trash entities
     */
    List<RecycleBinItem> getTrashContent();
}
