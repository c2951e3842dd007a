package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.util.HashMap;

import javax.ejb.Remote;

/**
 * Remote bean to access the repository of a server. Most of the
 * operations throw {@link RepositoryException}.
 */
@Remote
public interface RepositoryBeanRemote {
    /**
     * Returns greeting and shows that bean can be queried.
     * @param msg the message to send as part of the greeting
     * @return greeting string
     */
    public String sayHello(final String msg);

    /**
     * @return some simple server information.
     */
    public String getServerInfo();

    /**
     * Creates a new directory at the server.
     * @param directoryPath the MountID/mountpoint-based path to the directory that should be created
     * @param directoryPermissions the permissions that this directory should get after being
     * created.
     * @return true if the directory could be created.
     * @throws RepositoryException
     */
    public boolean mkDir(String directoryPath, final WorkflowPermission directoryPermissions)
            throws RepositoryException;

    /**
     * Deletes the workflow or workflow group at the given path.
     *
     * @param path to workflow or workflow group
     * @return true if was able to delete
     * @throws RepositoryException if unable to delete
     */
    public boolean delete(final String path)
            throws RepositoryException;

    /**
     * Renames artifact from old to new path, or moves it from one directory to another.
     *
     * @param oldPath current path
     * @param newPath where to move and or rename to
     * @return true if rename was applied
     * @throws RepositoryException if unable to do the move
     */
    public boolean move(final String oldPath, final String newPath)
            throws RepositoryException;

    /**
     * Copy from one path to another.
     * @param from path
     * @param to path
     * @param copyMetaSources whether to copy meta-sources
     * @param overwriteFiles whether existing files should be overwritten
     * @throws RepositoryException if unable to perform the requested operation
     * @see #getMetaData(String)
     */
    public void copy(final String from, final String to,
            final boolean copyMetaSources, final boolean overwriteFiles)
                    throws RepositoryException;

    /**
     * Whether rights management is supported.
     * @return whether server supports rights management
     */
    public boolean hasRightsManagement();

    /**
     * @param folderPath path to the workflow or workflow group
     * @return the credentials for the workflow (or all in group), keyed by name.
     * @throws RepositoryException
     */
    public HashMap<String, WorkflowCredentials>
    getCredentials(final String folderPath)
            throws RepositoryException;


    /**
     *
     * @param path path from server root including the starting '/'.
     * @return the meta information about path
     * @throws RepositoryException
     *
     * @see ServerItemMetaData
     */
    public ServerItemMetaData getMetaData(final String path) throws RepositoryException;

    /**
     *
     * @param request with latest timestamp
     * @return repository content
     */
    public RepositoryContent
    getRepositoryContent(final RepositoryContentRequest request);

    /**
     *
     * @param request with latest timestamp
     * @return repository content
     * @see #getRepositoryContent(RepositoryContentRequest)
     */
    public RepositoryContent
    getNewRepositoryContent(final RepositoryContentRequest request);

}
