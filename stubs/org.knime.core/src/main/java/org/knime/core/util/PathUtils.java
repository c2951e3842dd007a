/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.PathUtils):
 * only the members this project calls.
 */
package org.knime.core.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * File and directory helpers on {@link Path}s.
 */
public final class PathUtils {

    /** Read, write and execute for owner, group and others. */
    public static final Set<PosixFilePermission> RWX_ALL_PERMISSIONS =
        Collections.unmodifiableSet(EnumSet.allOf(PosixFilePermission.class));

    private PathUtils() {
    }

    /**
     * @param prefix the name prefix of the new directory
     * @param parent the directory to create it in
     * @return a new empty directory
     * @throws IOException if it cannot be created
     */
    public static Path createTempDir(final String prefix, final Path parent) throws IOException {
        Files.createDirectories(parent);
        return Files.createTempDirectory(parent, prefix.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * Deletes a directory with all its contents, if it exists.
     *
     * @param dir the directory
     * @throws IOException if something cannot be deleted
     */
    public static void deleteDirectoryIfExists(final Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /**
     * Sets the permissions of a file or directory and everything below it.
     *
     * @param dir the file or directory
     * @param permissions the permissions to set
     * @throws IOException if they cannot be set
     */
    public static void chmodRecursively(final Path dir, final Set<PosixFilePermission> permissions)
        throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            for (Path p : paths.collect(Collectors.toList())) {
                Files.setPosixFilePermissions(p, permissions);
            }
        }
    }

    /**
     * Extracts a zip stream into a directory.
     *
     * @param in the zip stream
     * @param dest the directory to extract into
     * @throws IOException if reading or writing fails, or an entry points outside the directory
     */
    public static void unzip(final ZipInputStream in, final Path dest) throws IOException {
        final Path root = dest.toAbsolutePath().normalize();
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            final Path target = root.resolve(entry.getName()).normalize();
            if (!target.startsWith(root)) {
                throw new IOException("Zip entry '" + entry.getName() + "' lies outside the target directory");
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            }
        }
    }

    /**
     * Zips a directory, the directory itself being the top entry.
     *
     * @param dir the directory
     * @param out the stream to write the zip to; it is finished, not closed
     * @param compressionLevel the compression level (0-9)
     * @throws IOException if reading or writing fails
     */
    public static void zip(final Path dir, final OutputStream out, final int compressionLevel) throws IOException {
        final ZipOutputStream zos = new ZipOutputStream(out);
        zos.setLevel(compressionLevel);
        final Path base = dir.toAbsolutePath().getParent();
        for (Path p : walk(dir)) {
            zos.putNextEntry(new ZipEntry(entryName(base, p)));
            if (!Files.isDirectory(p)) {
                Files.copy(p, zos);
            }
            zos.closeEntry();
        }
        zos.finish();
    }

    /**
     * Adds a directory's contents to a zip archive.
     *
     * @param dir the directory
     * @param zos the archive
     * @param includeDir whether the entries start with the directory's own name
     * @throws IOException if reading or writing fails
     */
    public static void zip(final Path dir, final ZipArchiveOutputStream zos, final boolean includeDir)
        throws IOException {
        final Path base = includeDir ? dir.toAbsolutePath().getParent() : dir.toAbsolutePath();
        for (Path p : walk(dir)) {
            if (!includeDir && p.toAbsolutePath().equals(base)) {
                continue;
            }
            zos.putArchiveEntry(new ZipArchiveEntry(p.toFile(), entryName(base, p)));
            if (!Files.isDirectory(p)) {
                Files.copy(p, zos);
            }
            zos.closeArchiveEntry();
        }
    }

    static List<Path> walk(final Path dir) throws IOException {
        final List<Path> result = new ArrayList<>();
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path d, final BasicFileAttributes attrs) {
                result.add(d);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path f, final BasicFileAttributes attrs) {
                result.add(f);
                return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    static String entryName(final Path base, final Path p) {
        final String name = base.relativize(p.toAbsolutePath()).toString().replace('\\', '/');
        return Files.isDirectory(p) ? name + "/" : name;
    }
}
