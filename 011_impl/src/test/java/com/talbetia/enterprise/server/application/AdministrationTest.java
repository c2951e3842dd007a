package com.talbetia.enterprise.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * Runs the administration jobs of the server through the started web application over HTTP.
 */
public class AdministrationTest extends AbstractServerTest {

    private static int json(final String method, final String path, final String auth, final String body)
        throws Exception {
        return sendJson(method, path, auth, body).statusCode();
    }

    /** The admin entry document; a non-admin gets only the link to its own account and is refused elsewhere. */
    @Test
    public void testAdminEntry() throws Exception {
        final String admin = text(get("/v4/admin", ADMIN));
        assertTrue(admin, admin.contains("\"knime:users\"") && admin.contains("\"knime:status\""));
        assertEquals(201, json("POST", "/v4/admin/users", ADMIN, "{\"name\":\"eve\",\"password\":\"pw\"}"));
        final String eve = basic("eve", "pw");
        final String entry = text(get("/v4/admin", eve));
        assertTrue(entry, entry.contains("\"knime:user\"") && !entry.contains("\"knime:status\""));
        for (String path : List.of("/v4/admin/users", "/v4/admin/logs", "/v4/admin/license", "/v4/admin/versions")) {
            assertEquals(path, 403, get(path, eve).statusCode());
        }
    }

    /** Users and roles in the users database; a new user signs in at once, a deleted one no longer can. */
    @Test
    public void testUsersAndRoles() throws Exception {
        final String user = "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[\"dev\"]}";
        assertEquals(201, json("POST", "/v4/admin/users", ADMIN, user));
        assertEquals(400, json("POST", "/v4/admin/users", ADMIN, user));
        assertTrue(text(get("/v4/admin/user", basic("bob", "pw"))).contains("\"roles\":[\"dev\"]"));
        assertEquals(200, json("PUT", "/v4/admin/user", basic("bob", "pw"), "{\"password\":\"pw2\"}"));
        final String bob = basic("bob", "pw2");
        assertEquals(401, get("/v4/admin/user", basic("bob", "pw")).statusCode());
        // the administrator sets the roles only: the password stays
        assertEquals(200, json("PUT", "/v4/admin/users/bob", ADMIN, "{\"roles\":[\"dev\",\"qa\"]}"));
        assertTrue(text(get("/v4/admin/user", bob)).contains("\"roles\":[\"dev\",\"qa\"]"));
        assertTrue(text(get("/v4/admin/users", ADMIN)).contains("\"name\":\"bob\""));

        assertEquals(201, json("POST", "/v4/admin/roles", ADMIN, "{\"name\":\"ops\"}"));
        assertTrue(text(get("/v4/admin/roles", ADMIN)).contains("\"name\":\"ops\""));
        assertEquals(200, send("DELETE", "/v4/admin/roles/qa", ADMIN, null, null).statusCode());
        assertTrue(text(get("/v4/admin/users/bob", ADMIN)).contains("\"roles\":[\"dev\"]"));
        assertTrue(text(get("/v4/admin/roles/dev", ADMIN)).contains("\"users\":[\"bob\"]"));

        assertEquals(400, send("DELETE", "/v4/admin/users/admin", ADMIN, null, null).statusCode());
        assertEquals(200, send("DELETE", "/v4/admin/users/bob", ADMIN, null, null).statusCode());
        assertEquals(401, get("/v4/admin/user", bob).statusCode());
    }

    /** Status, and the server's log files as a zip, limited by date. */
    @Test
    public void testStatusAndLogs() throws Exception {
        final String status = text(get("/v4/admin/status", ADMIN));
        assertTrue(status, status.contains("\"version\":\"4.12.0\"") && status.contains("\"executorsinfo\":")
            && status.contains("\"server.port\":"));
        final List<String> logs = zipEntries(get("/v4/admin/logs", ADMIN).body());
        assertTrue(logs.toString(), logs.stream().anyMatch(n -> n.startsWith("server/catalina.")));
        assertTrue(zipEntries(get("/v4/admin/logs?toDate=2000-01-01", ADMIN).body()).stream()
            .noneMatch(n -> n.startsWith("server/")));
        assertEquals(400, get("/v4/admin/logs?fromDate=yesterday", ADMIN).statusCode());
    }

    /** No licence verifies, so the licence and token endpoints find none and an uploaded licence is refused. */
    @Test
    public void testLicensesAndTokens() throws Exception {
        final HttpResponse<byte[]> license = get("/v4/admin/license", ADMIN);
        assertEquals(404, license.statusCode());
        assertTrue(text(license).contains("No server license found."));
        assertEquals("[]", text(get("/v4/admin/master-licenses", ADMIN)));
        assertEquals("[]", text(get("/v4/licenses", ADMIN)));
        assertEquals(404, get("/v4/licenses/server", ADMIN).statusCode());
        assertEquals(400, json("POST", "/v4/licenses/server", ADMIN, "{\"user\":\"bob\",\"macs\":[]}"));
        assertEquals(404, get("/v4/admin/tokens", ADMIN).statusCode());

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
        final Path data = Path.of(System.getProperty("server.data_path"));
        assertEquals(404, get("/v4/node-recommendations", ADMIN).statusCode());
        Files.createDirectories(data.resolve("recommendations"));
        Files.writeString(data.resolve("recommendations/recommendations.json"), "{\"a\":1}");
        assertEquals("{\"a\":1}", text(get("/v4/node-recommendations", ADMIN)));
        final HttpResponse<byte[]> head = send("HEAD", "/v4/node-recommendations", ADMIN, null, null);
        assertEquals(200, head.statusCode());
        assertEquals(0, head.body().length);

        for (String p : List.of("p1", "p2")) {
            Files.createDirectories(data.resolve("profiles").resolve(p));
            Files.writeString(data.resolve("profiles").resolve(p).resolve(p + ".epf"), "x=1");
        }
        final String list = text(get("/v4/profiles", ADMIN));
        assertTrue(list, list.contains("\"p1\"") && list.contains("\"p2\""));
        assertEquals(List.of("p2/", "p2/p2.epf"),
            zipEntries(get("/v4/profiles/contents?profiles=p2,none", ADMIN).body()));
        assertEquals(404, get("/v4/profiles/contents?profiles=none", ADMIN).statusCode());
    }
}
