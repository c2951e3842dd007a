/*
 * Lists the web resources a job makes available. The job manager first collects them into the
 * src-js folder under the servlet's VAADIN directory, then that folder is walked to build a list
 * of relative paths. The list is returned as the response body.
 */
package com.talbetia.enterprise.server.rest.impl.v4.jobs;

import com.talbetia.enterprise.server.rest.api.v4.jobs.AllWebResources;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

public class AllWebResourcesImpl extends AbstractJobService implements AllWebResources {

    @Override
    public Response listWebResources(final UUID uuid, final long timeout)
        throws PermissionException, ExecutorException, TimeoutException, NoSuchElementException, IOException {
        // The destination is resolved through the servlet context's real path, so it points to a
        // directory on the server's file system.
        final Path destDir = Paths.get(m_servletRequest.getServletContext().getRealPath("/VAADIN")).resolve("src-js");
        m_jobManager.collectAvailableWebResources(uuid,  destDir, Duration.ofMillis(timeout));
        final List<String> resources = listWebResources(destDir);

        // An empty listing is reported as NoSuchElementException rather than as an empty list.
        if (resources.isEmpty()) {
            throw new NoSuchElementException("Job '" + uuid + "' does not have web resources.");
        }

        return addProfileLink(Response.ok().entity(resources)).build();
    }

    /**
     * Collects every directory and file under destDir as a path relative to destDir, leaving out
     * the root itself. For example, destDir/js/a.js yields "js" and then "js/a.js", using the
     * platform's path separator. Entries that cannot be read are skipped, so the walk never stops
     * early.
     */
    private static List<String> listWebResources(final Path destDir) throws IOException {
        final List<String> resourceListToReturn = new ArrayList<>();
        Files.walkFileTree(destDir, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                throws IOException {
                if (dir != destDir) {
                    resourceListToReturn.add(destDir.relativize(dir).toString());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                resourceListToReturn.add(destDir.relativize(file).toString());
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });

        return resourceListToReturn;
    }

}
