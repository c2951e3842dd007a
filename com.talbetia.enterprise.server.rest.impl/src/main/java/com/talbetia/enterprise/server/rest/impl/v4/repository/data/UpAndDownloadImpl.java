/*
 * One REST resource for both directions. upload chooses one of five upload paths depending on
 * which origin parameter is set, and download hands off to DownloadImpl. Each call builds a new
 * helper with this service as its parent.
 */
package com.talbetia.enterprise.server.rest.impl.v4.repository.data;

import com.talbetia.enterprise.server.repository.util.InvalidNameException;
import com.talbetia.enterprise.server.rest.api.v4.repository.data.Download;
import com.talbetia.enterprise.server.rest.api.v4.repository.data.Upload;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;
import com.talbetia.enterprise.utility.WrongTypeException;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.activation.UnsupportedDataTypeException;
import javax.ws.rs.core.Response;

/**
 * The integrated implementation for download and upload operations
 *
 */
public class UpAndDownloadImpl extends AbstractRESTService implements Upload, Download {
    @Override
    public Response upload(final String path, final String contentType, final UUID jobId, final UUID trashId,
        final String snapshotPath, final String originRepoPath, final boolean move, final boolean keepHistory,
        final long timeout)
        throws PermissionException, IOException, UnsupportedDataTypeException, IllegalRequestException,
        WrongTypeException, ExecutorException, TimeoutException {
        // at most one of jobId, trashId, snapshotPath, or originRepoPath may be set
        int originCount = jobId != null ? 1 : 0;
        originCount += trashId != null ? 1 : 0;
        originCount += snapshotPath != null ? 1 : 0;
        originCount += originRepoPath != null ? 1 : 0;
        // Counting the non-null origins allows zero or one; for example, setting both jobId and
        // trashId counts 2 and is rejected.
        if (originCount > 1) {
            throw new IllegalArgumentException(
                "More than one origin specified.");
        }
        // Origins are tried in the order job, trash, snapshot, repository path. With none set, the
        // request body is uploaded as contentType. The timeout in milliseconds matters only for
        // saving a job, and move and keepHistory only for the repository path.
        if (jobId != null) {
            try {
                return new UploadImpl(this).saveJobAsWorkflow(path, jobId, Duration.ofMillis(timeout));
            } catch (InvalidNameException ex) {
                // An invalid name while saving a job becomes an IllegalRequestException.
                throw new IllegalRequestException(ex.getMessage(), ex);
            }
        } else if (trashId != null) {
            return new UploadImpl(this).restoreTrashItem(path, trashId);
        } else if (snapshotPath != null) {
            return new UploadImpl(this).restoreSnapshot(path, snapshotPath);
        } else if (originRepoPath != null) {
            return new UploadImpl(this).moveOrCopyItem(path, originRepoPath, move, keepHistory);
        } else {
            return new UploadImpl(this).upload(path, contentType);
        }
    }

    @Override
    public Response download(final String path, final int compressionLevel) throws PermissionException, IOException {
        return new DownloadImpl(this).download(path, compressionLevel);
    }
}
