package com.talbetia.enterprise.server.rest.impl.v4.profiles;

import com.talbetia.enterprise.server.rest.api.v4.profiles.ProfileDownload;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.server.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.knime.core.util.DiskBasedByteQueue;
import org.knime.core.util.PathUtils;

/**
 * A {@link ProfileDownload} implementation that sends a zipped version of the profiles directory.
 *
 * @warning This streams the file to the client in blocks (as the file is zipped on the fly). Thus, errors in the zipping fail will only result in a
 * truncated response (e.g. no zipped file).
 *
 */
public class ProfileDownloadImpl extends AbstractRESTService implements ProfileDownload
{
    private static final String CACHE_CONTROL = "public, max-age=21600"; // The maximum caching age is six hours

    /** {@inheritDoc} */
    @Override
    public Response getProfiles(final String profiles) throws IOException
    {
        Path prefDir = m_serverConfig.getClientProfilesRoot();
        // check last modified date for all files that we are going send
        int profileCount = 0;
        LastModifiedFileVisitor visitor = new LastModifiedFileVisitor();
        if (!StringUtils.isEmpty(profiles))
        {
            // Unknown names and names that resolve outside the root are skipped rather than
            // rejected; a name listed twice is counted and walked twice.
            for (String profile : profiles.split(","))
            {
                Path profilePath = prefDir.resolve(profile);
                if (isInProfilesDir(prefDir, profilePath) && Files.isDirectory(profilePath))
                {
                    profileCount++;
                    Files.walkFileTree(profilePath, visitor);
                }
            }
            if (profileCount == 0)
            {
                // unknown profiles are skipped, the request only fails if none of them exists
                throw new NoSuchElementException("No profiles found matching request '" + profiles + "'");
            }
        }
        else
        {
            try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(prefDir))
            {
                for (Path profilePath : dirContents)
                {
                    if (Files.isDirectory(profilePath))
                    {
                        profileCount++;
                        Files.walkFileTree(profilePath, visitor);
                    }
                }
                if (profileCount == 0)
                {
                    throw new NoSuchElementException("No profiles found in client-profiles directory");
                }
            }
        }

        // Uses the newest modification time of any file in the selected profiles, kept to
        // millisecond precision by Date; a non-null builder means a precondition matched and no
        // zip is built.
        Response.ResponseBuilder responseBuilder = m_restRequest.evaluatePreconditions(Date.from(visitor.m_lastModified)); // If-Modified-Since and If-Unmodified-Since
        if (responseBuilder != null)
        {
            return addSpecialRequestHeaders(responseBuilder.entity("Profiles have not changed\n")).build();
        }

        // 4 << 20 is 4,194,304 bytes and 10 << 20 is 10,485,760 bytes.
        DiskBasedByteQueue queue =
            new DiskBasedByteQueue(m_serverConfig.getTempRoot(), "Preferences", 4 << 20, // 4MiB
                10 << 20); // 10MiB

        // The zip is written on a pooled thread while the response below streams the queue, so the
        // 200 and its headers go out before zipping ends; a later failure can only cut the body
        // short.
        Util.ZIP_SERVICE.execute(() -> processRequest(profiles, queue, prefDir));

