package com.talbetia.enterprise.client.filehandling.rest;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.client.rest.RestDownloadStream;
import com.talbetia.enterprise.client.rest.RestServerContent;
import com.talbetia.enterprise.client.rest.RestUploadStream;
import com.talbetia.enterprise.client.rest.RestUploadStream.UploadType;
import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.time.Duration;
import java.util.function.Function;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonReader;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.knime.core.util.ThreadLocalHTTPAuthenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * The REST client of a file system: a {@link RestServerContent} of the authenticator and timeouts, in which each path
 * of the file system lies below the path prefix (on a Hub, the path of a space), read at the space version if one is
 * given.
 */
public final class RestClientWrapper {

    /** The query parameter of a Hub that names the version of a space to read. */
    private static final String SPACE_VERSION = "spaceVersion";

    private final RestServerContent m_content;

    private final String m_pathPrefix;

    private final String m_spaceVersion;

    /**
     * @param authenticator signs the requests in
     * @param isHubRepository whether the repository is a Hub's
     * @param connectionTimeout how long connecting may take
     * @param readTimeout how long a read may wait
     * @param pathPrefix the repository path of the file system's root, <code>null</code> or empty for the repository's
     */
    public RestClientWrapper(final RestAuthenticator authenticator, final boolean isHubRepository,
        final Duration connectionTimeout, final Duration readTimeout, final String pathPrefix) {
        this(authenticator, isHubRepository, connectionTimeout, readTimeout, pathPrefix, null);
    }

    /**
     * @param authenticator signs the requests in
     * @param isHubRepository whether the repository is a Hub's
     * @param connectionTimeout how long connecting may take
     * @param readTimeout how long a read may wait
     * @param pathPrefix the repository path of the file system's root, <code>null</code> or empty for the repository's
     * @param spaceVersion the version of the space that items are read at, <code>null</code> for the current content
     */
    public RestClientWrapper(final RestAuthenticator authenticator, final boolean isHubRepository,
        final Duration connectionTimeout, final Duration readTimeout, final String pathPrefix,
        final String spaceVersion) {
        m_content = new RestServerContent(authenticator, connectionTimeout, readTimeout);
        m_content.setIsHubServerContent(isHubRepository);
        m_pathPrefix = StringUtils.removeEnd(StringUtils.defaultString(pathPrefix), "/");
        m_spaceVersion = spaceVersion;
    }

    /** @return the REST client */
    public RestServerContent getRestServerContent() {
        return m_content;
    }

    /**
     * @param path an absolute path of the file system, or (without prefix) an item id such as <code>*abc</code>
     * @return its path in the repository
     */
    public String toRepositoryPath(final String path) {
        final String repositoryPath = m_pathPrefix + path;
        return repositoryPath.length() > 1 ? StringUtils.removeEnd(repositoryPath, "/") : "/";
    }

    private String getAddress(final String path) {
        return m_content.getRepositoryPath()
            + HttpUtils.pathEncode(StringUtils.removeStart(toRepositoryPath(path), "/"));
    }

    private WebClient createClient(final String address) {
        final WebClient client = RestServerContent.createClient(address, m_content.getAuthenticator());
        m_content.getConnectionTimeout().ifPresent(t -> Util.setConnectionTimeoutOnClient(client, t));
        m_content.getReadTimeout().ifPresent(t -> Util.setReadTimeoutOnClient(client, t));
        return client;
    }

    /**
     * Sends a GET, at the space version if one is given, and reads its answer before the client is closed (which
     * ends the reading); a failure is thrown as its JAX-RS exception.
     */
    private <T> T get(final String address, final String what, final Function<Response, T> read) {
        final WebClient client = createClient(address);
        if (m_spaceVersion != null) {
            client.query(SPACE_VERSION, m_spaceVersion);
        }
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups(); Response response = client.get()) {
            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                throw RestServerContent.mapToException(response.getStatus(), String.format(
                    "An error occurred while reading %s: %s", what, response.readEntity(String.class)));
            }
            return read.apply(response);
        } finally {
            client.close();
        }
    }

    /**
     * @param path an absolute path of the file system, or an item id
     * @return its item, a group with its children
     * @throws javax.ws.rs.NotFoundException if there is none
     * @throws javax.ws.rs.ForbiddenException if the user may not read it
     */
    public RepositoryItem getRepositoryItem(final String path) {
        return get(getAddress(path), "'" + path + "'", r -> r.readEntity(RepositoryItem.class));
    }

    /**
     * @param spaceId the id of a space of a Hub
     * @return its versions, objects with the number <code>version</code>
     */
    public JsonArray getVersionsForSpace(final String spaceId) {
        // a Hub answers them beside its REST API: <server>/spaces/<id>/versions
        final String address =
            m_content.getRestAddress().replace("/knime/rest", "") + "/spaces/" + spaceId + "/versions";
        final WebClient client = createClient(address);
        try (var c = ThreadLocalHTTPAuthenticator.suppressAuthenticationPopups(); Response response = client.get()) {
            if (response.getStatusInfo().getFamily() != Family.SUCCESSFUL) {
                throw RestServerContent.mapToException(response.getStatus(), String.format(
                    "An error occurred while fetching the versions of space '%s': %s", spaceId,
                    response.readEntity(String.class)));
            }
            try (JsonReader reader = Json.createReader(new StringReader(response.readEntity(String.class)))) {
                return reader.readObject().getJsonArray("versions");
            }
        } finally {
            client.close();
        }
    }

    /**
     * @param path an absolute path of a data file of the file system
     * @return its content, at the space version if one is given
     */
    public InputStream newInputStream(final String path) {
        if (m_spaceVersion == null) {
            return new RestDownloadStream(getAddress(path), m_content);
        }
        return new ByteArrayInputStream(
            get(getAddress(path) + ":data", "'" + path + "'", r -> r.readEntity(byte[].class)));
    }

    /**
     * @param path an absolute path of the file system
     * @param type what is written
     * @return the stream that uploads it there, when closed
     * @throws IOException if it cannot be opened
     */
    public OutputStream newOutputStream(final String path, final UploadType type) throws IOException {
        try {
            return new RestUploadStream(getAddress(path), StringUtils.substringAfterLast(path, "/"), m_content, type);
        } catch (CouldNotAuthorizeException ex) {
            throw new IOException("Unable to write " + path, ex);
        }
    }

    /** Stops the REST client's fetching. */
    public void dispose() {
        m_content.dispose();
    }
}
