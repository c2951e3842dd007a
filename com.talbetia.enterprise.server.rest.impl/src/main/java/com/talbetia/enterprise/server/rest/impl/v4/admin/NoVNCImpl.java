/*
 * On an admin request, starts an external process from a configured command, unless something
 * already accepts connections on the configured loopback port. It then polls that port until it
 * listens, the process dies or 30 seconds pass. The process is tied to the server's life by a
 * shutdown hook.
 */
package com.talbetia.enterprise.server.rest.impl.v4.admin;

import com.talbetia.enterprise.server.rest.api.v4.NoVNC;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;

/**
 * Starts noVNC with the settings <code>server.novnc_command</code> (the port is appended to it) and
 * <code>server.novnc_port</code>; its output goes to <code>novnc.log</code> in the data folder. It ends with the
 * server's process.
 *
 * @see NoVNC
 */
public class NoVNCImpl extends AbstractAdminRESTService implements NoVNC {

    /**
     * Upper bound on waiting for the new process to listen; it is used both for the deadline and
     * in the timeout message.
     */
    private static final Duration START_TIMEOUT = Duration.ofSeconds(30);

    /**
     * {@inheritDoc}
     */
    @Override
    public Response startNoVNC() throws IOException, TimeoutException, PermissionException {
        checkUserRights();
        // A missing or non-numeric setting makes parseInt throw NumberFormatException, an
        // IllegalArgumentException, before anything is started.
        final int port = Integer.parseInt(m_serverConfig.get("server.novnc_port"));
        // Any listener on the port counts, not only one this method started, so repeated calls
        // never start a second process.
        if (listens(port)) {
            return Response.ok("noVNC already runs on port " + port + "\n").build();
        }
        // The command is split on runs of whitespace and the port is appended, so "run --web x"
        // with port 6080 gives [run, --web, x, 6080]; a single argument cannot contain whitespace.
        final List<String> cmd =
            new ArrayList<>(Arrays.asList(m_serverConfig.get("server.novnc_command").split("\\s+")));
        cmd.add(String.valueOf(port));
        final Path log = m_serverConfig.getDataRoot().resolve("novnc.log");
        // Error output is merged into standard output and both are appended to the log, so output
        // from earlier starts is kept.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
        // Child processes are destroyed before the parent, because destroying only the parent
        // would leave children the command spawned running. Each successful start registers one
        // more hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }, "noVNC stop"));
        // The deadline uses nanoTime, which wall-clock changes do not affect.
        final long end = System.nanoTime() + START_TIMEOUT.toNanos();
        try {
            while (!listens(port)) {
                // Death is checked before the deadline, so a command that fails at once is
                // reported right away with its exit code instead of after the 30 s.
                if (!p.isAlive()) {
                    throw new IOException("noVNC ended during its start with code " + p.exitValue() + ", see " + log);
                } else if (System.nanoTime() > end) {
                    // The process is destroyed on timeout so it doesn't linger after the caller
                    // has been told it failed.
                    p.destroy();
                    throw new TimeoutException(
                        "noVNC did not listen on port " + port + " within " + START_TIMEOUT.toSeconds() + " s");
                }
                // At 100 ms per poll, the 30 s allow about 300 connection attempts, fewer if each
                // attempt itself takes time.
                Thread.sleep(100);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching cleared, so callers further up still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while noVNC starts", ex);
        }
        m_logger.info("noVNC started on port " + port + ": " + String.join(" ", cmd));
        return Response.ok("noVNC started on port " + port + "\n").build();
    }

    /**
     * Opens and at once closes a TCP connection to the loopback address. Any IOException, such as
     * a refused connection, counts as not listening. No connect timeout is given, so the socket's
     * default applies.
     */
    private static boolean listens(final int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
