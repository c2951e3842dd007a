/*
 * Boots one server per test class and gives subclasses helpers to send HTTP requests to it.
 * startServer points the server at a fresh temporary data folder and asks for port 0 for both
 * listeners; the ports actually bound are read back into rest and orbPort, which every request
 * helper relies on. restartServer is meant to run between startServer and stopServer, since it
 * reuses the open server and the same properties. stopServer closes the server, clears the
 * properties and deletes the folder. Since this state is static and set once per class, the tests
 * of one class share users, jobs and settings.
 */
package com.talbetia.enterprise.server.application;

import com.talbetia.enterprise.server.config.ServerConfig;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the web application on a free port for the tests of a class, and sends them its requests over HTTP.
 */
public abstract class AbstractServerTest {

    /**
     * Header for the built-in administrator account, which tests also pass to await and to the
     * helpers of subclasses.
     */
    protected static final String ADMIN = basic("admin", "admin");

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Path dataDir;

    /**
     * Replaced on each restart, so helpers must never keep their own reference to it.
     */
    private static ServerLauncher server;

    /**
     * Base URL of the REST API, rebuilt whenever the server starts, because each start gets a new
     * port.
     */
    protected static String rest;

    /** Port of the remote API's listener. */
    protected static int orbPort;

    @BeforeClass
    public static void startServer() throws Exception {
        dataDir = Files.createTempDirectory("server-test");
        // A port of 0 makes the launcher take a free port, and the real port is read back after
        // the start.
        System.setProperty("server.port", "0");
        System.setProperty("server.data_path", dataDir.toString());
        System.setProperty("server.orb_port", "0");
        // Loaded only after the properties above are set; restartServer loads again with the same
        // properties, which is why it gets the same data folder.
        server = ServerLauncher.start(ServerConfig.load());
        rest = "http://localhost:" + server.getPort() + "/knime/rest";
        orbPort = server.getRemotePort();
    }

    /** Stops the server and starts it again on the same data folder (on another port). */
    protected static void restartServer() throws Exception {
        // Closed before the new start, so two servers never run on the same data folder at once.
        server.close();
        server = ServerLauncher.start(ServerConfig.load());
        rest = "http://localhost:" + server.getPort() + "/knime/rest";
        orbPort = server.getRemotePort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
        System.clearProperty("server.port");
        System.clearProperty("server.data_path");
        System.clearProperty("server.orb_port");
        // the server sets the repository root from the data folder; the next class starts on its own folder
        System.clearProperty(KnimeServerConstants.SYSPROPERTY_WORKFLOW_REPOSITORY_ROOT);
        // Deleted only after the server is closed, so nothing still writes into the folder.
        FileUtils.deleteDirectory(dataDir.toFile());
    }

    protected static String basic(final String user, final String password) {
        // User and password joined by a colon, UTF-8 encoded, then Base64; admin and admin give
        // "Basic YWRtaW46YWRtaW4=".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    protected static HttpResponse<byte[]> send(final String method, final String path, final String auth,
        final String contentType, final byte[] body) throws IOException, InterruptedException {
        // The path is appended to rest as it stands, so an empty path addresses the REST root; a
        // null body sends a request without one.
        final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(rest + path))
            .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
        if (auth != null) {
            b.header("Authorization", auth);
        }
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        // The whole body is read as bytes, and an error status does not throw, so callers check
        // statusCode themselves.
        return CLIENT.send(b.build(), BodyHandlers.ofByteArray());
    }

    protected static HttpResponse<byte[]> get(final String path, final String auth) throws Exception {
        return send("GET", path, auth, null, null);
    }

    protected static HttpResponse<byte[]> sendJson(final String method, final String path, final String auth,
        final String json) throws Exception {
        return send(method, path, auth, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Asks for a resource (as admin) every 100 ms, for at most a minute, until the answer fulfils the condition. */
    protected static HttpResponse<byte[]> await(final String path, final Predicate<HttpResponse<byte[]>> done)
        throws Exception {
        HttpResponse<byte[]> r = get(path, ADMIN);
        // At most 600 retries at 100 ms apart, about a minute; after that the last response is
        // returned even if the condition never held, so callers must assert on it.
        for (int i = 0; (i < 600) && !done.test(r); i++) {
            Thread.sleep(100);
            r = get(path, ADMIN);
        }
        return r;
    }

    protected static String text(final HttpResponse<byte[]> r) {
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    protected static byte[] zip(final String... namesAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come in pairs of entry name and content; an odd count fails with an index
            // error on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    protected static List<String> zipEntries(final byte[] zip) throws IOException {
        final List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Names come in archive order and include directory entries, which callers compare
            // against exact lists.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
