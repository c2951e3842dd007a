package com.talbetia.enterprise.client.rest;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.node.NodeLogger;

/**
 * Provides an input stream from a rest download.
 */
public class RestDownloadStream extends InputStream {
    /**
     * Suffix added to every item address to request its data; compressionLevel=1 is sent as a
     * query parameter.
     */
    private static final String DOWNLOAD = ":data?compressionLevel=1";

    private InputStream m_downloadStream;
    private final Response m_response;

    /**
     * Instantiates a new RestDownloadStream with implicit authorization and conditional download.
     *
     * @param href
     * @param authenticator
     * @param authorize should the RestDownloadStream use implicit authorization
     * @param ifModifiedSince provide a timestamp, which enforces conditional downloads, can be null
     */
    public RestDownloadStream(final String href, final RestAuthenticator authenticator, final boolean authorize,
                              final ZonedDateTime ifModifiedSince) {
        this(() -> RestServerContent.createClient(href + DOWNLOAD, authorize ? authenticator : null), ifModifiedSince);
    }

    /**
     * Instantiates a new RestDownloadStream with explicit authorization.
     *
     * @param href
     * @param content used for authentication
     */
    public RestDownloadStream(final String href, final RestServerContent content) {
        this(() -> content.createClient(href + DOWNLOAD), null);
    }

    /**
     * Instantiates a new {@link RestDownloadStream}.
     *
     * @param createClient The logic of creating the webclient
     */
    private RestDownloadStream(final Supplier<WebClient> createClient, final ZonedDateTime ifModifiedSince) {
        // Declared outside the try so the catch and finally blocks can close whatever was created
        // before a failure.
        WebClient client = null;
        Response response = null;
        try {
            client = createClient.get();
            if (ifModifiedSince != null) {
                // With false, CXF sends If-Modified-Since (true would send If-Unmodified-Since).
                client.modified(Date.from(ifModifiedSince.toInstant()), false);
            }
            response = client.get();
            // On 304 the entity stream stays null, so callers must check readyForDownload() before
            // reading.
            if (ifModifiedSince != null
                && (response.getStatus() == Response.Status.NOT_MODIFIED.getStatusCode())) {
                NodeLogger.getLogger(getClass())
                    .debug("Download of resource at '" + client.getCurrentURI() + "' skipped. Resource not modified.");
            } else {
                m_downloadStream = response.readEntity(InputStream.class);
            }
        } catch (final RuntimeException e) {
            // The constructor throws here, so m_response is never set and close() could not
            // release this response.
            if (response != null) {
                response.close();
            }
            throw e;
        } finally {
            // The client is closed on every path; the response and its entity stay open until
            // close().
            if (client != null) {
                client.close();
            }
        }
        m_response = response;
    }

    /**
     * @return true if the download is ready, false otherwise
     */
    public boolean readyForDownload() {
        if (m_downloadStream != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true if the resource hasn't been modified in respect to ifModifiedSince, false otherwise
     */
    public boolean notModified() {
        // Only meaningful when an ifModifiedSince timestamp was given; otherwise the server has no
        // reason to answer 304.
        if (m_response.getStatus() == (Response.Status.NOT_MODIFIED.getStatusCode())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the length of the server result in bytes.
     */
    public long length() {
        return m_response.getLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        try {
            return m_downloadStream.read();
        } catch (final IOException | RuntimeException ex) {
            // A failed read releases the response even if the caller never calls close().
            m_response.close();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        try {
            return m_downloadStream.read(b, off, len);
        } catch (final IOException | RuntimeException ex) {
            m_response.close();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] b) throws IOException {
        try {
            return m_downloadStream.read(b);
        } catch (final IOException | RuntimeException ex) {
            m_response.close();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closing the JAX-RS response also closes its entity stream, so m_downloadStream is not
        // closed separately.
        super.close();
        if (m_response != null) {
            m_response.close();
        }
    }
}
