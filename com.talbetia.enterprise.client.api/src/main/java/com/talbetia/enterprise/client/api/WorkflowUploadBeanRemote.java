package com.talbetia.enterprise.client.api;

import java.io.IOException;

import javax.ejb.Remote;

/**
 * Remote interface implemented by the workflow upload session bean.
 */
@Remote
public interface WorkflowUploadBeanRemote {

    /**
     * Open the upload stream. Must be called before any writing.
     *
     * @param path the path to the workflow folder on the server
     * @throws IOException
     */
    void open(final String path) throws IOException;

    /**
     * Imports or replaces the workflow as well as the given permission settings specified by the path.
     * If the workflow is the whole workflow (including all sub resources) the import is only accepted
     * if all actions were permitted.
     *
     * @param permissions the permissions to set
     * @throws IOException
     */
    void close(final WorkflowPermission permissions) throws IOException;

    /**
     * Writes the {@code byte[]} over the network.
     *
     * @param array
     * @throws IOException
     */
    void write(final byte[] array) throws IOException;

    /**
     * Writes the {@code int} over the network.
     *
     * @param i
     * @throws IOException
     */
    void write(final int i) throws IOException;

    /**
     * Writes the {@code byte[]} over the network between {@code offset} and {@code offset + len}.
     *
     * @param array
     * @param offset
     * @param len
     * @throws IOException
     */
    void write(final byte[] array, final int offset, final int len) throws IOException;

    /**
     * Flushes and synchronizes the written data with the file system.
     *
     * @throws IOException
     */
    void flush() throws IOException;

    /**
     * Cancels the current upload. It doesn't commit any pending data if any and leaves the upload state of a file as
     * specified in the last sucessful operation. The user should reconnect till after cancel all subsequent operations
     * throw an {@code IOException}.
     *
     * @throws IOException
     */
    void cancel() throws IOException;
}
