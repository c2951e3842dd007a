/*
 * Serves static JavaScript files from the web application's VAADIN/src-js directory as downloads.
 * The resource id is normalized and checked to name an existing file. Conditional requests are
 * answered from the file's modification time, and otherwise the file is copied straight into the
 * response body.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.WebResource;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FilenameUtils;

public class WebResourceImpl extends AbstractJobService implements WebResource {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response getResource(UUID uuid, String resourceId) throws PermissionException, NoSuchElementException,
    ExecutorException, IOException {
        File baseDir = new File(m_servletRequest.getServletContext().getRealPath("/VAADIN"));
        // normalize collapses "." and ".." segments and returns null when ".." would climb above
        // the start, so "a/../b.js" gives "b.js" and "../b.js" gives null.
        String filePath = FilenameUtils.normalize(resourceId);
        if (filePath == null) {
            throw new NoSuchElementException("Invalid resource location specified.");
        }
        final File sourceFile = new File(baseDir, "src-js/" + filePath);
        // Directories and missing paths both fail this check and are reported as not found.
        if (!sourceFile.isFile()) {
            throw new NoSuchElementException("Resource with ID '" + resourceId + "' not found");
        }
        FileTime lmt = Files.getLastModifiedTime(sourceFile.toPath());
        // When If-Modified-Since shows the file is unchanged, the prebuilt response is returned
        // and no body is sent.
        ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(Date.from(lmt.toInstant()));
        if (responseBuilder != null) {
            return responseBuilder.build();
        }

        responseBuilder = Response.ok();
        // The type is guessed from the file name's extension only, and it can be null for an
        // unknown extension, in which case it is passed to type() as is.
        String ct = URLConnection.guessContentTypeFromName(sourceFile.getName());
        responseBuilder.type(ct)
            .header("Content-Disposition", "attachment; filename=\"" + sourceFile.getName() + "\"");
        responseBuilder.lastModified(Date.from(lmt.toInstant()));
        responseBuilder = addProfileLink(responseBuilder);
        StreamingOutput streamingOut = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                // The file is opened only when the body is written, after getResource has
                // returned.
                Files.copy(sourceFile.toPath(), output);
            }

        };
        return responseBuilder.entity(streamingOut).build();
    }

}
