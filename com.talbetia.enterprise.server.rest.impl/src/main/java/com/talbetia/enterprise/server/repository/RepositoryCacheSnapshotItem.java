package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Date;

/**
 * A snapshot (a saved earlier state) of a workflow, template or data file. It is a child of that item; its content
 * lives in the item's hidden snapshots folder.
 */
public class RepositoryCacheSnapshotItem extends RepositoryCacheItem {

    /** Name of the snapshot's content inside its folder. */
    static final String CONTENT = "content";

    private final Date m_date;

    private final String m_creator;

    private final String m_comment;

    private final String m_knimeVersion;

    RepositoryCacheSnapshotItem(final String name, final RepositoryCacheItem parent, final ItemInfo info,
        final Date date, final String creator, final String comment, final String knimeVersion) {
        super(name, parent, null, info);
        m_date = date;
        m_creator = creator;
        m_comment = comment;
        m_knimeVersion = knimeVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Path getLocation() {
        return getParent().getSnapshotsDir().resolve(getName()).resolve(CONTENT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryItem.Type getType() {
        return RepositoryItem.Type.Snapshot;
    }

    /**
     * @return when the snapshot was taken
     */
    public Date getDate() {
        return m_date;
    }

    /**
     * @return who took the snapshot
     */
    public String getCreator() {
        return m_creator;
    }

    /**
     * @return the snapshot's comment
     */
    public String getComment() {
        return m_comment;
    }

    /**
     * @return the version of the server that took the snapshot
     */
    public String getKnimeVersion() {
        return m_knimeVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerItemMetaData getMetaInfo() {
        final ServerItemMetaData meta = new ServerItemMetaData();
        meta.setLastUploaded(m_date.toInstant().atZone(ZoneId.systemDefault()));
        return meta;
    }
}
