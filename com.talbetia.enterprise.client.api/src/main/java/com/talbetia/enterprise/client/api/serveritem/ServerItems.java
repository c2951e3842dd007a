package com.talbetia.enterprise.client.api.serveritem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** A collection of server items - basically a {@link Map} extended by all
 * methods needed for a server session.
 *
 */
public class ServerItems implements Externalizable {

    private static final long serialVersionUID = 1L;

    /** All stored server items. We use the tree view to (efficiently) iterate
     * over the entries. Paths are converted to lower case to have
     * case insensitive paths.  */
    private final Map<String, ServerItem> m_items;

    /** Child items keyed by the lower case parent path. TreeSet keeps the
     * children ordered.  */
    private final Map<String, TreeSet<ServerItem>> m_childItems;

    /** Empty object. */
    public ServerItems() {
        // Keys are lower-cased normalized paths, and the TreeMap iterates in that lower-case
        // order.
        m_items = new TreeMap<String, ServerItem>();
        // The order of parents does not matter here. Each TreeSet orders its children through
        // ServerItem.compareTo.
        m_childItems = new HashMap<String, TreeSet<ServerItem>>();
    }

    /** Constructor for a collection of server items.
     * @param items Whatever you like, e.g. result of getRootElements()
     */
    public ServerItems(final ServerItem... items) {
        this();
        for (ServerItem item : items) {
            // Each item goes through put, so the child index stays in sync. A later item with the
            // same path, ignoring case, replaces the earlier one in m_items.
            put(item);
        }
    }


    /** Gets the item with the given path. Method call is always interpreted as
     * absolute path. */
    public ServerItem get(final String path) {
        // The path is not normalized here. It must match the stored form, so "a/b/" does not find
        // "a/b".
        return m_items.get(path.toLowerCase());
    }

    /** Returns the first child of the given parent with the given type whose name
     * consists of the prefix, a '*' and a number.
     * @param parent The path of the parent or an empty string
     * @param namePrefix The prefix of the desired object name (e.g. the parent name for system folder / flows)
     * @param type The server item type of the children that are tested
     * @return The matching child or <code>null</code>.
     */
    public ServerItem getItemIn(final String parent, final String namePrefix, final ServerItemType type) {
        ServerItem p;
        // An empty parent stands for the root "/".
        if (parent.isEmpty()) {
            p = get("/");
        } else {
            p = get(parent);
        }
        if (p == null) {
            return null;
        }
        final Set<ServerItem> children = getChildren(p);

        for (ServerItem c : children) {
            if (!c.getType().equals(type)) {
                continue;
            }
            String cName = c.getName();
            if (!cName.startsWith(namePrefix)) {
                continue;
            }
            // The name must be exactly the prefix, a '*' and a number. Prefix "Job" matches
            // "Job*3" but not "Jobs*3" (the '*' is at 4, not 3) or "Job*a*3".
            int sepIdx = cName.lastIndexOf('*');
            if (sepIdx != namePrefix.length()) {
                continue;
            }
            try {
                // An empty suffix such as "Job*" throws NumberFormatException and is skipped.
                // parseInt accepts a sign, so "Job*-1" matches.
                Integer.parseInt(cName.substring(sepIdx + 1));
                // Children come in case-insensitive path order, so the first match in that order
                // wins. "Job*10" sorts before "Job*2".
                return c;
            } catch (NumberFormatException nfe) {
                // fine, continue
            } catch (IndexOutOfBoundsException e) {
                // also fine, continue
            }
        }
        return null;
    }

