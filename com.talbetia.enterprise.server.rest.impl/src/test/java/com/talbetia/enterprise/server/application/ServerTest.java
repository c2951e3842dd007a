/*
 * Drives the server's REST API end to end: each test sends HTTP requests through the inherited get
 * and send helpers, passing an Authorization value (a BASIC credential, a Bearer token or null for
 * none), and checks status codes and fragments of the response text. Within a method the steps
 * build on each other, so later assertions rely on the groups, uploads, users, tokens and
 * permissions created before them. testRepository works below /t and testWorkflowTokens below /wt,
 * and each adds its own user.
 */
package com.talbetia.enterprise.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.Test;

/**
 * Runs the jobs of the server through the started web application over HTTP.
 */
public class ServerTest extends AbstractServerTest {

    /** Server information and billboard, both readable before sign-in. */
    @Test
    public void testServerInformationAndBillboard() throws Exception {
        // A null authorization sends no credentials; the empty path is the server root, which
        // answers with its information.
        final HttpResponse<byte[]> info = get("", null);
        assertEquals(200, info.statusCode());
        // The response text is passed as the failure message, so a mismatch shows what the server
        // returned.
        assertTrue(text(info), text(info).contains("\"version\":\"4.12.0\""));
        final HttpResponse<byte[]> billboard = get("/v4", null);
        assertEquals(200, billboard.statusCode());
        assertTrue(text(billboard).contains("\"knime:repository\""));
    }

    /** BASIC, session, tokens, legacy session; wrong or missing credentials are refused. */
    @Test
    public void testSignIn() throws Exception {
        // A wrong password and no credentials at all are both refused with 401.
        assertEquals(401, get("/v4/repository/", basic("admin", "wrong")).statusCode());
        assertEquals(401, get("/v4/repository/", null).statusCode());
        // Signing in for a session answers with a 307 redirect; DELETE on the same path then ends
        // the session.
        assertEquals(307, get("/v4/auth/session", ADMIN).statusCode());
        assertEquals(200, send("DELETE", "/v4/auth/session", ADMIN, null, null).statusCode());

        // The JWT issued to the admin works as a Bearer token, and appending one character is
        // enough to make it invalid.
        final String jwt = text(get("/v4/auth/jwt", ADMIN));
        assertEquals(200, get("/v4/repository/", "Bearer " + jwt).statusCode());
        assertEquals(401, get("/v4/repository/", "Bearer " + jwt + "x").statusCode());
        // A token taken from the /session/ path is accepted as a Bearer token as well.
        final String legacy = text(get("/session/", ADMIN));
        assertEquals(200, get("/v4/repository/", "Bearer " + legacy).statusCode());
    }

