package com.talbetia.enterprise.client.api.versioning;

import com.talbetia.enterprise.client.api.repositorybean.ISimpleCommandResponse;

/**
 * Response object to create a snapshot.
 */
public interface ICreateSnapshotResponse extends ISimpleCommandResponse {

    /**
     * gets the name of the created snapshot (only valid if the operation was successful)
     * 
     * @return the name of the created snapshot
     */
    String getSnapshotName();
}
