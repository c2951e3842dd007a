/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.FileUtil):
 * only the members this project calls.
 */
package org.knime.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;

/**
 * Zips and unzips directories.
 */
public final class FileUtil {

    /** Decides which files and directories go into a zip archive. */
    public interface ZipFileFilter {
        /**
         * @param f a directory to zip or a file or directory below it
         * @return whether it goes into the archive
         */
        boolean include(File f);
    }

    /** Includes everything. */
    public static final ZipFileFilter ZIP_INCLUDEALL_FILTER = f -> true;

    private FileUtil() {
    }

    /**
     * Adds directories with their contents to a zip archive, each directory's name being the top entry.
     *
     * @param zout the archive; it is neither finished nor closed
     * @param dirs the directories
     * @param filter what goes into the archive
     * @param exec a progress monitor or <code>null</code>; the stand-in reports no progress
     * @throws IOException if reading or writing fails
     * @throws CanceledExecutionException if the monitor cancels, which the stand-in's never does
     */
    public static void zipDir(final ZipOutputStream zout, final Collection<File> dirs, final ZipFileFilter filter,
        final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        for (File dir : dirs) {
            final Path base = dir.toPath().toAbsolutePath().getParent();
            for (Path p : PathUtils.walk(dir.toPath())) {
                if (filter.include(p.toFile())) {
                    zout.putNextEntry(new ZipEntry(PathUtils.entryName(base, p)));
                    if (!Files.isDirectory(p)) {
                        Files.copy(p, zout);
                    }
                    zout.closeEntry();
                }
            }
        }
    }

    /**
     * Extracts a zip file into a directory.
     *
     * @param zipFile the zip file
     * @param destDir the directory to extract into
     * @throws IOException if reading or writing fails, or an entry points outside the directory
     */
    public static void unzip(final File zipFile, final File destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            PathUtils.unzip(in, destDir.toPath());
        }
    }
}