    /** Groups, uploads, listing, downloads, image, recycle bin; rights and unknown paths. */
    @Test
    public void testRepository() throws Exception {
        // Creating a group that already exists succeeds again: the first PUT gives 201, the second
        // 200.
        assertEquals(201, send("PUT", "/v4/repository/t/g/h", ADMIN, null, null).statusCode());
        assertEquals(200, send("PUT", "/v4/repository/t/g/h", ADMIN, null, null).statusCode());
        // Only the date part of createdOn is checked, since the time of day follows the T.
        assertTrue(text(get("/v4/repository/t/g/h", ADMIN)).contains("\"createdOn\":\"" + LocalDate.now() + "T"));
        final byte[] workflow = zip("wf/workflow.knime", "<config/>", "wf/workflow.svg", "<svg/>");
        // The :data suffix addresses an item's content; the media type tells a workflow zip, a
        // workflow group zip and plain data apart.
        final HttpResponse<byte[]> uploaded = send("PUT", "/v4/repository/t/wf:data", ADMIN,
            "application/vnd.knime.workflow+zip", workflow);
        assertEquals(201, uploaded.statusCode());
        assertTrue(text(uploaded).contains("\"path\":\"/t/wf\",\"type\":\"Workflow\""));
        assertEquals(201, send("PUT", "/v4/repository/t/grp:data", ADMIN, "application/vnd.knime.workflow-group+zip",
            zip("grp/inner/workflow.knime", "<config/>")).statusCode());
        assertEquals(201, send("PUT", "/v4/repository/t/data.csv:data", ADMIN, "text/csv",
            "a,b".getBytes(StandardCharsets.UTF_8)).statusCode());

        // Without level or deep only direct children are listed, so /t/grp/inner shows up only
        // once level=2 is given.
        final String shallow = text(get("/v4/repository/t", ADMIN));
        assertTrue(shallow, shallow.contains("\"path\":\"/t/wf\",\"type\":\"Workflow\""));
        assertTrue(shallow.contains("\"path\":\"/t/data.csv\",\"type\":\"Data\""));
        assertFalse(shallow.contains("/t/grp/inner"));
        assertTrue(text(get("/v4/repository/t?level=2", ADMIN)).contains("\"path\":\"/t/grp/inner\""));
        // The Workflow filter leaves out the data file, and an unknown filter value is refused
        // with 400.
        final String workflows = text(get("/v4/repository/?deep=true&filter=Workflow", ADMIN));
        assertTrue(workflows.contains("\"path\":\"/t/g/h\"") && workflows.contains("/t/grp/inner"));
        assertFalse(workflows.contains("/t/data.csv"));
        assertEquals(400, get("/v4/repository/?filter=Nonsense", ADMIN).statusCode());

        // The entry order of the downloaded zip is not fixed, so the names are sorted before
        // comparing; the folder entry wf/ is one of them.
        assertEquals(List.of("wf/", "wf/workflow.knime", "wf/workflow.svg"),
            zipEntries(get("/v4/repository/t/wf:data", ADMIN).body()).stream().sorted().toList());
        assertTrue(zipEntries(get("/v4/repository/t/grp:data", ADMIN).body()).contains("grp/inner/workflow.knime"));
        assertEquals("a,b", text(get("/v4/repository/t/data.csv:data", ADMIN)));
        assertEquals("<svg/>", text(get("/v4/repository/t/wf:image", ADMIN)));

        // A plain DELETE moves the item to the recycle bin, listed at /v4/trash with its original
        // path; with deletePermanently=true it never shows up there.
        assertEquals(204, send("DELETE", "/v4/repository/t/wf", ADMIN, null, null).statusCode());
        assertEquals(404, get("/v4/repository/t/wf", ADMIN).statusCode());
        assertTrue(text(get("/v4/trash", ADMIN)).contains("\"origPath\":\"/t/wf\""));
        assertEquals(204, send("DELETE", "/v4/repository/t/data.csv?deletePermanently=true", ADMIN, null, null)
            .statusCode());
        assertFalse(text(get("/v4/trash", ADMIN)).contains("/t/data.csv"));

        // a user added through the REST API signs in, may read but not change the admin's items
        assertEquals(201, send("POST", "/v4/admin/users", ADMIN, "application/json",
            "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[\"users\"]}".getBytes(StandardCharsets.UTF_8))
                .statusCode());
        // bob has only the users role: he can read the admin's group, but deleting it, creating a
        // top-level group and listing users give 403, while an unknown path still gives 404.
        final String bob = basic("bob", "pw");
        assertEquals(200, get("/v4/repository/t/grp", bob).statusCode());
        assertEquals(403, send("DELETE", "/v4/repository/t/grp", bob, null, null).statusCode());
        assertEquals(403, send("PUT", "/v4/repository/bobs", bob, null, null).statusCode());
        assertEquals(403, get("/v4/admin/users", bob).statusCode());
        assertEquals(404, get("/v4/repository/t/unknown", bob).statusCode());
        // an item that stops inheriting and grants others nothing is closed to bob, with everything below it
        assertEquals(200, send("POST", "/v4/repository/t/grp:permissions", ADMIN, "application/json",
            ("{\"ownerPerms\":{\"entity\":\"admin\",\"rights\":\"rwx\"},\"inherit\":false,"
                + "\"worldPerms\":{\"entity\":\"<world>\",\"rights\":\"---\"}}").getBytes(StandardCharsets.UTF_8))
                    .statusCode());
        // With inherit false and world rights ---, bob is refused both the group and the workflow
        // inside it, while the owner admin keeps access.
        assertEquals(403, get("/v4/repository/t/grp", bob).statusCode());
        assertEquals(403, get("/v4/repository/t/grp/inner:data", bob).statusCode());
        assertEquals(200, get("/v4/repository/t/grp/inner:data", ADMIN).statusCode());
    }

