/*
 * Tests the administration endpoints of the running server over HTTP as the administrator and as
 * ordinary users. Most steps are plain requests through the base class helpers.
 * testProfilesAndRecommendations also writes files straight into the server's data folder, and
 * testConfiguration restarts the server. The tests share one server, so users such as eve stay for
 * the rest of the class. Settings changed with PATCH in testExecutors and testNoVNC are never
 * reset.
 */
package com.talbetia.enterprise.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.json.Json;

import org.junit.Test;

/**
 * Runs the administration jobs of the server through the started web application over HTTP.
 */
public class AdministrationTest extends AbstractServerTest {

    /**
     * Returns only the status code and drops the body, for steps that check nothing else.
     */
    private static int json(final String method, final String path, final String auth, final String body)
        throws Exception {
        return sendJson(method, path, auth, body).statusCode();
    }

    /** The admin entry document; a non-admin gets only the link to its own account and is refused elsewhere. */
    @Test
    public void testAdminEntry() throws Exception {
        // The entry document names its links by relation, so the test looks for the quoted
        // relation names.
        final String admin = text(get("/v4/admin", ADMIN));
        assertTrue(admin, admin.contains("\"knime:users\"") && admin.contains("\"knime:status\""));
        // eve has no roles; she stays in the users database for the other tests of this class.
        assertEquals(201, json("POST", "/v4/admin/users", ADMIN, "{\"name\":\"eve\",\"password\":\"pw\"}"));
        final String eve = basic("eve", "pw");
        final String entry = text(get("/v4/admin", eve));
        assertTrue(entry, entry.contains("\"knime:user\"") && !entry.contains("\"knime:status\""));
        // Each admin-only endpoint must answer 403, meaning eve is signed in but not allowed,
        // rather than 401.
        for (String path : List.of("/v4/admin/users", "/v4/admin/logs", "/v4/admin/license", "/v4/admin/versions",
            "/v4/admin/configuration", "/v4/admin/executors", "/v4/novnc")) {
            assertEquals(path, 403, get(path, eve).statusCode());
        }
    }

    /** Users and roles in the users database; a new user signs in at once, a deleted one no longer can. */
    @Test
    public void testUsersAndRoles() throws Exception {
        final String user = "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[\"dev\"]}";
        assertEquals(201, json("POST", "/v4/admin/users", ADMIN, user));
        // Creating the same user name a second time is refused with 400.
        assertEquals(400, json("POST", "/v4/admin/users", ADMIN, user));
        assertTrue(text(get("/v4/admin/user", basic("bob", "pw"))).contains("\"roles\":[\"dev\"]"));
        // The singular /v4/admin/user is the signed-in account itself, so bob changes his own
        // password without admin rights.
        assertEquals(200, json("PUT", "/v4/admin/user", basic("bob", "pw"), "{\"password\":\"pw2\"}"));
        final String bob = basic("bob", "pw2");
        // The old password stops working at once and gives 401.
        assertEquals(401, get("/v4/admin/user", basic("bob", "pw")).statusCode());
        // the administrator sets the roles only: the password stays
        assertEquals(200, json("PUT", "/v4/admin/users/bob", ADMIN, "{\"roles\":[\"dev\",\"qa\"]}"));
        assertTrue(text(get("/v4/admin/user", bob)).contains("\"roles\":[\"dev\",\"qa\"]"));
        assertTrue(text(get("/v4/admin/users", ADMIN)).contains("\"name\":\"bob\""));

        assertEquals(201, json("POST", "/v4/admin/roles", ADMIN, "{\"name\":\"ops\"}"));
        assertTrue(text(get("/v4/admin/roles", ADMIN)).contains("\"name\":\"ops\""));
        // Deleting the role qa also takes it away from bob, as the next check shows.
        assertEquals(200, send("DELETE", "/v4/admin/roles/qa", ADMIN, null, null).statusCode());
        assertTrue(text(get("/v4/admin/users/bob", ADMIN)).contains("\"roles\":[\"dev\"]"));
        // A role's document lists the users who hold it.
        assertTrue(text(get("/v4/admin/roles/dev", ADMIN)).contains("\"users\":[\"bob\"]"));

        // The admin account cannot be deleted, which gives 400.
        assertEquals(400, send("DELETE", "/v4/admin/users/admin", ADMIN, null, null).statusCode());
        assertEquals(200, send("DELETE", "/v4/admin/users/bob", ADMIN, null, null).statusCode());
        // Once bob is deleted, even his current password gives 401.
        assertEquals(401, get("/v4/admin/user", bob).statusCode());
    }

