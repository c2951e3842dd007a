/*
 * Represents a path of a REST file system as an immutable list of names plus an absolute flag,
 * parsed from text by splitting on the separator and dropping empty names. Every derived path
 * (root, file name, parent, subpath, normalize, resolve, relativize) is built through create,
 * which keeps the same file system instance and copies the names. The text form is the separator
 * for absolute paths followed by the names joined with it. Equality, hashing and ordering all
 * compare that text, and equality also requires the same file system instance. toAbsolutePath
 * resolves against the file system's working directory, and toRealPath also normalizes and asks
 * the provider to check access.
 */
package com.talbetia.enterprise.client.filehandling.rest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchEvent.Modifier;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.knime.filehandling.core.connections.FSPath;

/**
 * A path of a {@link RestFileSystem}: names separated by {@link RestFileSystem#PATH_SEPARATOR}, absolute when it
 * starts with one; empty names are dropped.
 */
public final class RestPath extends FSPath {

    private static final String SEPARATOR = RestFileSystem.PATH_SEPARATOR;

    private final RestFileSystem m_fileSystem;

    private final boolean m_isAbsolute;

    private final List<String> m_names;

    /**
     * @param fileSystem the file system
     * @param first the path, or its first part
     * @param more further parts, joined with the separator
     */
    public RestPath(final RestFileSystem fileSystem, final String first, final String... more) {
        // Appending the separator and the joined extra parts before splitting parses every part
        // alike: first "/a//b" with more {"c"} becomes "/a//b/c", which splits into "", "a", "",
        // "b", "c" and filters to [a, b, c], absolute. With no extra parts, the trailing separator
        // yields only an empty name, which is dropped.
        this(fileSystem, first.startsWith(SEPARATOR),
            Arrays.stream((first + SEPARATOR + String.join(SEPARATOR, more)).split(SEPARATOR))
                .filter(s -> !s.isEmpty()).toList());
    }

    private RestPath(final RestFileSystem fileSystem, final boolean isAbsolute, final List<String> names) {
        m_fileSystem = fileSystem;
        m_isAbsolute = isAbsolute;
        // Copying keeps the path immutable even when it is given a subList view of another path's
        // names; List.copyOf also rejects null names.
        m_names = List.copyOf(names);
    }

    private RestPath create(final boolean isAbsolute, final List<String> names) {
        return new RestPath(m_fileSystem, isAbsolute, names);
    }

    private static RestPath cast(final Path path) {
        if (!(path instanceof RestPath)) {
            // A path from another provider is refused with the exception the Path contract names
            // for this case.
            throw new ProviderMismatchException();
        }
        return (RestPath)path;
    }

    @Override
    public RestFileSystem getFileSystem() {
        return m_fileSystem;
    }

    @Override
    public boolean isAbsolute() {
        return m_isAbsolute;
    }

    @Override
    public RestPath getRoot() {
        // The root is the absolute path with no names, whose text is just the separator; a
        // relative path has no root.
        return m_isAbsolute ? create(true, Collections.emptyList()) : null;
    }

    @Override
    public RestPath getFileName() {
        return m_names.isEmpty() ? null : create(false, m_names.subList(m_names.size() - 1, m_names.size()));
    }

    @Override
    public RestPath getParent() {
        // A single relative name has no parent, while "/a" has the parent "/"; the root itself and
        // the empty relative path have none.
        if (m_names.isEmpty() || (!m_isAbsolute && (m_names.size() == 1))) {
            return null;
        }
        return create(m_isAbsolute, m_names.subList(0, m_names.size() - 1));
    }

    @Override
    public int getNameCount() {
        return m_names.size();
    }

    @Override
    public RestPath getName(final int index) {
        // Single names and subpaths are always relative, even when taken from an absolute path; an
        // index out of range throws from the list.
        return create(false, List.of(m_names.get(index)));
    }

    @Override
    public RestPath subpath(final int beginIndex, final int endIndex) {
        return create(false, m_names.subList(beginIndex, endIndex));
    }

    @Override
    public boolean startsWith(final Path other) {
        if (!(other instanceof RestPath) || (other.getFileSystem() != m_fileSystem)) {
            return false;
        }
        final RestPath o = (RestPath)other;
        // Matching is by whole names, not characters, so "/ab/c" does not start with "/a"; both
        // paths must also agree on being absolute.
        return (o.m_isAbsolute == m_isAbsolute) && (o.m_names.size() <= m_names.size())
            && m_names.subList(0, o.m_names.size()).equals(o.m_names);
    }

