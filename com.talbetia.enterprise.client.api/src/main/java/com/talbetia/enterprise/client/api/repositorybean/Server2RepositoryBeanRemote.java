/*
 * Declares the remote EJB interface through which clients run repository operations such as
 * directory creation, delete, move, copy, metadata and credential lookups; each method takes one
 * request object and returns its result.
 */
package com.talbetia.enterprise.client.api.repositorybean;

import com.talbetia.enterprise.client.api.RepositoryContent;
import com.talbetia.enterprise.client.api.RepositoryContentRequest;

import javax.ejb.Remote;

/**
 * Calls cross a remote EJB boundary, so every request and response passes serialized rather than
 * by reference.
 */
@Remote
public interface Server2RepositoryBeanRemote {

    public IServerInfoResponse getServerInfo(final ServerInfoRequest requ);

    public IMkDirResponse mkDir(final MkDirRequest requ);

    public IDeleteReponse delete(final DeleteRequest requ);

    public IMoveResponse move(MoveRequest requ);

    public ICopyResponse copy(final CopyRequest requ);

    public IMetaInfoResponse getMetaData(MetaInfoRequest requ);
    
    /**
     * Unlike the other operations, the two content methods return RepositoryContent directly
     * rather than a response interface.
     */
    public RepositoryContent getRepositoryContent(final RepositoryContentRequest requ);
    
    public RepositoryContent getNewRepositoryContent(final RepositoryContentRequest requ);

    public ICredentialsResponse getCredentials(final CredentialsRequest requ);

}