    /** Status, and the server's log files as a zip, limited by date. */
    @Test
    public void testStatusAndLogs() throws Exception {
        final String status = text(get("/v4/admin/status", ADMIN));
        // The status holds the version, executor information and the settings, here found by the
        // server.port key.
        assertTrue(status, status.contains("\"version\":\"4.12.0\"") && status.contains("\"executorsinfo\":")
            && status.contains("\"server.port\":"));
        final List<String> logs = zipEntries(get("/v4/admin/logs", ADMIN).body());
        // Server logs sit under server/ in the zip, with catalina-prefixed file names.
        assertTrue(logs.toString(), logs.stream().anyMatch(n -> n.startsWith("server/catalina.")));
        // A toDate far in the past filters out every server log, but a zip is still returned.
        assertTrue(zipEntries(get("/v4/admin/logs?toDate=2000-01-01", ADMIN).body()).stream()
            .noneMatch(n -> n.startsWith("server/")));
        // A date that is not in ISO form is refused with 400.
        assertEquals(400, get("/v4/admin/logs?fromDate=yesterday", ADMIN).statusCode());
    }

    /** No licence verifies, so the licence and token endpoints find none and an uploaded licence is refused. */
    @Test
    public void testLicensesAndTokens() throws Exception {
        final HttpResponse<byte[]> license = get("/v4/admin/license", ADMIN);
        assertEquals(404, license.statusCode());
        // The 404 carries an explanation in its body.
        assertTrue(text(license).contains("No server license found."));
        assertEquals("[]", text(get("/v4/admin/master-licenses", ADMIN)));
        assertEquals("[]", text(get("/v4/licenses", ADMIN)));
        assertEquals(404, get("/v4/licenses/server", ADMIN).statusCode());
        // Registering a licence for a user fails with 400 while no server licence is present.
        assertEquals(400, json("POST", "/v4/licenses/server", ADMIN, "{\"user\":\"bob\",\"macs\":[]}"));
        assertEquals(404, get("/v4/admin/tokens", ADMIN).statusCode());

        // A hand-built multipart body with boundary b and CRLF line ends, holding one part named
        // file that contains an empty licence element.
        final byte[] upload = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"l.xml\"\r\n\r\n"
            + "<license/>\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
        final HttpResponse<byte[]> r =
            send("POST", "/v4/admin/license", ADMIN, "multipart/form-data; boundary=b", upload);
        assertEquals(400, r.statusCode());
        assertTrue(text(r), text(r).contains("cannot be verified"));
    }

    /** Client profiles from the data folder, chosen by name, and the node recommendations (404 until there). */
    @Test
    public void testProfilesAndRecommendations() throws Exception {
        // The property set in startServer gives the data folder, so files can be placed there
        // directly.
        final Path data = Path.of(System.getProperty("server.data_path"));
        assertEquals(404, get("/v4/node-recommendations", ADMIN).statusCode());
        Files.createDirectories(data.resolve("recommendations"));
        Files.writeString(data.resolve("recommendations/recommendations.json"), "{\"a\":1}");
        // Once the file exists, its content is served as it is.
        assertEquals("{\"a\":1}", text(get("/v4/node-recommendations", ADMIN)));
        final HttpResponse<byte[]> head = send("HEAD", "/v4/node-recommendations", ADMIN, null, null);
        assertEquals(200, head.statusCode());
        // HEAD answers 200 with an empty body.
        assertEquals(0, head.body().length);

        // Each profile is a folder holding an .epf file of the same name.
        for (String p : List.of("p1", "p2")) {
            Files.createDirectories(data.resolve("profiles").resolve(p));
            Files.writeString(data.resolve("profiles").resolve(p).resolve(p + ".epf"), "x=1");
        }
        final String list = text(get("/v4/profiles", ADMIN));
        assertTrue(list, list.contains("\"p1\"") && list.contains("\"p2\""));
        // Unknown names in the list are ignored, and the zip holds the directory entry followed by
        // its file.
        assertEquals(List.of("p2/", "p2/p2.epf"),
            zipEntries(get("/v4/profiles/contents?profiles=p2,none", ADMIN).body()));
        // When no requested profile exists, the answer is 404, not an empty zip.
        assertEquals(404, get("/v4/profiles/contents?profiles=none", ADMIN).statusCode());
    }

