package com.talbetia.enterprise.client.api.versioning;

import javax.ejb.Remote;

/**
 * Remote interface of the versioning server bean.
 */
@Remote
public interface VersioningBeanRemote {

    /**
     * Create a snapshot out of the current head; result is put into the repository hierachy.
     * 
     * @param request contains {@link CreateSnapshotRequest}
     * @return a {@link ICreateSnapshotResponse} 
     */      
    ICreateSnapshotResponse createSnapshot(final CreateSnapshotRequest request);
    
    /**
     * Sets a snapshot as new head.
     * 
     * @param request contains {@link ReplaceHeadRequest}
     * @return a {@link IReplaceHeadResponse}
     */
    IReplaceHeadResponse replaceHead(final ReplaceHeadRequest request);
    
    /**
     * Restores a snapshot to a new workflow or workflow group.
     * 
     * @param request contains {@link RestoreRequest}
     * @return a {@link IRestoreResponse}
     */
    IRestoreResponse restoreSnapshot(final RestoreRequest request);
    
}
