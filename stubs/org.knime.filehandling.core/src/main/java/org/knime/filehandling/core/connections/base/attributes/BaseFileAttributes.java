/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.base.attributes.BaseFileAttributes): only the members this project calls.
 */
package org.knime.filehandling.core.connections.base.attributes;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;

/**
 * Basic file attributes of given values; a file that is neither regular, a link nor other is a directory.
 */
public class BaseFileAttributes implements BasicFileAttributes {

    private final boolean m_isRegularFile;

    private final Path m_fileKey;

    private final FileTime m_lastModifiedTime;

    private final FileTime m_lastAccessTime;

    private final FileTime m_creationTime;

    private final long m_size;

    private final boolean m_isSymbolicLink;

    private final boolean m_isOther;

    /**
     * @param isRegularFile whether it is a regular file
     * @param fileKey its path
     * @param lastModifiedTime when it was last changed
     * @param lastAccessTime when it was last read
     * @param creationTime when it was made
     * @param size its size in bytes
     * @param isSymbolicLink whether it is a link
     * @param isOther whether it is something other than a file, directory or link
     * @param posixAttributes POSIX attributes, which the stand-in does not offer (<code>null</code>)
     */
    public BaseFileAttributes(final boolean isRegularFile, final Path fileKey, final FileTime lastModifiedTime,
        final FileTime lastAccessTime, final FileTime creationTime, final long size, final boolean isSymbolicLink,
        final boolean isOther, final PosixFileAttributes posixAttributes) {
        m_isRegularFile = isRegularFile;
        m_fileKey = fileKey;
        m_lastModifiedTime = lastModifiedTime;
        m_lastAccessTime = lastAccessTime;
        m_creationTime = creationTime;
        m_size = size;
        m_isSymbolicLink = isSymbolicLink;
        m_isOther = isOther;
    }

    @Override
    public FileTime lastModifiedTime() {
        return m_lastModifiedTime;
    }

    @Override
    public FileTime lastAccessTime() {
        return m_lastAccessTime;
    }

    @Override
    public FileTime creationTime() {
        return m_creationTime;
    }

    @Override
    public boolean isRegularFile() {
        return m_isRegularFile;
    }

    @Override
    public boolean isDirectory() {
        return !m_isRegularFile && !m_isSymbolicLink && !m_isOther;
    }

    @Override
    public boolean isSymbolicLink() {
        return m_isSymbolicLink;
    }

    @Override
    public boolean isOther() {
        return m_isOther;
    }

    @Override
    public long size() {
        return m_size;
    }

    @Override
    public Object fileKey() {
        return m_fileKey;
    }
}
