/*
 * Drives the server's repository endpoints end to end over HTTP and asserts status codes and
 * bodies, the work done as ADMIN and refusals checked with a second, ordinary user. A class-level
 * setup creates that user once, so every test can rely on it. Each test builds its own tree under
 * a top-level group, except the two execution tests, which both use /T. Thin helpers wrap the
 * inherited send and get with fixed headers, and getIf adds one conditional header so that
 * unchanged resources can be shown to answer 304.
 */
package com.talbetia.enterprise.server.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the remaining repository jobs (move and copy, snapshots, permissions, properties, recycle bin, OpenAPI)
 * through the started web application over HTTP.
 */
public class RepositoryJobsTest extends AbstractServerTest {

    /**
     * Basic credentials of the user created in addUser, who holds only the users role; requests
     * made with it against ADMIN's items are expected to be refused with 403.
     */
    private static final String BOB = basic("bob", "pw");

    private static final String JSON = "application/json";

    private static final String REPO = "/v4/repository";

    /**
     * Runs once before any test in the class, so every test may use BOB; asserting 201 makes the
     * whole class fail early if the user cannot be created.
     */
    @BeforeClass
    public static void addUser() throws Exception {
        assertEquals(201, send("POST", "/v4/admin/users", ADMIN, JSON, bytes(
            "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[\"users\"]}")).statusCode());
    }

    private static byte[] bytes(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends a PUT with no content type and no body and returns only the status. On a plain path
     * this creates a group (201). With a :data suffix and a from-repository, from-snapshot or
     * from-trash query, it copies, moves or restores instead.
     */
    private static int put(final String path, final String auth) throws Exception {
        return send("PUT", REPO + path, auth, null, null).statusCode();
    }

    private static void upload(final String path, final String content) throws Exception {
        // Any status below 300 passes, because the same path is uploaded both new (201) and over
        // an existing file, as with v2 in testSnapshots.
        assertTrue(send("PUT", REPO + path + ":data", ADMIN, "text/plain", bytes(content)).statusCode() < 300);
    }

    private static JsonNode json(final HttpResponse<byte[]> r) throws Exception {
        // A new mapper is built on each call; a body that is not JSON makes readTree throw, which
        // fails the test.
        return new ObjectMapper().readTree(r.body());
    }

    private static HttpResponse<byte[]> getIf(final String path, final String header, final String value)
        throws Exception {
        // Builds its own request rather than using the inherited get so that one extra header can
        // be added, always as ADMIN and accepting JSON; callers pass If-None-Match or
        // If-Modified-Since.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest + path))
            .header("Authorization", ADMIN).header("Accept", JSON).header(header, value).build(),
            BodyHandlers.ofByteArray());
    }

    /** Copy and move of items and groups, overwriting with kept history; moving into itself is refused. */
    @Test
    public void testMoveAndCopy() throws Exception {
        assertEquals(201, put("/m/src", ADMIN));
        upload("/m/src/d.txt", "one");
        // Copying the group with move=false answers 201 and a Location holding the absolute URL of
        // the copy; cutting off the rest prefix turns it back into a path for get.
        final HttpResponse<byte[]> copied =
            send("PUT", REPO + "/m/copy:data?from-repository=/m/src&move=false", ADMIN, null, null);
        assertEquals(201, copied.statusCode());
        assertEquals(200, get(copied.headers().firstValue("Location").get().substring(rest.length()), ADMIN)
            .statusCode());
        assertEquals("one", text(get(REPO + "/m/copy/d.txt:data", ADMIN)));
        // The source file gets a snapshot before it is replaced, so the overwrite with
        // keep-history below has a snapshot to keep.
        assertEquals(201, send("POST", REPO + "/m/src/d.txt:snapshots", ADMIN, null, null).statusCode());
        // Moving the copied file out to /m/moved leaves /m/copy/d.txt gone, hence the 404.
        assertEquals(201, put("/m/moved:data?from-repository=/m/copy/d.txt&move=true", ADMIN));
        assertEquals(404, get(REPO + "/m/copy/d.txt", ADMIN).statusCode());
        // overwrite keeping the history of the replaced data file
        assertEquals(200, put("/m/src/d.txt:data?from-repository=/m/moved&move=true&keep-history=true", ADMIN));
        // The count is still 1 after replacing /m/src/d.txt, and the overwrite answered 200, not
        // 201, because the target already existed.
        assertEquals(1, json(get(REPO + "/m/src/d.txt:snapshots", ADMIN)).get("snapshots").size());
        // Moving /m/src into its own child /m/src/sub is refused with 400, and so is copying the
        // group onto the group /m/copy, which already exists.
        assertEquals(400, put("/m/src/sub:data?from-repository=/m/src&move=true", ADMIN));
        assertEquals(400, put("/m/copy:data?from-repository=/m/src&move=false", ADMIN));
        // a plain upload does not replace a group
        assertEquals(400, send("PUT", REPO + "/m/copy:data", ADMIN, "text/plain", bytes("x")).statusCode());
        // BOB may not move ADMIN's file (403), while a source that does not exist gives 404 even
        // to ADMIN.
        assertEquals(403, put("/m/x:data?from-repository=/m/src/d.txt&move=true", BOB));
        assertEquals(404, put("/m/x:data?from-repository=/m/none", ADMIN));
    }

