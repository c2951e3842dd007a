package com.talbetia.enterprise.server.rest.client.filehandling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Uploads a stream to the data endpoint of a repository item (<code>{path}:data</code>), signed in with BASIC.
 */
public class UploadClient {

    /** What is uploaded; it gives the request's content type. */
    public enum UploadType {
        /** A zipped workflow. */
        WORKFLOW("application/vnd.knime.workflow+zip"),
        /** A zipped workflow group. */
        WORKFLOW_GROUP("application/vnd.knime.workflow-group+zip"),
        /** A file, stored as it is. */
        DATA("application/octet-stream");

        private final String m_contentType;

        UploadType(final String contentType) {
            m_contentType = contentType;
        }
    }

    private static final int CHUNK_SIZE = 1 << 16;

    private final String m_authorization;

    private final int m_timeout;

    /**
     * @param user the user, or <code>null</code> to upload without signing in
     * @param password the user's password
     * @param timeout connection and read timeout in milliseconds
     */
    public UploadClient(final String user, final String password, final int timeout) {
        m_authorization = user == null ? null : "Basic "
            + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        m_timeout = timeout;
    }

    /**
     * Sends the stream, up to its end, with <code>PUT</code>.
     *
     * @param in the content
     * @param url the data endpoint of the item
     * @param name the name of what is uploaded, for the message of a failure
     * @param type what is uploaded
     * @throws IOException if the upload fails or the server refuses it
     */
    public void upload(final InputStream in, final URL url, final String name, final UploadType type)
        throws IOException {
        final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setConnectTimeout(m_timeout);
            connection.setReadTimeout(m_timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setChunkedStreamingMode(CHUNK_SIZE);
            connection.setRequestProperty("Content-Type", type.m_contentType);
            if (m_authorization != null) {
                connection.setRequestProperty("Authorization", m_authorization);
            }
            try (OutputStream out = connection.getOutputStream()) {
                in.transferTo(out);
            }
            final int status = connection.getResponseCode();
            if (status / 100 != 2) {
                final InputStream error = connection.getErrorStream();
                throw new IOException("Uploading '" + name + "' to '" + url.getPath() + "' failed with status "
                    + status + ": "
                    + (error == null ? connection.getResponseMessage()
                        : new String(error.readAllBytes(), StandardCharsets.UTF_8)));
            }
        } finally {
            connection.disconnect();
        }
    }
}