    /** Returns a new name for a system item in the given parent.
     * New name consists of the prefix and an increased number.
     * @param parent The path of the parent or an empty string
     * @param namePrefix The prefix of the desired object name (e.g. the parent name for system folder / flows)
     * @return The name that is available for (nested) system items.
     */
    public String getNameForSystemItemIn(final String parent, final String namePrefix) {
        if ((namePrefix == null) || namePrefix.isEmpty()) {
            throw new IllegalArgumentException("Server item must have a prefix for its name");
        }
        ServerItem p;
        if (parent.isEmpty()) {
            p = get("/");
        } else {
            p = get(parent);
        }
        if (p == null) {
            throw new IllegalArgumentException("Server item folder must have an existing parent");
        }

        // Starting at -1 makes the first name prefix*0. Children "Job*0" and "Job*4" give "Job*5".
        // Unlike getItemIn, children of every type count.
        int maxIdx = -1;
        final Set<ServerItem> children = getChildren(p);
        for (ServerItem c : children) {
            String cName = c.getName();
            if (!cName.startsWith(namePrefix)) {
                continue;
            }
            int sepIdx = cName.lastIndexOf('*');
            if (sepIdx != namePrefix.length()) {
                continue;
            }
            int index;
            try {
                index = Integer.parseInt(cName.substring(sepIdx + 1));
            } catch (NumberFormatException nfe) {
                continue;
            } catch (IndexOutOfBoundsException e) {
                continue;
            }
            if (index > maxIdx) {
                maxIdx = index;
            }
        }
        return new StringBuilder(namePrefix).append('*').append(maxIdx + 1)
            .toString();
    }


    /** The root elements of this collection, e.g. &quot;Saved elements&quot;,
     * &quot;On-site execution&quot;, &quot;Server&quot; such elements. This
     * collection of elements serves as a quick access to iterate over all
     * children.
     *
     * @return All elements whose parents are not contained in this set.
     */
    public List<ServerItem> getRootElements() {
        LinkedList<ServerItem> result = new LinkedList<ServerItem>();
        // An item is a root if it has no parent path or its parent is not stored. The list follows
        // m_items order.
        for (ServerItem s : m_items.values()) {
            String parentPath = s.getParentPath();
            if (parentPath == null) {
                result.add(s);
            } else {
                if (m_items.get(parentPath.toLowerCase()) == null) {
                    result.add(s);
                }
            }
        }
        return result;
    }


    /** Returns a set of all child items based on the path.
     * The returned set is guaranteed to contain children in alphabetically
     * order.
     * @param item The parent item.
     * @return A set of (immutable) (empty) sub items. Never
     * <code>null</code>.
     */
    public Set<ServerItem> getChildren(final ServerItem item) {
        Set<ServerItem> children = m_childItems.get(item.getPath().toLowerCase());
        // Without children of their own, system items fall back to the path without a trailing '*'
        // and digits, so "/jobs/myjob*3" looks up "/jobs/myjob".
        if ((children == null)
                && ((item.getType() == ServerItemType.SystemFlow) || (item.getType() == ServerItemType.SystemFolder))) {
            // fall back to the path without the "*<number>" suffix
            children = m_childItems.get(item.getPath().toLowerCase().replaceFirst("\\*\\d+$", ""));
        }
        // The view reads through to the live TreeSet, so later put or remove calls show in it.
        return children == null
                ? Collections.<ServerItem>emptySet() : Collections.<ServerItem>unmodifiableSet(children);
    }

    /** Get object from URI, looked up by the path plus the query.
     *
     * @param uri To get the object for.
     * @return The corresponding entry, possibly <code>null</code>.
     */
    public ServerItem get(final URI uri) {
        // The key is the path plus "?query" when a query exists. It matches only items whose
        // stored path carries the same query text.
        String query = uri.getQuery() == null ? "" : "?" + uri.getQuery();
        return m_items.get((uri.getPath() + query).toLowerCase());
    }

    /** Does this collection contain an entry with the argument's path?
     * @param path The path in question
     * @return To the point..
     */
    public boolean contains(final String path) {
        return m_items.containsKey(path.toLowerCase());
    }