    /** A snapshot is created, listed, restored in place and to another path, and deleted. */
    @Test
    public void testSnapshots() throws Exception {
        assertEquals(201, put("/s", ADMIN));
        upload("/s/f.txt", "v1");
        final HttpResponse<byte[]> created =
            send("POST", REPO + "/s/f.txt:snapshots?comment=first", ADMIN, null, null);
        assertEquals(201, created.statusCode());
        // The creation response holds the snapshot's own repository path, used both as the
        // from-snapshot value and as the DELETE target.
        final String snapshot = json(created).get("path").asText();
        upload("/s/f.txt", "v2");
        // Although v2 has since been uploaded, the first listed snapshot still carries the comment
        // given in the query, the creating user and a date.
        final JsonNode listed = json(get(REPO + "/s/f.txt:snapshots", ADMIN)).get("snapshots").get(0);
        assertEquals("first", listed.get("comment").asText());
        assertEquals("admin", listed.get("creator").asText());
        assertTrue(listed.has("date"));
        // Restoring in place brings v1 back with 201; restoring to the new path /s/old.txt does
        // the same and leaves the snapshot in place for the next step.
        assertEquals(201, put("/s/f.txt:data?from-snapshot=" + snapshot, ADMIN));
        assertEquals("v1", text(get(REPO + "/s/f.txt:data", ADMIN)));
        assertEquals(201, put("/s/old.txt:data?from-snapshot=" + snapshot, ADMIN));
        assertEquals("v1", text(get(REPO + "/s/old.txt:data", ADMIN)));
        assertEquals(403, send("POST", REPO + "/s/f.txt:snapshots", BOB, null, null).statusCode());
        // Once the snapshot is deleted, the list is empty and restoring from its path gives 404.
        assertEquals(204, send("DELETE", REPO + snapshot, ADMIN, null, null).statusCode());
        assertEquals(0, json(get(REPO + "/s/f.txt:snapshots", ADMIN)).get("snapshots").size());
        assertEquals(404, put("/s/f.txt:data?from-snapshot=" + snapshot, ADMIN));
    }

    /** Permissions are read and changed recursively with the owner, taking effect at once; ETag answers. */
    @Test
    public void testPermissions() throws Exception {
        assertEquals(201, put("/p/g", ADMIN));
        // /p came into being when /p/g was put, and it is owned by admin.
        final HttpResponse<byte[]> perms = get(REPO + "/p:permissions", ADMIN);
        assertEquals("admin", json(perms).get("ownerPerms").get("entity").asText());
        // The ETag is sent back as If-None-Match: it gives 304 while the permissions are unchanged
        // and a fresh 200 after the change below.
        final String eTag = perms.headers().firstValue("ETag").get();
        assertEquals(304, getIf(REPO + "/p:permissions", "If-None-Match", eTag).statusCode());
        final HttpResponse<byte[]> group = get(REPO + "/p", ADMIN);
        // If-Modified-Since takes the group's own Last-Modified value, so the group has to report
        // itself unmodified since then.
        assertEquals(304, getIf(REPO + "/p", "If-Modified-Since",
            group.headers().firstValue("Last-Modified").get()).statusCode());
        // OPTIONS must list POST as allowed, because permissions are changed by POST.
        assertTrue(send("OPTIONS", REPO + "/p:permissions", ADMIN, null, null).headers().allValues("Allow")
            .contains("POST"));

        // The new settings make bob the owner with full rights, turn off inheritance and give the
        // world no rights.
        final byte[] toBob = bytes("{\"ownerPerms\":{\"entity\":\"bob\",\"rights\":\"rwx\"},\"inherit\":false,"
            + "\"worldPerms\":{\"entity\":\"<world>\",\"rights\":\"---\"}}");
        assertEquals(403, send("POST", REPO + "/p:permissions", BOB, JSON, toBob).statusCode());
        // ADMIN's change uses recursive=true to reach /p/g and changeOwner=true to hand it to bob,
        // after BOB was refused the same change.
        assertEquals(200, send("POST", REPO + "/p:permissions?recursive=true&changeOwner=true", ADMIN, JSON, toBob)
            .statusCode());
        assertEquals(200, getIf(REPO + "/p:permissions", "If-None-Match", eTag).statusCode());
        // The change takes effect at once: bob reads /p/g's permissions as its owner and can
        // create a group inside it.
        assertEquals("bob", json(get(REPO + "/p/g:permissions", BOB)).get("ownerPerms").get("entity").asText());
        assertEquals(201, put("/p/g/bobs", BOB));
        assertEquals(404, get(REPO + "/none:permissions", ADMIN).statusCode());
    }

