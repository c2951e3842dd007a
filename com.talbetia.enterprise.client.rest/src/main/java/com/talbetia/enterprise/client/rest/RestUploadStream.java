package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 *
 * @noreference This class is not intended to be referenced by clients.
 */
public class RestUploadStream extends OutputStream {

    /** Is used when uploading files e.g. workflows */
    public enum UploadType {
            /** Upload of a workflow. */
            WORKFLOW,
            /** Upload of a group. */
            WORKFLOW_GROUP,
            /** Upload of a file. */
            DATA;

        /**
         * @return the display string for the given type
         *
         */
        @Override
        public String toString() {
            // Display text for user messages. DATA, and any constant not listed, reads as "file".
            switch(this) {
                case WORKFLOW:
                    return "workflow";
                case WORKFLOW_GROUP:
                    return "workflow group";
                default :
                    return "file";
            }
        }
    }

    private final OutputStream m_uploadStream;

    private final HttpURLConnection m_connection;

    private final String m_name;

    private final String m_address;

    private boolean m_isCancelled;

    private static final String FILE_UPLOAD = ":data";

    /** Standard HTTP header field for media type negotiation */
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final int CHUNK_SIZE = 10 * 1024 * 1024;

    /**
     * @param address the target resource address
     * @param name an identifier for the streamed data (e.g. a file name). Mainly used for better user feedback
     * @param authenticator the authenticator used for this stream
     * @param uploadType the type of the uploaded data (this will influence the content negotiation)
     * @throws IOException
     * @throws CouldNotAuthorizeException
     */
    public RestUploadStream(final String address, final String name, final RestAuthenticator authenticator,
         final UploadType uploadType) throws IOException, CouldNotAuthorizeException {
        this(address, name, authenticator, uploadType, null, null);
    }

    /**
     * @param address the target resource address
     * @param name an identifier for the streamed data (e.g. a file name). Mainly used for better user feedback
     * @param content the RestServerContent associated with this stream
     * @param uploadType the type of the uploaded data (this will influence the content negotiation)
     * @throws IOException
     * @throws CouldNotAuthorizeException
     */
    public RestUploadStream(final String address, final String name, final RestServerContent content,
         final UploadType uploadType) throws IOException, CouldNotAuthorizeException {
        this(address, name, content.getAuthenticator(), uploadType, content.getConnectionTimeout().orElse(null),
            content.getReadTimeout().orElse(null));
    }

    /**
     * @param address the target resource address
     * @param name an identifier for the streamed data (e.g. a file name). Mainly used for better user feedback
     * @param authenticator the authenticator used for this stream
     * @param uploadType
     * @param connectionTimeout Connection timeout, will not be set if null.
     * @param readTimeout Read timeout, will not be set if null.
     * @throws IOException
     * @throws CouldNotAuthorizeException
     */
    private RestUploadStream(final String address, final String name, final RestAuthenticator authenticator,
         final UploadType uploadType, final Duration connectionTimeout, final Duration readTimeout) throws IOException, CouldNotAuthorizeException {

        // get the final (absolute, resolved) URL to send an HTTP PUT (upload) request to and connect to it
        HttpURLConnection connection = null;
        OutputStream uploadStream = null;
        try {
            // The PUT goes to the address with ":data" appended, e.g. "…/repo/file.txt" becomes
            // "…/repo/file.txt:data".
            URL url = new URL(address + FILE_UPLOAD);
            connection = (HttpURLConnection)url.openConnection();
            authenticator.authorizeClient(connection);

            // this request uploads stuff...
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");

            if (connectionTimeout != null) {
                connection.setConnectTimeout((int)connectionTimeout.toMillis());
            }
            if (readTimeout != null) {
                connection.setReadTimeout((int)readTimeout.toMillis());
            }

            if (connection instanceof HttpsURLConnection) {
                Util.configureSSLOnConnection((HttpsURLConnection)connection);
            }

            // include the default server client type header
            connection.setRequestProperty("X-KNIME-Client-Type", authenticator.getClientTypeHeader(HttpUtils.pathDecode(url.getPath())));

            // Chunked mode streams the body in 10 MiB chunks without knowing its total length. It
            // must be set before connect(), because HttpURLConnection rejects it once connected.
            connection.setChunkedStreamingMode(CHUNK_SIZE);

            // set the content type
            switch(uploadType) {
                case WORKFLOW:
                    connection.addRequestProperty(CONTENT_TYPE_HEADER, "application/vnd.knime.workflow+zip");
                    break;
                case WORKFLOW_GROUP:
                    connection.addRequestProperty(CONTENT_TYPE_HEADER, "application/vnd.knime.workflow-group+zip");
                    break;
                default:
            }

            connection.connect();

            // create stream buffering it
            uploadStream = new BufferedOutputStream(connection.getOutputStream());
        } catch (IOException | CouldNotAuthorizeException ex) {
            // Any failure during setup drops the partly opened connection, then rethrows the
            // original exception unchanged.
            if (connection != null) {
                connection.disconnect();
            }
            throw ex;
        }

        m_connection = connection;
        m_uploadStream = uploadStream;
        m_name = name;
        m_address = address;
    }

