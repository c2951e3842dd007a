package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.utility.metainfo.ServerItemMetaData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An item of the repository tree that the server keeps in memory: a workflow group, workflow, template, data file,
 * snapshot or recycle bin entry. Its content lives on disk at {@link #getLocation()}.
 */
public abstract class RepositoryCacheItem {

    private String m_name;

    private RepositoryCacheItem m_parent;

    private final Path m_fixedLocation;

    final ItemInfo m_info;

    final List<RepositoryCacheItem> m_children = new ArrayList<>();

    RepositoryCacheItem(final String name, final RepositoryCacheItem parent, final Path fixedLocation,
        final ItemInfo info) {
        m_name = name;
        m_parent = parent;
        m_fixedLocation = fixedLocation;
        m_info = info;
    }

    /**
     * @return the item's type
     */
    public abstract RepositoryItem.Type getType();

    /**
     * @return the item's name (empty for the repository root)
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the group (or, for a snapshot, the item) that holds this item; <code>null</code> for the root and for
     *         recycle bin entries
     */
    public RepositoryCacheItem getParent() {
        return m_parent;
    }

    void moveTo(final RepositoryCacheItem parent, final String name) {
        if (m_parent != null) {
            m_parent.m_children.remove(this);
        }
        m_parent = parent;
        m_name = name;
        parent.m_children.add(this);
    }

    /**
     * @return the item's content on disk
     */
    public Path getLocation() {
        return m_fixedLocation != null ? m_fixedLocation : m_parent.getLocation().resolve(m_name);
    }

    /**
     * @return the hidden file next to the item that holds its id, permissions and properties
     */
    Path getInfoFile() {
        final Path loc = getLocation();
        return loc.resolveSibling("." + loc.getFileName() + ".item");
    }

    /**
     * @return the hidden folder next to the item that holds its snapshots
     */
    Path getSnapshotsDir() {
        final Path loc = getLocation();
        return loc.resolveSibling("." + loc.getFileName() + ".snapshots");
    }

    /**
     * @return the hidden folder next to the item that holds its schedules
     */
    Path getSchedulesDir() {
        final Path loc = getLocation();
        return loc.resolveSibling("." + loc.getFileName() + ".schedules");
    }

    /**
     * @return the path of the item in the repository, e.g. <code>/group/workflow</code>; empty for the root
     */
    public String getFullPath() {
        if (m_parent == null) {
            return m_name.isEmpty() ? "" : "/" + m_name;
        }
        return m_parent.getFullPath() + "/" + m_name;
    }

    /**
     * @return the path of the item with each segment URL-encoded and without the leading slash
     */
    public String getFullEncodedPath() {
        final String path = getFullPath();
        final List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(encode(s));
            }
        }
        return String.join("/", segments);
    }

    private static String encode(final String segment) {
        final StringBuilder b = new StringBuilder();
        for (byte c : segment.getBytes(StandardCharsets.UTF_8)) {
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))
                || ("-._~".indexOf(c) >= 0)) {
                b.append((char)c);
            } else {
                b.append(String.format("%%%02X", c & 0xff));
            }
        }
        return b.toString();
    }

    /**
     * @return the item's id
     */
    public UUID getItemId() {
        return m_info.m_id;
    }

    /**
     * @return the children of the item (for workflows, templates and data files: their snapshots)
     */
    public List<RepositoryCacheItem> getChildren() {
        return Collections.unmodifiableList(new ArrayList<>(m_children));
    }

    /**
     * @param name a name
     * @return the child with that name, or <code>null</code>
     */
    public RepositoryCacheItem find(final String name) {
        for (RepositoryCacheItem c : m_children) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * @param other another item
     * @return <code>true</code> if this item lies below the other one
     */
    public boolean isDescendantOf(final RepositoryCacheItem other) {
        for (RepositoryCacheItem p = m_parent; p != null; p = p.m_parent) {
            if (p == other) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the item's own permissions
     */
    public WorkflowPermission getPermissions() {
        return m_info.m_permissions;
    }

    /**
     * @return the permissions in effect for the item: if it inherits, the group, user and others permissions of its
     *         nearest ancestor that does not inherit, with the item's own owner; the inherit flag is kept
     */
    public WorkflowPermission getResolvedPermissions() {
        RepositoryCacheItem source = this;
        while (source.getPermissions().isInheritPermissions() && (source.m_parent != null)) {
            source = source.m_parent;
        }
        if (source == this) {
            return getPermissions();
        }
        final WorkflowPermission own = getPermissions();
        final WorkflowPermission resolved = new WorkflowPermission(own.getOwnerName(), source.getPermissions());
        resolved.setOwnerPermissions(new Permission(own.getOwnerName(), own.getOwnerPermissions().getRights()));
        resolved.setInheritPermissions(true);
        return resolved;
    }

    /**
     * @return the item's meta information: author, creation date and comment where the item has a meta info file,
     *         and the upload time
     */
    public ServerItemMetaData getMetaInfo() {
        final ServerItemMetaData meta = new ServerItemMetaData();
        meta.setLastUploaded(Instant.ofEpochMilli(m_info.m_uploaded).atZone(ZoneId.systemDefault()));
        return meta;
    }
}
