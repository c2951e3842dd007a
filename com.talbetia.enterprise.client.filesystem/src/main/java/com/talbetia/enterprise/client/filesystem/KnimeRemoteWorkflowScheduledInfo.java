package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.api.serveritem.ServerItem;

import java.net.URI;

/**
 * Information for items in scheduled executions.
 *
 */
public class KnimeRemoteWorkflowScheduledInfo extends AKnimeRemoteFileInfo {

    /**
     * Constructor.
     *
     * @param fSystem the filesystem this item belongs to
     * @param uri the URI of this item
     * @param id the scheduler ID of the job
     */
    public KnimeRemoteWorkflowScheduledInfo(final KnimeRemoteFileSystem fSystem,
            final URI uri, final String id) {
        // The info's URI is the scheduled-workflow URI built from the workflow path and id, not
        // the workflow URI passed in.
        super(fSystem, fSystem.getScheduledWorkflowURI(uri.getPath(), id));
    }

    /**
     * {@inheritDoc}
     *
     * Returns the full file-system name of the scheduled execution.
     */
    @Override
    public String getName() {
        // When the server knows the item, the full name is its parent path, a slash, then its
        // name.
        ServerItem si = getServerItem();
        if (si != null && si.getName() != null) {
            return si.getParentPath() + "/" + si.getName();
        }

        // Fallback name, for example path "/group/flow" becomes "/group/flow/flow (scheduled)". A
        // path without a slash uses the whole path as the simple name.
        String parentPath = this.getURI().getPath();
        String parentSimpleName = parentPath;
        int idx = parentPath.lastIndexOf('/');
        if (idx >= 0) {
            parentSimpleName = parentPath.substring(idx + 1);
        }

        return parentPath + "/" + parentSimpleName + " (scheduled)";
    }

    @Override
    protected ScheduledItem getServerItem() {
        // Assumes the item stored at a scheduled URI is a ScheduledItem; a null item passes the
        // cast unchanged.
        return (ScheduledItem) super.getServerItem();
    }

    @Override
    public boolean exists() {
        if (getServerItem() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the number of failures for this scheduled execution.
     *
     * @return the number of failures
     */
    public int getNumberOfFailures() {
        ScheduledItem si = this.getServerItem();
        if (si == null) {
            return 0;
        } else {
            return si.getNumberOfFailures();
        }
    }

    /**
     * returns info about the execution.
     * @return the execution info
     */
    public ExecutionInfo getExecutionInfo() {
        ScheduledItem si = getServerItem();
        if (si == null) {
            return null;
        }
        else
        return si.getExecutionInfo();
    }

    /**
     * Scheduled executions are never treated as reserved system items.
     */
    @Override
    public boolean isReservedSystemItem() {
        return false;
    }
}
