package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ServerFeatures;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.runtime.CoreException;

/**
 * Interface for a KNIME Server connection (based on the {@link IFileSystem} API).
 *
 * This interface is used by the other <code>com.talbetia.enterprise.client.filesystem.*</code> classes.
 *
 * @see KnimeRemoteFileSystem
 */
public interface RemoteFileSystem {

    /**
     * Listeners are registered and removed in pairs through these two methods; the listener type
     * comes from KnimeRemoteFileSystem.
     */
    void addCacheUpdateListener(KnimeRemoteFileSystem.InfoChangeListener listener);

    void removeCacheUpdateListener(KnimeRemoteFileSystem.InfoChangeListener listener);

    /**
     * Returns whether the log in was already successful or not.
     *
     * @return the login state
     */
    boolean isAuthenticated();

    /**
     * Checks for updates on the server and updates the cache accordingly.
     *
     */
    void updateCacheOnNewContent();

    /**
     * Get the user under which this file system is currently logged in.
     *
     * @return the user name
     */
    String getUser();

    /**
     * Get server address, e.g. {@code knime://example.com:9943}.
     *
     * @return the server address
     */
    String getServerAddress();

    /**
     * Gets the REST API base path.
     *
     * @return {@link Optional} containing the REST API base path if available
     */
    Optional<String> getRESTPath();

    void dispose();

    /**
     * Deletes an item from the Recycle Bin.
     *
     * @param item the trash {@link RecycleBinItem item}
     * @return {@code true} if the trash item could be deleted
     * @throws CoreException Reason.
     */
    boolean deleteTrashItem(RecycleBinItem item) throws CoreException;

    /**
     * Get the Repository Items from the Recycle Bin.
     *
     * @return the items in the Recycle Bin
     * @throws CoreException
     */
    List<RecycleBinItem> getTrashItems() throws CoreException;

    /**
     * Restores an item from the Recycle Bin.
     *
     * @param item the trash item to restore
     * @param targetDir Target folder.
     * @param newName New file or folder name.
     * @return true, if successful
     * @throws CoreException
     */
    boolean restoreTrashItem(RecycleBinItem item, WorkflowGroupItem targetDir, String newName)
           throws CoreException;


    /**
     * Check if this is the first time fetching the server items.
     *
     * @return true, if it is the first fetch; false otherwise.
     */
    boolean isFirstTimeFetching();

    /**
     * @return The JWT token (if it is already available and does not need to be updated)
     * @throws CoreException
     */
    Optional<String> createJWT() throws CoreException;


    /**
     * The workflow stores use this to gate server-dependent behaviour such as version checks,
     * default job names and send-mail actions.
     */
    ServerFeatures getServerFeatures();

}
