/*
 * Builds and holds an in-memory tree of repository items over the files on disk. The first getRoot
 * call scans the workflow area recursively and turns each entry into a workflow, template, group
 * or data item, attaching snapshots and schedules to the items that have them. Each item's id,
 * permissions and properties come from a hidden sibling file named ".name.item", which is created
 * with default values the first time it is missing. Views and the recycle bin share one read/write
 * lock, so any write view excludes all other views. TrashManager reuses buildItem to rebuild
 * deleted items from its own folders.
 */
package com.talbetia.enterprise.server.repository;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.util.ServerExecutionInfo;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The server's repository: a tree of {@link RepositoryCacheItem}s over the repository on disk (the repository
 * module's {@link com.talbetia.enterprise.repository.WorkflowRepositoryManager}, which keeps the folders, zip export
 * and meta info). Readers and writers work through views; a write view excludes all other views while it is open.
 */
public class WorkflowRepositoryManager {

    private static final Logger LOGGER = Logger.getLogger(WorkflowRepositoryManager.class.getName());

    /**
     * Gives the workflow area path, classifies items in the live tree and is passed to workflow
     * and group items so they can read their meta info.
     */
    private final com.talbetia.enterprise.repository.WorkflowRepositoryManager m_storage;

    /**
     * The recycle bin's views lock this same instance, so changes to the tree and to the bin
     * exclude each other.
     */
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    private final TrashManager m_trashManager;

    /**
     * Stays null until the first getRoot call, which builds the tree while holding this object's
     * monitor.
     */
    private RepositoryCacheWorkflowGroupItem m_root;

    private long m_lastTreeUpdate = System.currentTimeMillis();

    /**
     * @param storage the repository on disk
     */
    public WorkflowRepositoryManager(final com.talbetia.enterprise.repository.WorkflowRepositoryManager storage) {
        m_storage = storage;
        m_trashManager = new TrashManager(this, storage.getLocation().toPath().resolve("trash"));
    }

    com.talbetia.enterprise.repository.WorkflowRepositoryManager getStorage() {
        return m_storage;
    }

    ReentrantReadWriteLock getLock() {
        return m_lock;
    }

    /**
     * Opens a view for reading; close it when done.
     *
     * @return the view
     */
    public ReadOnlyRepositoryView openReadView() {
        // The lock is taken before the view is built and is handed to the view to release.
        m_lock.readLock().lock();
        try {
            return new ReadOnlyRepositoryView(this, m_lock.readLock());
        } catch (RuntimeException ex) {
            m_lock.readLock().unlock();
            throw ex;
        }
    }

    /**
     * Opens a view for reading and changing the repository; close it when done.
     *
     * @return the view
     */
    public ReadWriteRepositoryView openWriteView() {
        m_lock.writeLock().lock();
        try {
            return new ReadWriteRepositoryView(this, m_lock.writeLock());
        } catch (RuntimeException ex) {
            m_lock.writeLock().unlock();
            throw ex;
        }
    }

    /**
     * @return the recycle bin
     */
    public TrashManager getTrashManager() {
        return m_trashManager;
    }

    /**
     * @return the time (milliseconds since the epoch, strictly increasing) of the last change of the tree
     */
    public synchronized long getLastTreeUpdate() {
        return m_lastTreeUpdate;
    }

    synchronized void treeChanged() {
        // If the last value was 1000 and the clock reads 1000, or has gone back to 990, the result
        // is 1001. A change therefore always moves the value forward.
        m_lastTreeUpdate = Math.max(System.currentTimeMillis(), m_lastTreeUpdate + 1);
    }

