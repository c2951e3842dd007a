package com.talbetia.enterprise.client.filesystem;

import com.talbetia.enterprise.client.api.serveritem.SnapshotItem;

import java.net.URI;
import java.util.Date;

public class KnimeRemoteSnapshotInfo extends AKnimeRemoteFileInfo {

    /**
     * Snapshot details for a {@link KnimeRemoteWorkflowInfo}.
     * 
     * @param fileURI the URI to this file
     */
    public KnimeRemoteSnapshotInfo(final KnimeRemoteFileSystem fSystem, final URI fileURI) {
        super(fSystem, fileURI);

        // The name is the whole URI path, not only its last segment.
        setName(fileURI.getPath());
    }

    /**
     * @return who created the snapshot
     */
    public String getCreator() {
        // These getters need a snapshot item: with no server item they throw NullPointerException,
        // and with another item type ClassCastException. Check exists() first.
        return ((SnapshotItem)getServerItem()).getCreator();
    }

    /**
     * @return when snapshot was taken
     */
    public Date getDate() {
        return ((SnapshotItem)getServerItem()).getDate();
    }

    /**
     * @return the user comment
     */
    public String getComment() {
        return ((SnapshotItem)getServerItem()).getComment();
    }

    /**
     * @return the KNIME version used to create the snapshot
     */
    public String getKnimeVersion() {
        return ((SnapshotItem)getServerItem()).getKnimeVersion();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReservedSystemItem() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists() {
        if (getServerItem() != null) {
            return true;
        }
        return false;
    }
}
