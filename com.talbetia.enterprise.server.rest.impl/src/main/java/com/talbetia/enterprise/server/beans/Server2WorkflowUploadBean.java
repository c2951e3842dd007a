/*
 * Receives an archive upload over several remote calls on one stateful instance. Open starts the
 * upload and the write calls stream bytes, which flush pushes out. Close unzips the archive,
 * requires exactly one top-level entry and inserts that entry into the repository with the
 * requested permissions, while cancel abandons the upload. Every call runs through answer, which
 * turns any exception into the response message. Close and cancel are marked @Remove, so the
 * container discards the instance after either one.
 */
package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.client.api.workflowuploadbean.CancelRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.CloseRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.FlushRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICancelResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.ICloseResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IFlushResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IOpenResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.IWriteResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.OpenRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.SimpleUploadResponse;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteBytesRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteIntRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import javax.ejb.Remove;
import javax.ejb.Stateful;

import org.knime.core.util.PathUtils;

/**
 * Receives a workflow (or template or group) as a zip archive and puts its top folder into the repository.
 */
@Stateful
public class Server2WorkflowUploadBean extends AbstractUploadBean implements Server2WorkflowUploadBeanRemote {

    /** Runs a step of the upload and answers whether it succeeded. */
    private interface Step {
        /**
         * Lets each command be written as a lambda that may throw checked exceptions.
         */
        void run() throws Exception; // NOSONAR every failure is the answer's message
    }

    /**
     * Sets success only when the step returns normally; otherwise the failure text becomes the
     * server message.
     */
    private SimpleUploadResponse answer(final int version, final String command, final Step step) {
        final SimpleUploadResponse response = new SimpleUploadResponse(version, command);
        try {
            step.run();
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
    public IOpenResponse open(final OpenRequest request) {
        return answer(request.getClientProtocolVersion(), "open", () -> start(request.getWorkflowName()));
    }

    /**
     * {@inheritDoc}
     */
    @Remove
    @Override
    public ICloseResponse close(final CloseRequest request) {
        return answer(request.getClientProtocolVersion(), "close", () -> {
            // The output stream is closed before the archive is read back from the "upload" file
            // in the working directory.
            m_out.close();
            final Path unpacked = Files.createDirectories(m_dir.resolve("unpacked"));
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(m_dir.resolve("upload")))) {
                // The archive is unpacked into an "unpacked" folder inside the same working
                // directory.
                PathUtils.unzip(in, unpacked);
            }
            final List<Path> top;
            try (Stream<Path> s = Files.list(unpacked)) {
                top = s.collect(Collectors.toList());
            }
            // Only one top-level entry is accepted. An archive holding two folders, or nothing at
            // all, is cancelled and reported with that count.
            if (top.size() != 1) {
                cancelUpload();
                throw new IOException("The upload of '" + m_path + "' holds " + top.size() + " items instead of one");
            }
            insert(top.get(0), request.getPermissions());
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWriteResponse write(final WriteIntRequest request) {
        return answer(request.getClientProtocolVersion(), "writeInt", () -> m_out.write(request.getInt()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IWriteResponse write(final WriteBytesRequest request) {
        // A negative length means the rest of the array from the offset: 10 bytes with offset 4
        // and length -1 write 6 bytes.
        return answer(request.getClientProtocolVersion(), "writeBytes",
            () -> m_out.write(request.getBytes(), request.getOffset(),
                request.getLength() < 0 ? request.getBytes().length - request.getOffset() : request.getLength()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IFlushResponse flush(final FlushRequest request) {
        return answer(request.getClientProtocolVersion(), "flush", () -> m_out.flush());
    }

    /**
     * {@inheritDoc}
     */
    @Remove
    @Override
    public ICancelResponse cancel(final CancelRequest request) {
        // Cancelling runs the same cleanup that close runs for a rejected archive.
        return answer(request.getClientProtocolVersion(), "cancel", this::cancelUpload);
    }
}
