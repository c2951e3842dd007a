/*
 * Serves the node recommendations JSON file, found through the server configuration, as a
 * downloadable attachment, with conditional-request support based on the file's last-modified
 * time.
 */
package com.talbetia.enterprise.server.rest.impl.v4;

import com.talbetia.enterprise.server.repository.NodeRecommendationsUpdater;
import com.talbetia.enterprise.server.rest.api.v4.NodeRecommendations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.NoSuchElementException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class NodeRecommendationsImpl extends AbstractRESTService implements NodeRecommendations {

    /** Cache control for the node recommendations. 6 hours, public. */
    private static final String CACHE_CONTROL = "public, max-age=" + (6 * 60 * 60);

    @Override
    public Response getRecommendations() throws IOException {
        Path recommendationsFile = NodeRecommendationsUpdater.getRecommendationFiles(m_serverConfig);

        // A missing or unreadable file gives a NoSuchElementException instead of an empty
        // response.
        if (!Files.isReadable(recommendationsFile)) {
            throw new NoSuchElementException("No node recommendations available");
        } else {
            Date lastModified = Date.from(Files.getLastModifiedTime(recommendationsFile).toInstant());
            // evaluatePreconditions returns null when the request should be answered in full, and
            // a ready builder when the client's cached copy is still current.
            ResponseBuilder preconditionErrorCheck = m_restRequest.evaluatePreconditions(lastModified);
            if (preconditionErrorCheck != null) {
                // Send 304 if resource didn't change
                return preconditionErrorCheck.build();
            }
            // HEAD requests get a null entity but the same headers, so no file content is sent.
            // The cache lifetime is 6 × 60 × 60 = 21600 seconds.
            return addProfileLink(Response.ok("HEAD".equals(m_restRequest.getMethod()) ? null : recommendationsFile))
                .type(MediaType.APPLICATION_JSON)
                .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"node-recommendations.json\"")
                .lastModified(lastModified)
                .build();
        }

    }

}