    /** Puts item and its path into the collection. Path references are
     * maintained.
     * @param item The item the we put
     * @return The previous item under the given path or <code>null</code>.
     */
    public ServerItem put(final ServerItem item) {
        // The child index is updated before m_items. If an equal-path child is already present,
        // the earlier instance is removed first, so both the child set and m_items take the new one.
        String parentPath = item.getParentPath();
        if (parentPath != null) {
            parentPath = parentPath.toLowerCase();
            // The parent key is lower-cased to match the lookup in getChildren.
            TreeSet<ServerItem> childs = m_childItems.get(parentPath);
            if (childs == null) {
                childs = new TreeSet<ServerItem>();
                m_childItems.put(parentPath, childs);
            }
            childs.remove(item);
            childs.add(item);
        }
        return m_items.put(item.getPath().toLowerCase(), item);
    }

    /** Puts all items from the argument set into this set. Path references are
     * maintained.
     * @param items A potentially large set of server items to be included.
     */
    public void putAll(final ServerItems items) {
        for (ServerItem item : items.values()) {
            put(item);
        }
    }

    /** Remove the server item from the given path and from its parent's
     * children. The actual (parent) object access rights are not checked.
     * @param path The path to remove (any capitalization is accepted).
     * @return The item that was removed or <code>null</code>, if no item
     * for the path was found.
     */
    public ServerItem remove(final String path) {
        ServerItem item = m_items.remove(path.toLowerCase());
        // Items without a parent path were never added to a sibling set.
        if ((item != null) && (item.getParentPath() != null)) {
            TreeSet<ServerItem> siblings =
                m_childItems.get(item.getParentPath().toLowerCase());
            // put created this set for every item that has a parent path. Removing a parent leaves
            // its children and their child set in place.
            siblings.remove(item);
        }
        return item;
    }


    /** Remove the server item from the given items.
     * @param item The item to remove.
     * @return The item that was removed or <code>null</code>, if no item
     * for the path was found.
     */
    public ServerItem remove(final ServerItem item) {
        return remove(item.getPath());
    }

    /** The number of items in the collection.
     * @return A positive value (potentially 0).
     */
    public int size() {
        return m_items.size();
    }

    /** A collection view of all entries. Modifications are not allowed. */
    public Collection<ServerItem> values() {
        return Collections.unmodifiableCollection(m_items.values());
    }

    /** Returns all paths of all items as found in {@link #values()}.
     *
     * @return A mutable (case sensitive) set of all paths.
     */
    public Set<String> getAllPaths() {
        // The TreeSet holds paths in their original case and sorts case-sensitively, unlike the
        // lower-case order of m_items.
        Set<String> paths = new TreeSet<String>();
        for (Map.Entry<String, ServerItem> entry : m_items.entrySet()) {
            paths.add(entry.getValue().getPath());
        }
        return paths;
    }


    /** Returns a human readable description of the contents of this collection. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of items: " + size() + "\n");
        sb.append("Items: \n");
        for (ServerItem item : m_items.values()) {
            sb.append(item);
            sb.append("\n");
        }
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(final ObjectInput in) throws IOException,
        ClassNotFoundException {
        // The read order mirrors writeExternal: version, item map, child map.
        int version = in.readInt();
        if (version < 20120327) {
            throw new IOException("Unknown version number: " + version);
        }
        Map<? extends String, ? extends ServerItem> items =
            (Map<? extends String, ? extends ServerItem>)in.readObject();
        // Entries are copied into the maps made by the constructor, so their TreeMap and HashMap
        // types are kept.
        m_items.putAll(items);

        Map<? extends String, ? extends TreeSet<ServerItem>> childItems = (Map<? extends String, ? extends TreeSet<ServerItem>>)in.readObject();
        m_childItems.putAll(childItems);
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // This version is fixed at 20120327; readers accept it and anything newer.
        out.writeInt(20120327); // transport variable..
        out.writeObject(m_items);
        out.writeObject(m_childItems);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both hashCode and equals cover both maps.
        result = prime * result + m_childItems.hashCode();
        result = prime * result + m_items.hashCode();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServerItems other = (ServerItems)obj;
        if (m_childItems.equals(other.m_childItems) && m_items.equals(other.m_items)) {
            return true;
        }
        return false;
    }
}
