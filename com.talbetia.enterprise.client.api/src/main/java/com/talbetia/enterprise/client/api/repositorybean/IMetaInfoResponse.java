package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

/**
 * Interface for the client view.
 * 
 *
 */
public interface IMetaInfoResponse extends ISimpleCommandResponse {

    /**
     * @return The meta info of the requested item
     */
    ServerItemMetaData getMetaData();
}
