/*
 * Uploads a data file in three steps. open checks the target path against the repository and, if
 * nothing conflicts, starts the upload. The write methods then stream bytes into the superclass's
 * m_out. close finishes the stream and inserts the file into the repository, or cancel abandons
 * it. Every answer carries the protocol version kept from open.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadConflicts;
import com.talbetia.enterprise.client.api.filebean.FileUploadRequest;
import com.talbetia.enterprise.client.api.filebean.FileUploadResponse;
import com.talbetia.enterprise.client.api.filebean.IFileUploadConflicts.ExistingType;
import com.talbetia.enterprise.client.api.filebean.IFileUploadResponse;
import com.talbetia.enterprise.server.application.UserRightsManager;
import com.talbetia.enterprise.server.repository.ReadOnlyRepositoryView;
import com.talbetia.enterprise.server.repository.RepositoryCacheDataItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowGroupItem;
import com.talbetia.enterprise.server.repository.RepositoryCacheWorkflowItem;
import com.talbetia.enterprise.server.util.Util;

import java.io.IOException;

import javax.ejb.Remove;
import javax.ejb.Stateful;

/**
 * Receives a data file and puts it into the repository; opening it tells the conflicts with the repository first.
 */
@Stateful
public class FileUploadBean extends AbstractUploadBean implements FileUploadBeanRemote {

    /** The protocol version of the client's open request, which the answers of the upload have. */
    private int m_version;

    /**
     * {@inheritDoc}
     */
    @Override
    public IFileUploadResponse open(final FileUploadRequest request) {
        // Kept so that close answers in the version of the open request.
        m_version = request.getClientProtocolVersion();
        final FileUploadResponse response = new FileUploadResponse(m_version);
        final FileUploadConflicts conflicts = new FileUploadConflicts(m_version);
        response.setConflicts(conflicts);
        // The file name is taken as the full repository path of the target.
        final String path = request.getFileName();
        final UserRightsManager rights = rights();
        try (ReadOnlyRepositoryView view = m_repository.openReadView()) {
            final RepositoryCacheItem existing = view.find(path);
            final String parentPath = Util.getParentPath(path);
            // A path at the top level has no parent. The root is then looked up instead and
            // reported as "/" if it cannot be written.
            final RepositoryCacheItem parent = view.find(parentPath == null ? "" : parentPath);
            // Checked in this order. An existing data file is an overwrite, and is also flagged as
            // not overwritable if the caller lacks WRITE on it. Any other existing item is of the
            // wrong type. A new file needs a workflow group parent that the caller may write to.
            if (existing instanceof RepositoryCacheDataItem) {
                conflicts.addToOverwrites(path);
                if (!rights.getUserPermission(existing, true).can(Right.WRITE)) {
                    conflicts.addToCantOverwrite(path);
                }
            } else if (existing != null) {
                // Items that are neither a group nor a workflow are reported as metanodes.
                conflicts.addToWrongType(path, existing instanceof RepositoryCacheWorkflowGroupItem ? ExistingType.dir
                    : existing instanceof RepositoryCacheWorkflowItem ? ExistingType.workflow : ExistingType.metanode);
            } else if (!(parent instanceof RepositoryCacheWorkflowGroupItem)
                || !rights.getUserPermission(parent, true).can(Right.WRITE)) {
                conflicts.addToCantWriteTo(parentPath == null ? "/" : parentPath);
            }
        }
        // Only a target with no conflicts starts the upload. With conflicts, success stays false
        // and the client reads the conflict lists.
        if (!conflicts.hasConflicts()) {
            try {
                start(path);
                response.setSuccess(true);
            } catch (IOException ex) {
                response.setServerMessage(failure(ex));
            }
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Remove
    @Override
    public IFileUploadResponse close(final WorkflowPermission permission) {
        final FileUploadResponse response = new FileUploadResponse(m_version);
        response.setConflicts(new FileUploadConflicts(m_version));
        try {
            m_out.close();
            // The closed data, staged as "upload" in the upload directory, is inserted with the
            // given permissions. A failure of either closing or inserting becomes the message.
            insert(m_dir.resolve("upload"), permission);
            response.setSuccess(true);
        } catch (Exception ex) { // NOSONAR every failure is the answer's message
            response.setServerMessage(failure(ex));
        }
        return response;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] buf) throws IOException {
        m_out.write(buf);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final int b) throws IOException {
        m_out.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] buf, final int off, final int len) throws IOException {
        m_out.write(buf, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        m_out.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Remove
    @Override
    public void cancel() throws IOException {
        // Also @Remove, so the bean ends after cancel as it does after close.
        cancelUpload();
    }
}