    /** A workflow authentication token runs its workflow only, until it is revoked; a user's token names are unique. */
    @Test
    public void testWorkflowTokens() throws Exception {
        assertEquals(201, send("PUT", "/v4/repository/wt", ADMIN, null, null).statusCode());
        for (String name : List.of("a", "b")) {
            assertEquals(201, send("PUT", "/v4/repository/wt/" + name + ":data", ADMIN,
                "application/vnd.knime.workflow+zip", zip(name + "/workflow.knime", "<workflow/>")).statusCode());
        }
        // The token name t and the workflow path go in the query; the workflow's name is appended
        // to this prefix below.
        final String create = "/v4/auth/workflow?tokenName=t&workflowPath=/wt/";
        final JsonObject token =
            Json.createReader(new StringReader(text(send("POST", create + "a", ADMIN, null, null)))).readObject();
        // The creation response carries the token itself and its id, which is needed to rename or
        // revoke it.
        final String bearer = "Bearer " + token.getString("token");
        // The token works on workflow a's execution only; workflow b and the repository listing
        // give 401.
        assertEquals(200, get("/v4/repository/wt/a:execution", bearer).statusCode());
        assertEquals(401, get("/v4/repository/wt/b:execution", bearer).statusCode());
        assertEquals(401, get("/v4/repository/", bearer).statusCode());
        // A second token named t for the same user is a 409 conflict, even though it is for
        // another workflow.
        assertEquals(409, send("POST", create + "b", ADMIN, null, null).statusCode());
        assertEquals(204, send("DELETE", "/v4/auth/workflow?tokenId=" + token.getString("tokenId"), ADMIN, null, null)
            .statusCode());
        // Once revoked, the token is refused where it worked before.
        assertEquals(401, get("/v4/repository/wt/a:execution", bearer).statusCode());

        // a plain user with the execute right: own tokens only, and they go with the user
        assertEquals(200, send("POST", "/v4/repository/wt:permissions", ADMIN, "application/json",
            ("{\"ownerPerms\":{\"entity\":\"admin\",\"rights\":\"rwx\"},\"inherit\":false,"
                + "\"worldPerms\":{\"entity\":\"<world>\",\"rights\":\"r-x\"}}").getBytes(StandardCharsets.UTF_8))
                    .statusCode());
        final byte[] carol = "{\"name\":\"carol\",\"password\":\"pw\",\"roles\":[\"users\"]}"
            .getBytes(StandardCharsets.UTF_8);
        assertEquals(201, send("POST", "/v4/admin/users", ADMIN, "application/json", carol).statusCode());
        final String user = basic("carol", "pw");
        // carol may also name her token t, because token names only have to be unique per user.
        final JsonObject own =
            Json.createReader(new StringReader(text(send("POST", create + "a", user, null, null)))).readObject();
        final String ownId = own.getString("tokenId");
        assertEquals(200, send("POST", "/v4/auth/workflow?tokenName=u&workflowPath=/wt/b", user, null, null)
            .statusCode());
        // Listing every user's tokens with listAll is refused to a plain user.
        assertEquals(403, get("/v4/auth/workflow?listAll=true", user).statusCode());
        assertEquals(204, send("PUT", "/v4/auth/workflow?tokenId=" + ownId + "&newTokenName=v", user, null, null)
            .statusCode());
        // Renaming to u clashes with carol's other token, so it is a 409 conflict.
        assertEquals(409, send("PUT", "/v4/auth/workflow?tokenId=" + ownId + "&newTokenName=u", user, null, null)
            .statusCode());
        // The admin's first token t was revoked, so its name is free again for this token on b.
        final String adminId = Json.createReader(new StringReader(text(send("POST", create + "b", ADMIN, null, null))))
            .readObject().getString("tokenId");
        // carol can neither rename nor revoke a token that belongs to the admin.
        assertEquals(403, send("PUT", "/v4/auth/workflow?tokenId=" + adminId + "&newTokenName=w", user, null, null)
            .statusCode());
        assertEquals(403, send("DELETE", "/v4/auth/workflow?tokenId=" + adminId, user, null, null).statusCode());
        // Deleting carol and adding her again with the same name and password does not bring her
        // tokens back: the old token gives 401 and its id is gone from the full list.
        assertEquals(200, send("DELETE", "/v4/admin/users/carol", ADMIN, null, null).statusCode());
        assertEquals(201, send("POST", "/v4/admin/users", ADMIN, "application/json", carol).statusCode());
        assertEquals(401, get("/v4/repository/wt/a:execution", "Bearer " + own.getString("token")).statusCode());
        assertFalse(text(get("/v4/auth/workflow?listAll=true", ADMIN)).contains(ownId));
    }
}