    /**
     * Closes the connection and sets {@code 'isCancelled'} to {@code 'true'}
     * Any further upload steps will be no longer possible and the output stream will be closed without error code from
     * server.
     */
    public void cancel() {
        // After cancel, close() returns early. It neither flushes buffered bytes nor reads a
        // response, so no server error is raised.
        m_connection.disconnect();
        m_isCancelled = true;
    }

    @Override
    public void write(final int b) throws IOException {
        try {
            m_uploadStream.write(b);
        } catch (Exception ex) {
            if (m_connection != null) {
                m_connection.disconnect();
            }
            throw ex;
        }
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        try {
            m_uploadStream.write(b, off, len);
        } catch (Exception ex) {
            if (m_connection != null) {
                m_connection.disconnect();
            }
            throw ex;
        }
    }

    @Override
    public void write(final byte[] b) throws IOException {
        try {
            m_uploadStream.write(b);
        } catch (Exception ex) {
            if (m_connection != null) {
                m_connection.disconnect();
            }
            throw ex;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (m_isCancelled) {
            return;
        }

        // close stream and connection
        m_uploadStream.close();
        // if the upload fails throw an error. make the error meaningful.
        int response = m_connection.getResponseCode();
        // Any status outside 200..299 counts as a failed upload.
        if (response < 200 || response > 299) {
            // see if there is an informative response body in the error case
            String contentTypeHeader = m_connection.getHeaderField(CONTENT_TYPE_HEADER);
            final String encoding;
            if (contentTypeHeader != null && contentTypeHeader.contains("charset=")) {
                // The charset is everything after "charset=", e.g. "text/plain;
                // charset=ISO-8859-1" gives "ISO-8859-1". Without a charset, UTF-8 is assumed.
                encoding = contentTypeHeader.substring(contentTypeHeader.indexOf("charset=") + 8);
            } else {
                encoding = DEFAULT_ENCODING;
            }
            // The server's error body is preferred. Without one, the HTTP status text is used, and
            // if that is empty too, a generic message with the status code follows.
            final String responseMessage = m_connection.getErrorStream() != null ? IOUtils.toString(m_connection.getErrorStream(), encoding)
                : m_connection.getResponseMessage();
            final String wrappedLocalizedMessage = StringUtils.isNotEmpty(responseMessage) ? responseMessage
                : ("An error occurred: status " + response + ".");
            // Both the failure path and the success path disconnect, so the connection is released
            // either way.
            m_connection.disconnect();
            throw new IOException("Uploading '" + m_name + "' to '" + m_address + "' failed: "
                + wrappedLocalizedMessage + ".");
        }
        m_connection.disconnect();
    }
}