    /** Permissions with a null world permission give the world no rights. */
    @Test
    public void testPermissionsWorldNull() throws Exception {
        assertEquals(201, put("/pw", ADMIN));
        assertEquals(200, send("POST", REPO + "/pw:permissions", ADMIN, JSON,
            bytes("{\"ownerPerms\":{\"entity\":\"admin\",\"rights\":\"rwx\"},\"worldPerms\":null}")).statusCode());
        // A null worldPerms is stored as the rights ---, so reading back yields a world entry with
        // no rights rather than no entry.
        assertEquals("---", json(get(REPO + "/pw:permissions", ADMIN)).get("worldPerms").get("rights").asText());
    }

    /** The properties catalogue, and a workflow property read, set, refused and deleted. */
    @Test
    public void testProperties() throws Exception {
        final String name = "com.talbetia.enterprise.server.jobpool.size";
        // The catalogue is matched as text, so the name has to appear as a quoted name entry in
        // its JSON.
        assertTrue(text(get("/v4/properties", ADMIN)).contains("\"name\":\"" + name + "\""));
        // The workflow is uploaded as a zip holding one workflow file in a folder named after the
        // item.
        assertEquals(201, send("PUT", REPO + "/w:data", ADMIN, "application/vnd.knime.workflow+zip",
            zip("w/workflow.knime", "<config/>")).statusCode());
        final String props = REPO + "/w:properties";
        // Before any set, the property reads 0. A PUT whose query key is the property name sets
        // it, answering 204, and reading back gives 3.
        assertEquals("0", text(get(props + "?name=" + name, ADMIN)));
        assertEquals(204, send("PUT", props + "?" + name + "=3", ADMIN, null, null).statusCode());
        assertEquals("3", text(get(props + "?name=" + name, ADMIN)));
        // A non-numeric value and an unknown name both give 400, and BOB gets 403 for an otherwise
        // valid value.
        assertEquals(400, send("PUT", props + "?" + name + "=three", ADMIN, null, null).statusCode());
        assertEquals(400, send("PUT", props + "?unknown=3", ADMIN, null, null).statusCode());
        assertEquals(403, send("PUT", props + "?" + name + "=4", BOB, null, null).statusCode());
        // Deleting the property makes it read 0 again.
        assertEquals(204, send("DELETE", props + "?name=" + name, ADMIN, null, null).statusCode());
        assertEquals("0", text(get(props + "?name=" + name, ADMIN)));
        assertEquals(404, get(REPO + "/none:properties?name=" + name, ADMIN).statusCode());
    }

