package com.talbetia.enterprise.client.api;

import java.io.IOException;
import java.util.List;

import javax.ejb.Remote;

/**
 * The Interface is implemented by the Server and used by the client side.
 *
 * The methods declared here serve for downloading workflow zip stream etc.
 */
@Remote
public interface WorkflowDownloadBeanRemote {

    /**
     * opens the zip stream for reading
     *
     * @param path the path on the server to the workflow
     * @throws IOException if the workflow cannot be prepared for download, forwarded to client
     */
    void open(final String path) throws IOException;

    /**
     * Check whether connection is prepared for download. When a download is started, it performs setup (potentially
     * something like creating a temp dir for zip files and exports server contents to files) and download can start.
     *
     * @return true if read() methods can be called to receive zip stream.
     */
    boolean readyForDownload();

    /**
     * read (bulk) the zip stream data from the file that is being prepared.
     *
     * @param max number of bytes
     * @return the byte stream.
     * @throws IOException if there is an error reading the stream
     */
    byte[] read(int max) throws IOException;

    /**
     * read one byte from the zip stream
     *
     * @return byte
     * @throws IOException if there is an error reading the stream
     */
    int read() throws IOException;

    /**
     * skip n bytes in the zip stream
     *
     * @param n the number of bytes to skip
     * @return the number of skipped bytes
     * @throws IOException if there is an error reading the stream
     */
    long skip(long n) throws IOException;

    /**
     * @return true if mark and reset are supported
     */
    boolean markSupported();

    /**
     * @return the available number of bytes
     * @throws IOException if there is an error reading the stream
     */
    int available() throws IOException;

    /**
     * @throws IOException if there is an error reading the stream
     */
    void close() throws IOException;

    /**
     * @param readlimit the read limit for mark
     */
    void mark(int readlimit);

    /**
     * @throws IOException if there is an error reading the stream
     */
    void reset() throws IOException;

    /**
     * @return the length of the file -1 for unknown
     */
    long length();

    /**
     * When the server could not include certain types of items these items are listed here.
     * @return List of paths that could not be included in the Zip file.
     */
    List<String> getExcludedItems();

}