    /** Settings: all (both forms) and one; a change holds at once, or after a restart where read at the start only. */
    @Test
    public void testConfiguration() throws Exception {
        final String config = "/v4/admin/configuration";
        assertTrue(text(get(config, ADMIN)).contains("\"server.default_mount_id\":\"Server\""));
        // With details=true, each option is an object with its value, default, description, type
        // and restart flag.
        final String details = text(get(config + "?details=true", ADMIN));
        assertTrue(details, details.contains("\"server.swap_timeout\":{\"value\":\"PT60S\",\"default\":\"PT60S\","
            + "\"description\":\"Default timeouts (ISO-8601 durations).\",\"type\":\"DURATION\","
            + "\"requires restart\":false}"));
        // A single option is set as text/plain, and the response echoes the new value.
        assertEquals("Mine", text(send("PUT", config + "/server.default_mount_id", ADMIN, "text/plain",
            "Mine".getBytes(StandardCharsets.UTF_8))));
        // The REST root shows the new mount id at once.
        assertTrue(text(get("", ADMIN)).contains("\"mountId\":\"Mine\""));
        send("PUT", config + "/server.admin_password", ADMIN, "text/plain", "new".getBytes(StandardCharsets.UTF_8));
        // The option reads back the new password, but the status still shows admin, because this
        // setting takes effect only after a restart. That is also why ADMIN keeps working here.
        assertEquals("new", text(get(config + "/server.admin_password", ADMIN)));
        assertTrue(text(get("/v4/admin/status", ADMIN)).contains("\"server.admin_password\":\"admin\""));
        // PATCH changes only the keys given and answers with the whole configuration, which still
        // holds Mine.
        assertTrue(text(sendJson("PATCH", config, ADMIN, "{\"server.swap_timeout\":\"PT2M\"}"))
            .contains("\"server.default_mount_id\":\"Mine\""));
        // The value 1 is not an ISO-8601 duration, so it is refused with 400.
        assertEquals(400, send("PUT", config + "/server.swap_timeout", ADMIN, "text/plain", new byte[]{'1'})
            .statusCode());
        assertEquals(404, get(config + "/no.such.option", ADMIN).statusCode());

        // PUT replaces the whole configuration, so every option not listed goes back to its
        // default, including the admin password. The restarted server therefore still accepts
        // ADMIN.
        final String reset = text(sendJson("PUT", config, ADMIN, "{\"server.report_timeout\":\"PT90S\"}"));
        assertTrue(reset, reset.contains("\"server.default_mount_id\":\"Server\"")
            && reset.contains("\"server.swap_timeout\":\"PT60S\"")
            && reset.contains("\"server.admin_password\":\"admin\""));
        // The restart moves the server to new ports; the option survives because it is kept in the
        // data folder.
        restartServer();
        assertEquals("PT90S", text(get(config + "/server.report_timeout", ADMIN)));
    }