    @Override
    public boolean endsWith(final Path other) {
        if (!(other instanceof RestPath) || (other.getFileSystem() != m_fileSystem)) {
            return false;
        }
        final RestPath o = (RestPath)other;
        // An absolute suffix matches only the identical path. A relative suffix is compared
        // against the trailing names, so "/a/b/c" ends with "b/c".
        if (o.m_isAbsolute) {
            return equals(o);
        }
        return (o.m_names.size() <= m_names.size())
            && m_names.subList(m_names.size() - o.m_names.size(), m_names.size()).equals(o.m_names);
    }

    /** {@inheritDoc} "." is dropped, ".." drops the name before it; above the root of an absolute path it is dropped. */
    @Override
    public RestPath normalize() {
        final List<String> names = new ArrayList<>();
        for (String name : m_names) {
            final boolean back = "..".equals(name);
            // Trace of "a/../../b": "a" is added, the first ".." removes it, and the second ".."
            // meets an empty list. In a relative path that ".." is kept, giving "../b"; in an
            // absolute path it is dropped, giving "/b". A ".." after a kept ".." stacks instead of
            // cancelling it.
            if (back && !names.isEmpty() && !"..".equals(names.get(names.size() - 1))) {
                names.remove(names.size() - 1);
            } else if (!".".equals(name) && !(back && m_isAbsolute)) {
                names.add(name);
            }
        }
        return create(m_isAbsolute, names);
    }

    @Override
    public RestPath resolve(final Path other) {
        final RestPath o = cast(other);
        // An absolute argument replaces this path entirely; otherwise its names are appended and
        // this path keeps its absoluteness.
        if (o.m_isAbsolute) {
            return o;
        }
        final List<String> names = new ArrayList<>(m_names);
        names.addAll(o.m_names);
        return create(m_isAbsolute, names);
    }

    @Override
    public RestPath relativize(final Path other) {
        final RestPath o = cast(other);
        // Trace: relativizing "/a/b/c" against "/a/d" finds one common name, so two ".." followed
        // by "d" give "../../d". Names are compared as they stand, without normalizing.
        if (o.m_isAbsolute != m_isAbsolute) {
            throw new IllegalArgumentException("'" + other + "' cannot be made relative to '" + this + "'");
        }
        int common = 0;
        while ((common < m_names.size()) && (common < o.m_names.size())
            && m_names.get(common).equals(o.m_names.get(common))) {
            common++;
        }
        final List<String> names = new ArrayList<>(Collections.nCopies(m_names.size() - common, ".."));
        names.addAll(o.m_names.subList(common, o.m_names.size()));
        return create(false, names);
    }

    @Override
    public URI toUri() {
        try {
            // The URI is built from the provider's scheme and the absolute path text, with no host
            // and no fragment; the checked syntax exception is wrapped because toUri cannot
            // declare it.
            return new URI(m_fileSystem.provider().getScheme(), null, toAbsolutePath().toString(), null);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public RestPath toAbsolutePath() {
        // A relative path is appended to the working directory without normalizing, so "." and
        // ".." names stay.
        return m_isAbsolute ? this : m_fileSystem.getWorkingDirectory().resolve(this);
    }

    @Override
    public RestPath toRealPath(final LinkOption... options) throws IOException {
        // Normalizing before the access check lets the provider see the path without "." or ".."
        // names; the link options are not consulted.
        final RestPath path = toAbsolutePath().normalize();
        m_fileSystem.provider().checkAccess(path);
        return path;
    }

    @Override
    public WatchKey register(final WatchService watcher, final Kind<?>[] events, final Modifier... modifiers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(final Path other) {
        return toString().compareTo(cast(other).toString());
    }

    @Override
    public boolean equals(final Object other) {
        // Because the text form starts with the separator only for absolute paths, two paths are
        // equal only when they have the same absoluteness and the same names on the same file
        // system instance.
        return (other instanceof RestPath) && (((RestPath)other).m_fileSystem == m_fileSystem)
            && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return (m_isAbsolute ? SEPARATOR : "") + String.join(SEPARATOR, m_names);
    }
}