    synchronized RepositoryCacheWorkflowGroupItem getRoot() {
        if (m_root == null) {
            // An empty relative path gives the workflow area folder itself.
            final Path area = m_storage.getFileInWorkflowArea("").toPath();
            final ItemInfo info = loadInfo(area.resolveSibling("." + area.getFileName() + ".item"), () -> {
                // The default owner is the first entry of the comma-separated admin users
                // property, trimmed, or "admin" if the property is unset. For example, " ops,
                // root" gives "ops".
                final String admin = System.getProperty(KnimeServerConstants.SYSPROPERTY_KNIME_ADMIN_USERS, "admin")
                    .split(",")[0].trim();
                final WorkflowPermission perms = new WorkflowPermission(admin);
                perms.setOwnerPermissions(new Permission(admin, Permission.DEFAULT_OWNER_RIGHTS));
                perms.setWorldPermissions(new Permission(WorkflowPermission.WORLD, Permission.Right.READ));
                return new ItemInfo(perms);
            });
            // The empty name marks the live root. isLive and readMetaInfo recognise live items by
            // an empty name at the top of the parent chain, which sets them apart from items
            // rebuilt inside the recycle bin.
            m_root = new RepositoryCacheWorkflowGroupItem("", null, area, info, m_storage);
            // Scanning is eager and recursive, so the whole tree is in memory once this returns.
            scanChildren(m_root);
        }
        return m_root;
    }

    /** Supplies the information of an item that has none stored yet. */
    interface InfoDefault {
        ItemInfo create();
    }

