package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;
import com.talbetia.enterprise.utility.RepositoryItemProperty;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * A view for reading and changing the repository. It holds the repository's write lock until it is closed. Every
 * change is made on disk and in the tree at once.
 */
public class ReadWriteRepositoryView extends ReadOnlyRepositoryView {

    private static final Logger LOGGER = Logger.getLogger(ReadWriteRepositoryView.class.getName());

    ReadWriteRepositoryView(final WorkflowRepositoryManager manager, final Lock lockHeld) {
        super(manager, lockHeld);
    }

    /**
     * @return the time of the last change of the tree
     * @see WorkflowRepositoryManager#getLastTreeUpdate()
     */
    public long getLastTreeUpdate() {
        return m_manager.getLastTreeUpdate();
    }

    /**
     * @param path a repository path
     * @return the item at the path or else at its longest existing prefix (at least the root)
     */
    public RepositoryCacheItem findDeepestExistingItem(final String path) {
        RepositoryCacheItem item = m_manager.getRoot();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                final RepositoryCacheItem child = item.find(segment);
                if (child == null) {
                    break;
                }
                item = child;
            }
        }
        return item;
    }

    private void checkName(final String name) throws InvalidNameException {
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
            throw new InvalidNameException("'" + name + "' is not a valid item name");
        }
        try {
            m_manager.getStorage().checkName(name);
        } catch (IOException ex) {
            throw new InvalidNameException(ex.getMessage() + ": '" + name + "'");
        }
    }

    /**
     * Creates a workflow group and any missing groups above it.
     *
     * @param path the group's path
     * @param user the owner of the new groups
     * @return the group
     * @throws InvalidNameException if a name is invalid or an item on the path is no group
     * @throws IOException if a folder cannot be created
     */
    public RepositoryCacheItem createWorkflowGroups(final String path, final String user)
        throws InvalidNameException, IOException {
        RepositoryCacheItem item = m_manager.getRoot();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            RepositoryCacheItem child = item.find(segment);
            if (child == null) {
                checkName(segment);
                final String childPath = item.getFullPath() + "/" + segment;
                if (!m_manager.getStorage().createWorkflowGroup(childPath)) {
                    throw new IOException("Workflow group '" + childPath + "' could not be created");
                }
                new ItemInfo(WorkflowRepositoryManager.inheritingPermissions(user))
                    .write(item.getLocation().resolve("." + segment + ".item"));
                child = refreshChild(item, segment);
            } else if (!(child instanceof RepositoryCacheWorkflowGroupItem)) {
                throw new InvalidNameException("'" + child.getFullPath() + "' is a " + child.getType().getDescription()
                    + ", not a workflow group");
            }
            item = child;
        }
        m_manager.treeChanged();
        return item;
    }

    /**
     * Adds (or replaces) an item in a group.
     *
     * @param group the group
     * @param content the item's content (a folder or file), moved into the repository
     * @param name the item's name
     * @param permissions the item's permissions
     * @param overwrite whether an existing item of that name is replaced (keeping its id, properties and snapshots)
     * @return the new item
     * @throws InvalidNameException if the name is invalid or an item of another type has that name
     * @throws IOException if the content cannot be moved or an item exists and may not be overwritten
     */
    public RepositoryCacheItem addItem(final RepositoryCacheWorkflowGroupItem group, final Path content,
        final String name, final WorkflowPermission permissions, final boolean overwrite)
        throws InvalidNameException, IOException {
        checkName(name);
        final RepositoryCacheItem existing = group.find(name);
        final ItemInfo info;
        if (existing != null) {
            if (!overwrite) {
                throw new IOException("'" + existing.getFullPath() + "' already exists");
            }
            final RepositoryItem.Type type = !Files.isDirectory(content) ? RepositoryItem.Type.Data
                : Files.exists(content.resolve(KnimeServerConstants.KNIME_WORKFLOW_FILE)) ? RepositoryItem.Type.Workflow
                : Files.exists(content.resolve(KnimeServerConstants.TEMPLATE_FILE))
                    ? RepositoryItem.Type.WorkflowTemplate : RepositoryItem.Type.WorkflowGroup;
            if (type != existing.getType()) {
                throw new InvalidNameException("'" + existing.getFullPath() + "' is a "
                    + existing.getType().getDescription() + ", not a " + type.getDescription());
            }
            info = existing.m_info;
            deleteContent(existing.getLocation());
        } else {
            info = new ItemInfo(permissions);
        }
        info.m_permissions = permissions;
        info.m_uploaded = System.currentTimeMillis();
        final Path target = group.getLocation().resolve(name);
        move(content, target);
        info.write(group.getLocation().resolve("." + name + ".item"));
        m_manager.treeChanged();
        return refreshChild(group, name);
    }

    /**
     * Removes an item: a snapshot for good, any other item into the recycle bin or, if asked, for good.
     *
     * @param item the item
     * @param deletePermanently whether the item is deleted for good instead of moved to the recycle bin
     * @param user the user who deletes the item
     * @throws IOException if the item cannot be removed
     */
    public void removeItem(final RepositoryCacheItem item, final boolean deletePermanently, final String user)
        throws IOException {
        if (item.getParent() == null) {
            throw new IllegalArgumentException("The repository root cannot be deleted");
        }
        if (item instanceof RepositoryCacheSnapshotItem) {
            FileUtils.deleteDirectory(item.getLocation().getParent().toFile());
        } else if (item instanceof RepositoryCacheScheduleItem) {
            Files.deleteIfExists(item.getInfoFile());
            Files.deleteIfExists(item.getLocation());
            ((RepositoryCacheScheduleItem)item).setDiscarded();
        } else if (deletePermanently) {
            deleteWithHistory(item);
        } else {
            final UUID id = UUID.randomUUID();
            final Path dir = m_manager.getTrashManager().getRoot().resolve(id.toString());
            Files.createDirectories(dir);
            final ItemInfo trashInfo = new ItemInfo(item.getResolvedPermissions());
            trashInfo.m_permissions.setInheritPermissions(false);
            trashInfo.write(dir.resolve(TrashManager.INFO));
            final Path content = dir.resolve(TrashManager.CONTENT);
            move(item.getLocation(), content);
            move(item.getInfoFile(), content.resolveSibling("." + TrashManager.CONTENT + ".item"));
            move(item.getSnapshotsDir(), content.resolveSibling("." + TrashManager.CONTENT + ".snapshots"));
            move(item.getSchedulesDir(), content.resolveSibling("." + TrashManager.CONTENT + ".schedules"));
            final Properties props = new Properties();
            props.setProperty("name", item.getName());
            props.setProperty("path", item.getFullPath());
            props.setProperty("user", user);
            props.setProperty("date", Long.toString(System.currentTimeMillis()));
            try (OutputStream out = Files.newOutputStream(dir.resolve(TrashManager.DESCRIPTION))) {
                props.store(out, null);
            }
        }
        item.getParent().m_children.remove(item);
        m_manager.treeChanged();
    }

    /**
     * Restores an entry of the recycle bin into a group, replacing an item of the same name.
     *
     * @param id the entry's id
     * @param group the group
     * @param name the restored item's name
     * @return the restored item
     * @throws InvalidNameException if the name is invalid
     * @throws IOException if the item cannot be moved
     */
    public RepositoryCacheItem restoreFromTrash(final UUID id, final RepositoryCacheWorkflowGroupItem group,
        final String name) throws InvalidNameException, IOException {
        checkName(name);
        final Path dir = m_manager.getTrashManager().getRoot().resolve(id.toString());
        if (!Files.exists(dir.resolve(TrashManager.CONTENT))) {
            throw new java.util.NoSuchElementException("No recycle bin item with id " + id + " exists");
        }
        final RepositoryCacheItem existing = group.find(name);
        if (existing != null) {
            deleteWithHistory(existing);
        }
        final Path target = group.getLocation().resolve(name);
        move(dir.resolve(TrashManager.CONTENT), target);
        move(dir.resolve("." + TrashManager.CONTENT + ".item"), target.resolveSibling("." + name + ".item"));
        move(dir.resolve("." + TrashManager.CONTENT + ".snapshots"), target.resolveSibling("." + name + ".snapshots"));
        move(dir.resolve("." + TrashManager.CONTENT + ".schedules"), target.resolveSibling("." + name + ".schedules"));
        FileUtils.deleteDirectory(dir.toFile());
        m_manager.treeChanged();
        return refreshChild(group, name);
    }

    /**
     * Moves an item into a group under a new name, replacing an item of that name.
     *
     * @param source the item to move
     * @param group the target group
     * @param name the new name
     * @param keepHistory whether the snapshots of a replaced item are kept (as snapshots of the moved item)
     * @throws InvalidNameException if the name is invalid
     * @throws IOException if the item cannot be moved
     */
    public void moveIntoWithOverwrite(final RepositoryCacheItem source, final RepositoryCacheWorkflowGroupItem group,
        final String name, final boolean keepHistory) throws InvalidNameException, IOException {
        checkName(name);
        final RepositoryCacheItem existing = group.find(name);
        if (existing == source) {
            return;
        }
        if (existing != null) {
            replaceKeepingHistory(existing, source.getSnapshotsDir(), keepHistory);
        }
        final Path target = group.getLocation().resolve(name);
        move(source.getInfoFile(), target.resolveSibling("." + name + ".item"));
        move(source.getSnapshotsDir(), target.resolveSibling("." + name + ".snapshots"));
        move(source.getSchedulesDir(), target.resolveSibling("." + name + ".schedules"));
        move(source.getLocation(), target);
        source.moveTo(group, name);
        if ((existing != null) && keepHistory) {
            source.m_children.removeIf(c -> c instanceof RepositoryCacheSnapshotItem);
            m_manager.scanSnapshots(source);
        }
        m_manager.treeChanged();
    }

    /**
     * Copies an item into a group under a new name, replacing an item of that name. The copy keeps the source's
     * permissions, with the given user as owner.
     *
     * @param source the item to copy
     * @param group the target group
     * @param name the copy's name
     * @param user the copy's owner
     * @param historyOf the replaced item whose snapshots the copy keeps, <code>null</code> to keep none
     * @return the copy
     * @throws InvalidNameException if the name is invalid
     * @throws IOException if the item cannot be copied
     */
    public RepositoryCacheItem copyInto(final RepositoryCacheItem source, final RepositoryCacheWorkflowGroupItem group,
        final String name, final String user, final RepositoryCacheItem historyOf)
        throws InvalidNameException, IOException {
        checkName(name);
        final Path target = group.getLocation().resolve(name);
        final Path tmp = Files.createTempDirectory(group.getLocation(), ".copy");
        try {
            copy(source.getLocation(), tmp.resolve(name));
            final RepositoryCacheItem existing = group.find(name);
            if (existing != null) {
                replaceKeepingHistory(existing, target.resolveSibling("." + name + ".snapshots"),
                    existing == historyOf);
            }
            move(tmp.resolve(name), target);
        } finally {
            FileUtils.deleteDirectory(tmp.toFile());
        }
        final ItemInfo info = new ItemInfo(new WorkflowPermission(user, source.getPermissions()));
        info.m_properties.putAll(source.m_info.m_properties);
        info.write(target.resolveSibling("." + name + ".item"));
        final RepositoryCacheItem copy = refreshChild(group, name);
        renewIds(copy);
        m_manager.treeChanged();
        return copy;
    }

    private static void renewIds(final RepositoryCacheItem item) throws IOException {
        for (RepositoryCacheItem c : item.getChildren()) {
            if (!(c instanceof RepositoryCacheSnapshotItem)) {
                c.m_info.m_id = UUID.randomUUID();
                c.m_info.write(c.getInfoFile());
                renewIds(c);
            }
        }
    }

    /**
     * Deletes an item that another one replaces; its snapshots go to the replacing item's snapshots folder if kept.
     */
    private static void replaceKeepingHistory(final RepositoryCacheItem existing, final Path newSnapshotsDir,
        final boolean keepHistory) throws IOException {
        final Path oldSnapshotsDir = existing.getSnapshotsDir();
        final boolean sameDir = oldSnapshotsDir.equals(newSnapshotsDir);
        if (keepHistory && !sameDir && Files.isDirectory(oldSnapshotsDir)) {
            Files.createDirectories(newSnapshotsDir);
            try (Stream<Path> s = Files.list(oldSnapshotsDir)) {
                for (Path p : (Iterable<Path>)s::iterator) {
                    final Path dest = newSnapshotsDir.resolve(p.getFileName());
                    if (!Files.exists(dest)) {
                        move(p, dest);
                    }
                }
            }
        }
        deleteContent(existing.getLocation());
        Files.deleteIfExists(existing.getInfoFile());
        FileUtils.deleteDirectory(existing.getSchedulesDir().toFile());
        if (!(keepHistory && sameDir)) {
            FileUtils.deleteDirectory(oldSnapshotsDir.toFile());
        }
        existing.getParent().m_children.remove(existing);
    }

    /**
     * Sets an item's permissions.
     *
     * @param item the item
     * @param permissions the new permissions
     * @param changeOwner whether the owner changes to the one in the permissions (else the owner stays)
     * @throws IOException if the permissions cannot be stored
     */
    public void changePermissions(final RepositoryCacheItem item, final WorkflowPermission permissions,
        final boolean changeOwner) throws IOException {
        item.m_info.m_permissions = changeOwner ? permissions
            : new WorkflowPermission(item.getPermissions().getOwnerName(), permissions);
        item.m_info.write(item.getInfoFile());
        m_manager.treeChanged();
    }

    /**
     * Sets properties of a workflow.
     *
     * @param workflow the workflow
     * @param properties the properties and their values
     * @throws IOException if the properties cannot be stored
     */
    public void setWorkflowProperties(final RepositoryCacheWorkflowItem workflow,
        final Map<RepositoryItemProperty, String> properties) throws IOException {
        properties.forEach((k, v) -> workflow.m_info.m_properties.put(k.getName(), v));
        workflow.m_info.write(workflow.getInfoFile());
        m_manager.treeChanged();
    }

    /**
     * Removes a property from a workflow.
     *
     * @param workflow the workflow
     * @param property the property
     * @throws IOException if the properties cannot be stored
     */
    public void deleteWorkflowProperty(final RepositoryCacheWorkflowItem workflow,
        final RepositoryItemProperty property) throws IOException {
        workflow.m_info.m_properties.remove(property.getName());
        workflow.m_info.write(workflow.getInfoFile());
        m_manager.treeChanged();
    }

    /**
     * Removes all properties from a workflow.
     *
     * @param workflow the workflow
     * @throws IOException if the properties cannot be stored
     */
    public void deleteWorkflowProperties(final RepositoryCacheWorkflowItem workflow) throws IOException {
        workflow.m_info.m_properties.clear();
        workflow.m_info.write(workflow.getInfoFile());
        m_manager.treeChanged();
    }

    /**
     * Takes a snapshot of a workflow, template or data file.
     *
     * @param item the item
     * @param creator who takes the snapshot
     * @param comment a comment
     * @return the snapshot
     * @throws IOException if the content cannot be copied
     */
    public RepositoryCacheSnapshotItem createSnapshot(final RepositoryCacheItem item, final String creator,
        final String comment) throws IOException {
        final Date date = new Date();
        String name = "snapshot_" + new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS").format(date);
        for (int i = 2; item.find(name) != null; i++) {
            name = name.replaceAll("(_\\d+)?$", "") + "_" + i;
        }
        final Path dir = item.getSnapshotsDir().resolve(name);
        Files.createDirectories(dir);
        copy(item.getLocation(), dir.resolve(RepositoryCacheSnapshotItem.CONTENT));
        final Properties props = new Properties();
        props.setProperty("date", Long.toString(date.getTime()));
        props.setProperty("creator", creator);
        if (comment != null) {
            props.setProperty("comment", comment);
        }
        props.setProperty("version", KnimeServerConstants.KNIME_SERVER_VERSION);
        try (OutputStream out = Files.newOutputStream(dir.resolve("snapshot.properties"))) {
            props.store(out, null);
        }
        new ItemInfo(WorkflowRepositoryManager.inheritingPermissions(creator))
            .write(dir.resolve("." + RepositoryCacheSnapshotItem.CONTENT + ".item"));
        item.m_children.removeIf(c -> c instanceof RepositoryCacheSnapshotItem);
        m_manager.scanSnapshots(item);
        m_manager.treeChanged();
        return (RepositoryCacheSnapshotItem)item.find(name);
    }

    /**
     * Restores a snapshot as a new item in a group, replacing an item of the same name (keeping its permissions).
     *
     * @param snapshot the snapshot
     * @param group the group
     * @param name the item's name
     * @return the restored item
     * @throws InvalidNameException if the name is invalid
     * @throws IOException if the content cannot be copied
     */
    public RepositoryCacheItem restoreSnapshot(final RepositoryCacheSnapshotItem snapshot,
        final RepositoryCacheWorkflowGroupItem group, final String name) throws InvalidNameException, IOException {
        checkName(name);
        final RepositoryCacheItem existing = group.find(name);
        final WorkflowPermission perms =
            existing != null ? existing.getPermissions() : snapshot.getParent().getResolvedPermissions();
        final Path tmp = Files.createTempDirectory(group.getLocation(), ".restore");
        try {
            copy(snapshot.getLocation(), tmp.resolve(name));
            return addItem(group, tmp.resolve(name), name, perms, true);
        } finally {
            FileUtils.deleteDirectory(tmp.toFile());
        }
    }

    /**
     * Replaces an item's content with a snapshot's content; the item keeps its permissions and snapshots.
     *
     * @param item the item
     * @param snapshot one of its snapshots
     * @return the item with the snapshot's content
     * @throws IOException if the content cannot be copied
     */
    public RepositoryCacheItem replaceHeadWithSnapshot(final RepositoryCacheItem item,
        final RepositoryCacheSnapshotItem snapshot) throws IOException {
        final Path tmp = Files.createTempDirectory(item.getParent().getLocation(), ".restore");
        try {
            copy(snapshot.getLocation(), tmp.resolve(item.getName()));
            return addItem((RepositoryCacheWorkflowGroupItem)item.getParent(), tmp.resolve(item.getName()),
                item.getName(), item.getPermissions(), true);
        } catch (InvalidNameException ex) {
            throw new IOException(ex.getMessage(), ex);
        } finally {
            FileUtils.deleteDirectory(tmp.toFile());
        }
    }

    /**
     * Stores a schedule of a workflow as a child of the workflow, owned by its scheduler.
     *
     * @param workflow the workflow
     * @param info the schedule, with its id
     * @return the schedule's item
     * @throws IOException if the schedule cannot be stored
     */
    public RepositoryCacheScheduleItem addSchedule(final RepositoryCacheWorkflowItem workflow,
        final ServerExecutionInfo info) throws IOException {
        final RepositoryCacheScheduleItem item = new RepositoryCacheScheduleItem(info.getId(), workflow,
            new ItemInfo(WorkflowRepositoryManager.inheritingPermissions(info.getScheduler())), info, false);
        Files.createDirectories(workflow.getSchedulesDir());
        item.m_info.write(item.getInfoFile());
        updateSchedule(item);
        workflow.m_children.add(item);
        m_manager.treeChanged();
        return item;
    }

    /**
     * Stores the changed execution information (e.g. the failure count) of a schedule.
     *
     * @param item the schedule
     * @throws IOException if the schedule cannot be stored
     */
    public void updateSchedule(final RepositoryCacheScheduleItem item) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(item.getLocation()))) {
            out.writeObject(item.getExecutionInfo());
        }
    }

    private RepositoryCacheItem refreshChild(final RepositoryCacheItem group, final String name) {
        final RepositoryCacheItem old = group.find(name);
        if (old != null) {
            group.m_children.remove(old);
        }
        final RepositoryCacheItem item = m_manager.buildItem(group, name, null);
        group.m_children.add(item);
        group.m_children.sort((a, b) -> a.getName().compareTo(b.getName()));
        return item;
    }

    private static void deleteWithHistory(final RepositoryCacheItem item) throws IOException {
        deleteContent(item.getLocation());
        Files.deleteIfExists(item.getInfoFile());
        FileUtils.deleteDirectory(item.getSnapshotsDir().toFile());
        FileUtils.deleteDirectory(item.getSchedulesDir().toFile());
    }

    private static void deleteContent(final Path location) throws IOException {
        final File f = location.toFile();
        if (f.isDirectory()) {
            FileUtils.deleteDirectory(f);
        } else {
            Files.deleteIfExists(location);
        }
    }

    private static void move(final Path from, final Path to) throws IOException {
        if (!Files.exists(from)) {
            return;
        }
        if (Files.isDirectory(from)) {
            FileUtils.moveDirectory(from.toFile(), to.toFile());
        } else {
            FileUtils.moveFile(from.toFile(), to.toFile());
        }
        LOGGER.finest(() -> "Moved " + from + " to " + to);
    }

    private static void copy(final Path from, final Path to) throws IOException {
        if (Files.isDirectory(from)) {
            FileUtils.copyDirectory(from.toFile(), to.toFile());
        } else {
            FileUtils.copyFile(from.toFile(), to.toFile());
        }
    }
}