    /** The executor: list, one, OPTIONS; draining refuses new jobs; a stop swaps out its running job and the next
     * job starts a new executor. */
    @Test
    public void testExecutors() throws Exception {
        // A PUT without a body creates the group E.
        assertEquals(201, send("PUT", "/v4/repository/E", ADMIN, null, null).statusCode());
        // A one-node workflow whose delay setting keeps its job running long enough for the
        // executor to be stopped while it runs.
        assertEquals(201, send("PUT", "/v4/repository/E/slow:data", ADMIN, "application/vnd.knime.workflow+zip",
            zip("slow/workflow.knime", "<workflow><node id=\"1\" folder=\"n\"/></workflow>", "slow/n/node.xml",
                "<node name=\"n\" model=\"org.knime.core.node.NodeModel\"/>", "slow/n/settings.xml",
                "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
                    + "<entry key=\"delay\">60000</entry></properties>")).statusCode());
        // No executor may be listed yet, so the test polls until one shows up.
        final String list = text(await("/v4/admin/executors", r -> text(r).contains("executorId")));
        assertTrue(list, list.contains("\"analyticsPlatformVersion\":\"1.0.0\""));
        // The greedy regex keeps the last executorId in the text, which is the only one while one
        // executor runs.
        final String executor = "/v4/admin/executors/" + list.replaceAll(".*\"executorId\":\"([^\"]+)\".*", "$1");
        assertTrue(text(get(executor, ADMIN)).contains("\"isDraining\":false"));
        // OPTIONS lists the allowed methods in the Allow header.
        assertEquals(List.of("GET", "HEAD", "OPTIONS"),
            send("OPTIONS", "/v4/admin/executors", ADMIN, null, null).headers().allValues("Allow"));

        final String draining = text(sendJson("PATCH", executor, ADMIN, "{\"isDraining\":true}"));
        assertTrue(draining, draining.contains("\"isDraining\":true"));
        // While draining, the job request is refused with a message containing draining; only the
        // text is checked.
        assertTrue(text(send("POST", "/v4/repository/E/slow:jobs", ADMIN, null, null)).contains("draining"));
        sendJson("PATCH", executor, ADMIN, "{\"isDraining\":false}");
        final String job = "/v4/jobs/" + Json.createReader(new StringReader(
            text(send("POST", "/v4/repository/E/slow:jobs", ADMIN, null, null)))).readObject().getString("id");
        // The asynchronous start returns at once, leaving the delayed job running when the
        // executor is deleted.
        send("POST", job + "?async=true", ADMIN, null, null);
        // Stopping the executor swaps out its running job instead of losing it.
        assertEquals(200, send("DELETE", executor, ADMIN, null, null).statusCode());
        assertTrue(text(get(job, ADMIN)).contains("\"isSwapped\":true"));
        assertEquals(404, get(executor, ADMIN).statusCode());
        // Creating a job after the stop starts a new executor.
        assertEquals(201, send("POST", "/v4/repository/E/slow:jobs", ADMIN, null, null).statusCode());
        final String next = text(get("/v4/admin/executors", ADMIN));
        // executor holds the old executor's path, which must no longer appear in the list.
        assertTrue(next, next.contains("executorId") && !next.contains(executor));
    }

    /** noVNC on a free port: started (its page answers), already running; a command that cannot start: the error. */
    @Test
    public void testNoVNC() throws Exception {
        // Each free port is found by briefly binding a ServerSocket to port 0 and closing it
        // again, so that noVNC can bind it.
        final int[] ports = new int[2];
        for (int i = 0; i < 2; i++) {
            try (ServerSocket s = new ServerSocket(0)) {
                ports[i] = s.getLocalPort();
            }
        }
        sendJson("PATCH", "/v4/admin/configuration", ADMIN, "{\"server.novnc_port\":" + ports[0] + "}");
        // The GET starts noVNC on the configured port and reports that port.
        assertEquals("noVNC started on port " + ports[0] + "\n", text(get("/v4/novnc", ADMIN)));
        // The noVNC page answers on that port, which shows the process really started.
        assertEquals(200, ((HttpURLConnection)new URL("http://localhost:" + ports[0] + "/vnc.html").openConnection())
            .getResponseCode());
        // A second GET does not start another process.
        assertEquals("noVNC already runs on port " + ports[0] + "\n", text(get("/v4/novnc", ADMIN)));
        // A new port and a command that does not exist make the next start fail.
        sendJson("PATCH", "/v4/admin/configuration", ADMIN,
            "{\"server.novnc_port\":" + ports[1] + ",\"server.novnc_command\":\"/nonexistent/novnc\"}");
        final HttpResponse<byte[]> failed = get("/v4/novnc", ADMIN);
        // The failure comes back as a 500 carrying the process start error, whose text begins
        // Cannot run program.
        assertEquals(500, failed.statusCode());
        assertTrue(text(failed), text(failed).contains("Cannot run program"));
    }
}