    /** The recycle bin is listed, an entry read deep, restored under another name, deleted, emptied. */
    @Test
    public void testTrash() throws Exception {
        assertEquals(201, put("/t/g/inner", ADMIN));
        upload("/t/f.txt", "data");
        assertEquals(204, send("DELETE", REPO + "/t/g", ADMIN, null, null).statusCode());
        assertEquals(204, send("DELETE", REPO + "/t/f.txt", ADMIN, null, null).statusCode());
        // Trash ids are assigned by the server, so the list is scanned by original path to find
        // the entries of the deleted group and file.
        String group = null;
        String file = null;
        for (JsonNode e : json(get("/v4/trash", ADMIN)).get("trashContent")) {
            if ("/t/g".equals(e.get("origPath").asText())) {
                group = e.get("id").asText();
            } else if ("/t/f.txt".equals(e.get("origPath").asText())) {
                file = e.get("id").asText();
            }
        }
        // A deep read of the group's entry gives its child a path relative to the deleted group,
        // /g/inner rather than /t/g/inner, and BOB is allowed to read it.
        assertEquals("/g/inner", json(get("/v4/trash/" + group + "?deep=true", BOB)).get("deletedItem")
            .get("children").get(0).get("path").asText());
        // Restoring the file under a new name answers 200 and takes its entry out of the trash, so
        // reading that entry afterwards gives 404.
        assertEquals(200, put("/t/restored.txt:data?from-trash=" + file, ADMIN));
        assertEquals("data", text(get(REPO + "/t/restored.txt:data", ADMIN)));
        assertEquals(404, get("/v4/trash/" + file, ADMIN).statusCode());
        // BOB may not delete ADMIN's trash entry. After ADMIN deletes it and trashes the restored
        // file, emptying the trash leaves the list empty.
        assertEquals(403, send("DELETE", "/v4/trash/" + group, BOB, null, null).statusCode());
        assertEquals(204, send("DELETE", "/v4/trash/" + group, ADMIN, null, null).statusCode());
        assertEquals(204, send("DELETE", REPO + "/t/restored.txt", ADMIN, null, null).statusCode());
        assertEquals(204, send("DELETE", "/v4/trash", ADMIN, null, null).statusCode());
        assertEquals(0, json(get("/v4/trash", ADMIN)).get("trashContent").size());
    }

    /** The OpenAPI document of a workflow with input parameters; ETag answer; none without them. */
    @Test
    public void testOpenApi() throws Exception {
        // The workflow zip carries a JSON schema of input parameters in its .artifacts folder,
        // from which the server builds the OpenAPI document.
        assertEquals(201, send("PUT", REPO + "/o:data", ADMIN, "application/vnd.knime.workflow+zip",
            zip("o/workflow.knime", "<config/>", "o/.artifacts/openapi-input-parameters.json",
                "{\"type\":\"object\",\"properties\":{\"int-input-1\":{\"type\":\"integer\",\"example\":3}}}"))
                    .statusCode());
        final HttpResponse<byte[]> doc = get(REPO + "/o:openapi", ADMIN);
        assertEquals(200, doc.statusCode());
        // The schema ends up under components/schemas/InputParameters, and the parameter also
        // appears as a named entry elsewhere in the document.
        assertEquals("integer", json(doc).get("components").get("schemas").get("InputParameters")
            .get("properties").get("int-input-1").get("type").asText());
        assertTrue(text(doc).contains("\"name\":\"int-input-1\""));
        assertEquals(304,
            getIf(REPO + "/o:openapi", "If-None-Match", doc.headers().firstValue("ETag").get()).statusCode());
        // showInUI=true answers with a Location to a page that loads the UI bundle script, and
        // that script is served under /doc.
        final String page = get(REPO + "/o:openapi?showInUI=true", ADMIN).headers().firstValue("Location").get();
        assertTrue(text(get(page.substring(rest.length()), ADMIN)).contains("SwaggerUIBundle"));
        assertEquals(200, get("/doc/swagger-ui-bundle.js", ADMIN).statusCode());
        assertEquals(404, get(REPO + "/none:openapi", ADMIN).statusCode());
        // A workflow without the parameter file has no document and gives 404, the same as a path
        // that does not exist.
        assertEquals(201, send("PUT", REPO + "/plain:data", ADMIN, "application/vnd.knime.workflow+zip",
            zip("plain/workflow.knime", "<config/>")).statusCode());
        assertEquals(404, get(REPO + "/plain:openapi", ADMIN).statusCode());
    }