        responseBuilder = addProfileLink(Response.ok()) // 200: OK
            .type("application/zip") // preferred media type
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"preferences.zip\"") // name of the resource
            .header(HttpHeaders.CACHE_CONTROL, CACHE_CONTROL); // caching policy

        final StreamingOutput streamingOut = createStreamingOutput(queue);
        return addSpecialRequestHeaders(responseBuilder) // KNIME-specific headers
            .entity(streamingOut) // entity to return
            .build();
    }

    /** Whether the resolved profile path stays inside the profiles directory */
    private static boolean isInProfilesDir(final Path prefDir, final Path profilePath)
    {
        // Both sides are normalized so that names like "../other" cannot leave the root;
        // Path.startsWith compares whole name elements, so "/x/profiles2" does not count as inside
        // "/x/profiles". Symbolic links are not resolved.
        return profilePath.normalize().startsWith(prefDir.normalize());
    }

    /**
     * Adds KNIME-specific headers to the response.
     */
    private Response.ResponseBuilder addSpecialRequestHeaders(final Response.ResponseBuilder builder) throws IOException
    {
        URI baseUri = m_uriInfo.getBaseUri();

        try
        {
            // Keeps scheme, user info, host and port of the base URI but replaces its path with a
            // fixed one; query and fragment are dropped.
            URI ejbUri = new URI(baseUri.getScheme(), baseUri.getUserInfo(), baseUri.getHost(), baseUri.getPort(),
                "/tomee/ejb", null, null);
            String restPath = baseUri.toString();
            if (restPath.endsWith("/"))
            {
                restPath = restPath.substring(0, restPath.length() - 1);
            }

            builder.header("KNIME-Default-Mountpoint-ID", m_serverConfig.getDefaultMountId())
                .header("KNIME-EJB-Address", ejbUri).header("KNIME-REST-Address", restPath)
                .header("KNIME-Context-Root", m_serverConfig.getContextPath())
                .header("KNIME-WebPortal-Address",
                    m_uriInfo.getBaseUriBuilder().path("..").build().normalize());

            return builder;
        }
        catch (URISyntaxException ex)
        {
            // Callers only handle IOException here.
            throw new IOException(ex);
        }
    }

    /** Creates a {@link StreamingOutput} from the {@link DiskBasedByteQueue} */
    private StreamingOutput createStreamingOutput(final DiskBasedByteQueue queue)
    {
        StreamingOutput streamingOut = new StreamingOutput()
        {
            @Override
            public void write(final OutputStream output) throws IOException, WebApplicationException
            {
                // The queue is closed and cleaned up here on every path; interruptions and client
                // aborts are only logged, so the client sees a truncated body.
                try (DiskBasedByteQueue q = queue)
                {
                    q.transferTo(output);
                }
                catch (InterruptedException ex)
                {
                    m_logger.log(Level.INFO, "Thread was interrupted while waiting during download of profile file",
                        ex);
                }
                catch (ClientAbortException ex)
                {
                    m_logger.log(Level.FINE, "Client aborted download of profile file", ex);
                }
                finally
                {
                    queue.cleanup();
                }
            }
        };
        return streamingOut;
    }

    /** Process a single client profile request. Intended to be executed for every request in separate threads. */
    private void processRequest(final String profiles, final OutputStream out, final Path prefDir)
    {
        // The pooled thread is renamed for the duration of one export and set back to idle in the
        // finally block.
        Thread.currentThread().setName("KNIME client profiles export service");

        // Closing the zip stream finishes the archive and closes the queue, which lets the reading
        // side see the end of the data.
        try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out))
        {
            // This selection must match the one in getProfiles, so that the Last-Modified check
            // covers exactly the files zipped here; profiles added or changed between the two
            // passes are not part of that timestamp.
            if (!StringUtils.isEmpty(profiles))
            {
                for (String profile : profiles.split(","))
                {
                    Path profilePath = prefDir.resolve(profile);
                    if (isInProfilesDir(prefDir, profilePath) && Files.isDirectory(profilePath))
                    {
                        PathUtils.zip(profilePath, zos, true);
                    }
                }
            }
            else
            {
                try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(prefDir))
                {
                    for (Path profilePath : dirContents)
                    {
                        if (Files.isDirectory(profilePath))
                        {
                            PathUtils.zip(profilePath, zos, true);
                        }
                    }
                }
            }
        }
        // we cannot close or modify the response here anymore, so we just log the
        // error
        catch (IOException ex)
        {
            // Headers are already sent, so the error can only be logged.
            m_logger.log(Level.SEVERE, "Error while sending preferences profiles", ex);
        }
        finally
        {
            Thread.currentThread().setName("KNIME export service (idle)");
        }
    }

    /** A simple {@link FileVisitor} implementation that tracks the last modified timestamp of all visited files */
    private static class LastModifiedFileVisitor extends SimpleFileVisitor<Path>
    {
        /**
         * Stays at the epoch if the selected profiles contain no files at all.
         */
        Instant m_lastModified = Instant.EPOCH; // will be overwritten by any file that we visit

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException
        {
            FileTime lastModified = Files.getLastModifiedTime(file);
            if (lastModified.toInstant().isAfter(m_lastModified))
            {
                m_lastModified = lastModified.toInstant();
            }
            return super.visitFile(file, attrs);
        }
    }

}
