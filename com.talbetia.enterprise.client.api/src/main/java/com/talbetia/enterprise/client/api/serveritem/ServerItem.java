package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A server item represents an item mounted on a KNIME server, with a path,
 * an owning user and permissions.
 *
 */
public abstract class ServerItem implements Comparable<ServerItem>,
        Externalizable {

    private static final long serialVersionUID = 1L;

    /** The default path for this server. */
    private static final String ROOT_PATH = "/";

    /** The permission description of this object. */
    private Permission m_perm;

    /** The path of this object. E.g. &quot;Personal/KNIME/flow&quot;. */
    private String m_path;

    /** The parent path of this object. E.g. &quot;Personal/KNIME&quot;. */
    private String m_parentPath;

    /** The (object) owner. */
    private String m_owner;

    /** For externalizable.. */
    protected ServerItem() {
    }

    /** Creates an objects with the given path and permission description. Parent
     * path will be initialized lazily.
     * @param path The path of the item, e.g. &quot;My KNIME/project/flow&quot;
     * @param owner Owner of the object, e.g. &quot;knime&quot;,
     * must not be null.
     * @param perm Permissions associated with this object, must not be null.
     * @throws IllegalArgumentException If the permission, path or owner argument is
     * <code>null</code>.
     */
    protected ServerItem(final String path, final String owner, 
            final Permission perm) {
        // All three arguments are checked before any field is set. m_parentPath stays null and is
        // computed on the first getParentPath call.
        if (perm == null) {
            throw new IllegalArgumentException(
                    "Permissions must not be null");
        }
        if (path == null) {
            throw new IllegalArgumentException(
                    "Path must not be null");
        }
        if (owner == null) {
            throw new IllegalArgumentException(
                    "Owner must not be null.");
        }
        m_owner = owner;
        m_perm = perm;
        // Only the path is normalized; owner and permission are stored as given. For example,
        // "a\b\" is stored as "a/b".
        m_path = normalize(path);
    }

    /** Returns <code>true</code> if the argument is contained in the set
     * of available permissions of this object.
     * @param access The permission to check
     * @return Whether this &quot;access&quot; is available.
     */
    public boolean can(final Permission.Right access) {
        return m_perm.can(access);
    }

    /** Returns the normalized path (forward slashes, no trailing slash). E.g.
     * &quot;Server/Samples/blank&quot;.
     * @return The path of this object.
     */
    public String getPath() {
        return m_path;
    }

    /**
     * Returns path of the parent of this object. For the root path and for
     * paths without a separator, e.g. &quot;Server&quot;, this method
     * will return <code>null</code>. The result carries no trailing separator.
     *
     * @return Path of the parent.
     */
    public String getParentPath() {
        // The result is computed once and cached. For "/" and for paths without a '/', the field
        // stays null, so every call recomputes it and returns null. For example,
        // "Server/Samples/blank" gives "Server/Samples".
        if ((m_parentPath == null) && !ROOT_PATH.equals(m_path)) {
            int pos = m_path.lastIndexOf(getParentSeparator());
            // A separator at index 0 means the item sits directly below the root, so "/Server"
            // gives "/".
            if (pos  == 0) {
                m_parentPath = ROOT_PATH;
            } else if (pos > 0) {
                m_parentPath = m_path.substring(0, pos);
            }
        }
        return m_parentPath;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(final ServerItem o) {
        // Ordering ignores case, like equals and hashCode, so a TreeSet holds one element for
        // "A/b" and "a/B".
        return getPath().toLowerCase().compareTo(
                o.getPath().toLowerCase());
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (o != null) {
            // Classes must match exactly, so items of different subclasses with the same path are
            // never equal.
            if (getClass().equals(o.getClass())) {
                if (getPath().equalsIgnoreCase(((ServerItem)o).getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks this object to be identical with the argument. Same path, owner,
     * type, permissions.
     * @param item2 The other object.
     * @return Whether the two objects are the same.
     */
    public boolean isIdentical(final ServerItem item2) {
        // All four checks use & and are always evaluated. Both owners must be non-null; streams
        // older than the owner field set it to "".
        boolean identical = getPath().equalsIgnoreCase(item2.getPath());
        identical &= getOwner().equalsIgnoreCase(item2.getOwner());
        identical &= getType().equals(item2.getType());
        identical &= m_perm.equals(item2.m_perm);
        return identical;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The path is lower-cased to agree with the case-insensitive equals.
        return getPath().toLowerCase().hashCode();
    }

    /** Returns the object owner.
     * @return The owner. */
    public String getOwner() {
        return m_owner;
    }


    /** Return the name part of this objects path.
     * @return ...trivial, see above. */
    public abstract String getName();

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        b.append(getClass().getSimpleName()).append("]");
        b.append(getPath());
        return b.toString();
    }


    /** Returns the type of this object, e.g. Data, Workflow... This is more
     * or less the implementation without needing "instance of" checks or
     * implementation plugins.
     * @return The type of this server item.
     */
    public abstract ServerItemType getType();


    /**
     * Returns the last piece of the path.
     * @param path Whichever name
     * @return the name of the entity in the path
     */
    protected static String getLastSegment(final String path) {
        // Null or empty input gives "" instead of throwing.
        if ((path == null) || path.isEmpty()) { // this shouldn't happen.. don't break here
            return "";
        }
        // This scans backwards for the last '/' or '\'. sep keeps the character that was found, so
        // trailing runs are matched against that character only.
        char sep = 0;
        int i = path.length();
        while (--i >= 0) {
            sep = path.charAt(i);
            if (sep == '/' || sep == '\\') {
                break;
            }
        }
        // With no separator, the whole path is the name, so "Server" gives "Server".
        if (i < 0) {
            return path;
        }

        // skip trailing separators
        int endIdx = path.length();
        // While the separator found is the last character, it is dropped and the previous one
        // searched. For "a/b//", i goes 4, 3, 1 and endIdx goes 5, 4, 3, giving "b".
        while (i == endIdx - 1) {
            i = path.lastIndexOf(sep, i - 1);
            --endIdx;
        }
        // A path made only of separators, such as "/", gives "".
        if (endIdx <= 0) {
            return "";
        }
        // Only trailing separators after one segment, so "abc/" gives "abc".
        if (i < 0) {
            return path.substring(0, endIdx);
        }
        return path.substring(i + 1, endIdx);

    }


    /**
     * Return the path as passed by removing the last segment of the path.
     * @param path Trivial..
     * @return Explained above.
     */
    protected static String removeLastSegment(final String path) {
        // Null or empty input maps to the root.
        if ((path == null) || path.isEmpty()) {
            return ROOT_PATH;
        }
        String p = path;
        // Backslashes are converted first so both separators are handled alike.
        if (p.indexOf('\\') >= 0) {
            p = p.replace('\\', '/');
        }
        int i = p.length() - 1;
        // Trailing slashes are skipped. If that reaches index 0, the path is a single character or
        // only slashes, and the root is returned.
        while ((i > 0) && (p.charAt(i) == '/')) {
            --i;
        }
        if (i == 0) {
            return ROOT_PATH;
        }
        // This walks back over the last segment. For "a/b/" it stops at index 1.
        while ((i > 0) && (p.charAt(i) != '/')) {
            --i;
        }
        // No separator before the last segment means a single segment: "abc" and "/abc" both give
        // "/". getParentPath returns null for "abc".
        if (i == 0) {
            return ROOT_PATH;
        }
        // A run of separators before the last segment is collapsed, so "a//b" gives "a".
        while ((i > 0) && (p.charAt(i) == '/')) {
            --i;
        }
        return p.substring(0, i + 1);
    }

    /** Return the character used to split off the parent path in this implementation.
     * @return '/'
     */
    protected char getParentSeparator() {
        return '/';
    }

    /**
     * Normalize server paths. For example on a Windows PC &quot;a\b\&quot;is
     * normalized to &quot;a/b&quot;.
     * @param path A path as passed by the user.
     * @return Normalized path.
     */
    protected static String normalize(final String path) {
        // Only one trailing slash is removed, so "a//" gives "a/". The root "/" stays as is.
        String s = path.replace('\\', '/');
        if (s.endsWith(ROOT_PATH) && s.length() > 1) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** {@inheritDoc} */
    @Override
    public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal. Streams with a version below 20120327 are
        // rejected.
        int version = in.readInt();
        if (version < 20120327) {
            throw new IOException("Unknown version number: " + version);
        }
        m_perm =  (Permission)in.readObject();
        m_path = in.readUTF();
        // The parent path may be null if it was never computed before writing.
        m_parentPath = ServerUtils.readStringCheckNull(in);
        // Streams of version 20120725 and later carry the owner.
        if (version >= 20120725) {
            m_owner = ServerUtils.readStringCheckNull(in);
        } else {
            // older streams carry no owner
            m_owner = "";
        }
        // Subclass fields follow the common ones. The version is passed on so subclasses can
        // branch on it.
        readExternalOverwrite(in, version);
    }

    /** {@inheritDoc} */
    @Override
    public final void writeExternal(final ObjectOutput out) throws IOException {
        // 20170829 is at least 20120725, so readers expect the owner field. The field order must
        // stay in step with readExternal.
        out.writeInt(20170829); // transport variable..
        out.writeObject(m_perm);
        out.writeUTF(m_path);
        ServerUtils.writeStringCheckNull(out, m_parentPath);
        ServerUtils.writeStringCheckNull(out, m_owner);
        writeExternalOverwrite(out);
    }

    /** Override to read additional properties. Common properties are taken care of.
     * @param in The stream
     * @param version The version given when written.
     * @throws IOException When bytes cannot be read.
     * @throws ClassNotFoundException When bytes cannot be read.
     */
    protected abstract void readExternalOverwrite(final ObjectInput in,
            final int version) throws IOException, ClassNotFoundException;

    /** Override to write additional properties. Common properties are taken care of.
     * @param out The stream
     * @throws IOException If an error occurs when writing.
     */
    protected abstract void writeExternalOverwrite(final ObjectOutput out) throws IOException;

}