    /** The configuration of a workflow with two container inputs and its representation; a missing one, a file. */
    @Test
    public void testConfiguration() throws Exception {
        // Both nodes use the container input model. Each settings file is an XML properties
        // document naming the parameter, with a jsonValue for n and a stringValue for s.
        final String in = "<node name=\"in\" model=\"org.knime.core.node.dialog.ContainerInputNodeModel\"/>";
        final String props = "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
            + "<entry key=\"parameterName\">";
        final String end = "</entry></properties>";
        assertEquals(201, send("PUT", REPO + "/c:data", ADMIN, "application/vnd.knime.workflow+zip", zip(
            "c/workflow.knime", "<workflow><node id=\"1\" folder=\"i\"/><node id=\"2\" folder=\"s\"/></workflow>",
            "c/i/node.xml", in, "c/i/settings.xml", props + "n</entry><entry key=\"jsonValue\">3" + end,
            "c/s/node.xml", in, "c/s/settings.xml", props + "s</entry><entry key=\"stringValue\">x" + end,
            "c/.artifacts/openapi-input-parameters.json", "{\"properties\":{\"n\":{\"type\":\"integer\"}}}"))
                .statusCode());
        // The configuration merges both inputs into one object, where the JSON value 3 stays a
        // number and the string value stays a string.
        assertEquals("{\"n\":3,\"s\":\"x\"}", text(get(REPO + "/c:configuration", ADMIN)));
        // The representation pairs each parameter with the schema taken from the artifact file and
        // with its current value.
        final JsonNode representation = json(get(REPO + "/c:configurationRepresentation", ADMIN));
        assertEquals("integer", representation.get("n").get("schema").get("type").asText());
        assertEquals("x", representation.get("s").get("value").asText());
        assertEquals(404, get(REPO + "/none:configuration", ADMIN).statusCode());
        // A plain text file has no configuration representation, which gives 400 rather than 404.
        upload("/c.txt", "text");
        assertEquals(400, get(REPO + "/c.txt:configurationRepresentation", ADMIN).statusCode());
    }

    /** Raw execution: a POST's body comes back as the raw output with its type, a GET's none; no raw node: 400. */
    @Test
    public void testRawExecution() throws Exception {
        // The status is ignored because the other execution test also creates /T and either test
        // may run first.
        put("/T", ADMIN);
        JobsTest.upload("raw", new String[]{"org.knime.core.node.dialog.RawHttpInputNodeModel"},
            new String[]{"org.knime.core.node.NodeModel"},
            new String[]{"org.knime.core.node.dialog.RawHttpOutputNodeModel"});
        // The POSTed bytes must come back unchanged, with the request's content type as the
        // response's Content-Type; a GET sends no body and gets an empty one.
        final byte[] image = {(byte)0x89, 'P', 'N', 'G', 0, 13, 10, -1};
        final HttpResponse<byte[]> r = send("POST", REPO + "/T/raw:raw-execution", ADMIN, "image/png", image);
        assertArrayEquals(image, r.body());
        assertEquals("image/png", r.headers().firstValue("Content-Type").get());
        assertEquals(0, get(REPO + "/T/raw:raw-execution", ADMIN).body().length);
        // This workflow holds only a container output and no raw node, so raw execution refuses it
        // with 400.
        JobsTest.upload("noraw", new String[]{"org.knime.core.node.dialog.ContainerOutputNodeModel"});
        assertEquals(400, send("POST", REPO + "/T/noraw:raw-execution", ADMIN, "text/plain", bytes("x")).statusCode());
    }

    /** Interactive execution: the workflow sent inline runs with its input as a job of the path; no right: 403. */
    @Test
    public void testInteractiveExecution() throws Exception {
        put("/T", ADMIN);
        JobsTest.upload("inline",
            new String[]{"org.knime.core.node.dialog.ContainerInputNodeModel", "parameterName", "in"},
            new String[]{"org.knime.core.node.dialog.ContainerOutputNodeModel", "parameterName", "out"});
        JobsTest.upload("host", new String[]{"org.knime.core.node.NodeModel"});
        // The inline workflow's stored zip is read back and embedded Base64-encoded in the
        // request, and nodeData feeds the parameter named in.
        final byte[] body = bytes("{\"workflow\":\"" + Base64.getEncoder().encodeToString(
            get(REPO + "/T/inline:data", ADMIN).body()) + "\",\"nodeData\":{\"in\":\"sent\"}}");
        final HttpResponse<byte[]> r = send("POST", REPO + "/T/host:interactive-execution", ADMIN, JSON, body);
        // Run as a job of host, the inline workflow must return the sent value under its output
        // parameter out; the raw response text is the failure message.
        assertEquals(text(r), "sent", json(r).get("outputValues").get("out").asText());
        // BOB lacks the right to execute ADMIN's host, so the same request gives 403.
        assertEquals(403, send("POST", REPO + "/T/host:interactive-execution", BOB, JSON, body).statusCode());
    }
}
