/*
 * Serves an administrator-only download that packs log files into one zip archive streamed as the
 * response body. getAllLogs checks rights and parses the optional date bounds up front, then hands
 * a StreamingOutput to the response, so the archive is only written later, when the body is sent,
 * by streamLogs. streamLogs first adds the server's own log files, filtered by name and
 * last-modified day, then lets the executor manager append the executors' logs to the same zip
 * stream.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.application.ApplicationContext;
import com.talbetia.enterprise.server.executor.ExecutorManager;
import com.talbetia.enterprise.server.rest.api.v4.admin.LogFiles;
import com.talbetia.enterprise.server.rest.impl.v4.AbstractRESTService;
import com.talbetia.enterprise.utility.IllegalRequestException;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/** @see LogFiles */
public class LogFilesImpl extends AbstractRESTService implements LogFiles {

    /** A filter that accepts only regular files that start with certain (patterns of) file names. */
    private static final DirectoryStream.Filter<Path> SERVER_LOG_FILTER =
        new DirectoryStream.Filter<Path>() {
            // Directories and other non-regular entries are rejected even when their names match,
            // and a name must start with one of the three listed prefixes.
            @Override
            public boolean accept(final Path entry) throws IOException {
                String filename = entry.getFileName().toString();
                return Files.isRegularFile(entry) && (filename.startsWith("catalina.")
                    || filename.startsWith("localhost.") || filename.startsWith("localhost_access"));
            }
        };

    /**
     * Rights and both dates are checked before the response is built, so a non-admin caller or a
     * malformed date fails with an exception instead of yielding a half-written archive.
     */
    @Override
    public Response getAllLogs(final String fromDate, final String toDate)
        throws PermissionException, IOException, IllegalRequestException {
        if (!m_userRightsManager.isAdmin()) {
            throw new PermissionException(
                "User '" + m_userRightsManager.getUsername() + "' does not have administrator privileges.");
        }

        // A missing bound becomes LocalDate.MIN or LocalDate.MAX, so with neither given every file
        // passes the date filter.
        final LocalDate from = parseDate(fromDate, LocalDate.MIN);
        final LocalDate to = parseDate(toDate, LocalDate.MAX);
        return Response.ok((StreamingOutput)(out) -> {
            streamLogs(out, from, to);
        }).
        header("Content-Disposition", "attachment; filename=\"knime-server-logs.zip\"").build();
    }

    /**
     * Null or empty input yields the given default; anything else must be an ISO date such as
     * yyyy-mm-dd, and any other text raises an IllegalRequestException wrapping the parse error.
     */
    private static LocalDate parseDate(final String date, final LocalDate absent) throws IllegalRequestException {
        if (StringUtils.isEmpty(date)) {
            return absent;
        }
        try {
            return LocalDate.parse(date);
        } catch (DateTimeParseException ex) {
            throw new IllegalRequestException("Invalid date '" + date + "', expected yyyy-mm-dd", ex);
        }
    }

    /***
     * Out-sources the streaming of the logs to get a more compact control flow.
     * @param out The output stream which to stream the logs to.
     * @param from the first day of logs to include
     * @param to the last day of logs to include
     * @throws IOException
     */
    private void streamLogs(final OutputStream out, final LocalDate from, final LocalDate to) throws IOException {
        // Closing the zip stream through try-with-resources finishes the archive and also closes
        // the response's output stream.
        try (ZipOutputStream zout = new ZipOutputStream(out)) {

            // first stream all server logfiles
            String logPath = System.getProperty("catalina.logs");
            if (StringUtils.isEmpty(logPath)) {
                // With catalina.base unset this yields just the separator plus "logs", e.g.
                // "/logs" on Unix, which the next check treats as an unknown directory.
                logPath = System.getProperty("catalina.base", "") + File.separator + "logs";
            }
            if (logPath.equals(File.separator + "logs")) {
                Logger.getLogger(getClass().getName()).
                    warning("Could not determine server's log file directory, because neither the system property "
                        + "catalina.logs nor catalina.base are set.");
            } else {
                Path serverLogs = Paths.get(logPath);
                if (!Files.isDirectory(serverLogs)) {
                    Logger.getLogger(getClass().getName()).
                        warning("Determined server log directory '" + serverLogs + "' does not exist.");
                } else {

                    try (DirectoryStream<Path> dir =
                        Files.newDirectoryStream(serverLogs, SERVER_LOG_FILTER)) {
                        // Each file's last-modified time becomes a calendar day in the server's
                        // default time zone, and both bounds are inclusive, so a file last written
                        // on the "to" day is kept.
                        for (Path f : dir) {
                            // Only files last written within the requested days are included.
                            final LocalDate modified = Files.getLastModifiedTime(f).toInstant()
                                .atZone(ZoneId.systemDefault()).toLocalDate();
                            if (modified.isBefore(from) || modified.isAfter(to)) {
                                continue;
                            }
                            // Entries carry only the file name under "server/", keeping them apart
                            // from the executor logs in the same archive.
                            zout.putNextEntry(new ZipEntry("server/" + f.getFileName().toString()));
                            try (InputStream in = Files.newInputStream(f)) {
                                // The whole file is copied into the current entry; the next
                                // putNextEntry call closes that entry.
                                IOUtils.copy(in, zout);
                            }
                        }
                    }
                }
            }

            // next stream all executors' logs
            ExecutorManager<?> execManager =
                ApplicationContext.getDefault().getService(ExecutorManager.class);
            // The executors receive a freshly built auth token that expires 300 * 1000 ms, i.e.
            // five minutes, after now.
            execManager.retrieveLogFiles(zout, m_userRightsManager.getAuthTokenBuilder().setExpiration(
                new Date(System.currentTimeMillis() + (300 * 1000))).compact());

            zout.closeEntry();
        }
    }

}