    /**
     * Reads the stored info if the file exists. Otherwise it creates default info and writes it at
     * once, so later loads find the same stored values. I/O failures are rethrown unchecked.
     */
    static ItemInfo loadInfo(final Path file, final InfoDefault def) {
        try {
            if (Files.isRegularFile(file)) {
                return ItemInfo.read(file);
            }
            final ItemInfo info = def.create();
            info.write(file);
            return info;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * @param owner the owner
     * @return permissions of a new item: the owner has all rights, everything else is inherited
     */
    public static WorkflowPermission inheritingPermissions(final String owner) {
        // Only the owner is set explicitly. Because the inherit flag is set,
        // getResolvedPermissions takes the group, user and others permissions from the nearest
        // ancestor that does not inherit.
        final WorkflowPermission perms = new WorkflowPermission(owner);
        perms.setOwnerPermissions(new Permission(owner, Permission.DEFAULT_OWNER_RIGHTS));
        perms.setInheritPermissions(true);
        return perms;
    }

    /**
     * Builds the item at a location below a parent from disk, with its children (groups) or snapshots.
     *
     * @param parent the parent item
     * @param name the item's name
     * @param fixedLocation the location, if it is not the parent's location with the name appended
     * @return the item, <code>null</code> if nothing is there
     */
    RepositoryCacheItem buildItem(final RepositoryCacheItem parent, final String name, final Path fixedLocation) {
        // Either parent or fixedLocation must be non-null. Tree scans pass a parent and no
        // location, while the recycle bin passes a location and no parent.
        final Path loc = fixedLocation != null ? fixedLocation : parent.getLocation().resolve(name);
        if (!Files.exists(loc)) {
            return null;
        }
        // A new item's default owner is the parent's owner. Without a parent the owner is "admin",
        // and TrashManager then replaces those permissions with the stored ones.
        final ItemInfo info = loadInfo(loc.resolveSibling("." + loc.getFileName() + ".item"),
            () -> new ItemInfo(inheritingPermissions(parent == null ? "admin" : parent.getPermissions().getOwnerName())));
        // Live items are classified by asking storage about their repository path. Items not in
        // the live tree, such as trash content, are classified by checking for the marker files on
        // disk directly.
        final boolean live = (parent != null) && isLive(parent);
        final RepositoryCacheItem item;
        if (Files.isDirectory(loc)) {
            // A parent "/g" and name "wf" give "/g/wf". Under the root, whose full path is "", the
            // result is "/wf".
            final String livePath = live ? parent.getFullPath() + "/" + name : null;
            // The workflow check comes before the template check, so a folder that passes both
            // becomes a workflow. A folder that passes neither becomes a group.
            if (live ? m_storage.isWorkflowDir(livePath)
                : Files.exists(loc.resolve(KnimeServerConstants.KNIME_WORKFLOW_FILE))) {
                item = new RepositoryCacheWorkflowItem(name, parent, fixedLocation, info, m_storage);
            } else if (live ? m_storage.isTemplateDir(livePath)
                : Files.exists(loc.resolve(KnimeServerConstants.TEMPLATE_FILE))) {
                item = new RepositoryCacheMetaTemplateItem(name, parent, fixedLocation, info);
            } else {
                item = new RepositoryCacheWorkflowGroupItem(name, parent, fixedLocation, info, m_storage);
            }
        } else {
            // Any entry that is not a directory becomes a data item.
            item = new RepositoryCacheDataItem(name, parent, fixedLocation, info);
        }
        // Groups recurse into their entries, which builds the subtree depth-first. Every other
        // item is checked for snapshots, and only workflows are also checked for schedules.
        if (item instanceof RepositoryCacheWorkflowGroupItem) {
            scanChildren(item);
        } else {
            scanSnapshots(item);
        }
        if (item instanceof RepositoryCacheWorkflowItem) {
            scanSchedules(item);
        }
        return item;
    }

    private static boolean isLive(final RepositoryCacheItem item) {
        RepositoryCacheItem top = item;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        return top.getName().isEmpty();
    }

    private void scanChildren(final RepositoryCacheItem group) {
        final List<String> names = new ArrayList<>();
        try (Stream<Path> s = Files.list(group.getLocation())) {
            // Entries starting with a dot (info files and the snapshot and schedule folders) and
            // workflowset.meta are skipped. Sorting keeps the children in name order.
            s.map(p -> p.getFileName().toString()).filter(n -> !n.startsWith(".") && !"workflowset.meta".equals(n))
                .sorted().forEach(names::add);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        for (String n : names) {
            final RepositoryCacheItem child = buildItem(group, n, null);
            // An entry that has vanished since it was listed returns null and is left out.
            if (child != null) {
                group.m_children.add(child);
            }
        }
    }

    private static void scanSchedules(final RepositoryCacheItem workflow) {
        final Path dir = workflow.getSchedulesDir();
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Each remaining file must hold one serialized ServerExecutionInfo. The dot filter
            // leaves out the schedules' own ".id.item" info files.
            for (Path p : (Iterable<Path>)s.filter(f -> !f.getFileName().toString().startsWith("."))
                .sorted()::iterator) {
                final ServerExecutionInfo info;
                try (InputStream fileIn = Files.newInputStream(p); ObjectInputStream in = new ObjectInputStream(fileIn)) {
                    info = (ServerExecutionInfo)in.readObject();
                } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                    // A file that cannot be read is logged and skipped, so the remaining schedules
                    // still load. A failure to list the folder aborts the scan.
                    LOGGER.log(Level.WARNING, "Unreadable schedule " + p + ": " + ex.getMessage(), ex);
                    continue;
                }
                final ItemInfo itemInfo = loadInfo(p.resolveSibling("." + p.getFileName() + ".item"),
                    () -> new ItemInfo(inheritingPermissions(info.getScheduler())));
                workflow.m_children.add(new RepositoryCacheScheduleItem(p.getFileName().toString(), workflow,
                    itemInfo, info, false));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    void scanSnapshots(final RepositoryCacheItem item) {
        final Path dir = item.getSnapshotsDir();
        if (!Files.isDirectory(dir)) {
            return;
        }
        final List<Path> snapshots = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(Files::isDirectory).sorted().forEach(snapshots::add);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        for (Path p : snapshots) {
            final Properties props = new Properties();
            // Each snapshot is a subfolder that contains snapshot.properties. Folders without that
            // file are skipped.
            try (InputStream in = Files.newInputStream(p.resolve("snapshot.properties"))) {
                props.load(in);
            } catch (IOException ex) { // NOSONAR a folder without description is no snapshot
                continue;
            }
            // This resolves to the same file getInfoFile gives for the snapshot's "content"
            // location, since both are hidden siblings inside the snapshot folder.
            final ItemInfo info = loadInfo(p.resolve("." + RepositoryCacheSnapshotItem.CONTENT + ".item"),
                () -> new ItemInfo(inheritingPermissions(props.getProperty("creator"))));
            // The date property is read as milliseconds since the epoch; for example, 1000 is one
            // second after it.
            item.m_children.add(new RepositoryCacheSnapshotItem(p.getFileName().toString(), item, info,
                new Date(Long.parseLong(props.getProperty("date"))), props.getProperty("creator"),
                props.getProperty("comment"), props.getProperty("version")));
        }
    }
}
