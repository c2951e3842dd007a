package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.server.repository.ReadWriteRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.WorkflowRepositoryManager;
import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.util.Util;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.knime.core.util.PathUtils;

/**
 * Base of the upload beans: the upload goes into a temporary folder until it is put into the repository.
 */
abstract class AbstractUploadBean extends AbstractBean {

    /** The repository path of the upload. */
    protected String m_path;

    /** The temporary folder. */
    protected Path m_dir;

    /** The uploaded bytes. */
    protected OutputStream m_out;

    /**
     * Starts an upload.
     *
     * @param path the repository path of the upload
     * @throws IOException if the temporary file cannot be created
     */
    protected void start(final String path) throws IOException {
        m_path = path;
        m_dir = Files.createTempDirectory(m_config.getTempRoot(), "upload");
        m_out = new BufferedOutputStream(Files.newOutputStream(m_dir.resolve("upload")));
    }

    /**
     * Ends the upload and drops what was uploaded.
     *
     * @throws IOException if the temporary files cannot be deleted
     */
    protected void cancelUpload() throws IOException {
        if (m_out != null) {
            m_out.close();
        }
        PathUtils.deleteDirectoryIfExists(m_dir);
    }

    /**
     * Puts the upload into the repository, replacing an item of its path that the user may change.
     *
     * @param content the uploaded item (a file or folder below the temporary folder)
     * @param permissions the new item's permissions, <code>null</code> to inherit them (or keep those of the item
     *            replaced)
     * @throws IOException if the item cannot be put there
     * @throws PermissionException if the user may not write there
     * @throws InvalidNameException if the name is invalid
     */
    protected void insert(final Path content, final WorkflowPermission permissions)
        throws IOException, PermissionException, InvalidNameException {
        try (ReadWriteRepositoryView view = m_repository.openWriteView()) {
            final RepositoryCacheItem existing = view.find(m_path);
            final String parentPath = Util.getParentPath(m_path);
            final RepositoryCacheItem parent = view.find(parentPath == null ? "" : parentPath);
            if (!(parent instanceof RepositoryCacheWorkflowGroupItem)) {
                throw new NoSuchElementException("No workflow group to upload '" + m_path + "' into");
            }
            WorkflowPermission perms = permissions;
            if (existing != null) {
                checkWriteRecursively(existing);
                markJobsOutDated(existing);
                perms = perms == null ? existing.getPermissions() : perms;
            } else {
                check(parent, parent.getFullPath(), Right.WRITE);
                perms = perms == null ? WorkflowRepositoryManager.inheritingPermissions(rights().getUsername()) : perms;
            }
            view.addItem((RepositoryCacheWorkflowGroupItem)parent, content, Util.getLastPathPart(m_path), perms, true);
        } finally {
            PathUtils.deleteDirectoryIfExists(m_dir);
        }
    }
}
