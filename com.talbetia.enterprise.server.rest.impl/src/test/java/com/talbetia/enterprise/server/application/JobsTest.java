/*
 * Tests jobs end to end through the REST API and the executor the server starts. uploadWorkflows
 * runs once, after the base class has started the server, and prepares what all tests share: the
 * group T, four workflows built by upload, and the user bob with no roles. Tests then create their
 * own jobs with newJob, drive them with POST, PUT and DELETE, and wait for states with awaitJob.
 * Apart from createListChangeDiscard, which re-uploads old, each test creates its own jobs.
 * executionAndJobPool also changes the job pool size of io for the rest of the class.
 */
package com.talbetia.enterprise.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.talbetia.enterprise.server.executor.ExecutorManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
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
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through the started web application and the executor it starts.
 */
public class JobsTest extends AbstractServerTest {

    /**
     * Model class of the input nodes that take a job's parameters; settings such as parameterName,
     * jsonValue, stringValue or resource configure it.
     */
    private static final String IN = "org.knime.core.node.dialog.ContainerInputNodeModel";

    /**
     * Model class of the output nodes whose parameterName becomes the key in outputValues.
     */
    private static final String OUT = "org.knime.core.node.dialog.ContainerOutputNodeModel";

    /**
     * Model class of a wizard page node; its label is the page name the wizard tests look for.
     */
    private static final String PAGE = "org.knime.core.node.wizard.WizardPageNodeModel";

    /**
     * bob has no roles, so the tests use him to check that other users' jobs and workflows are
     * refused.
     */
    private static final String BOB = basic("bob", "pw");

    private static final String JSON = "application/json";

    /**
     * Temporary file whose URI is the default resource of the file workflow.
     */
    private static Path data;

    @BeforeClass
    public static void uploadWorkflows() throws Exception {
        data = Files.createTempFile("job-input", ".txt");
        Files.writeString(data, "default data");
        assertEquals(201, send("PUT", "/v4/repository/T", ADMIN, null, null).statusCode());
        // io has three nodes: input in with default "d", a node with delay 1000, and output out.
        // The delay makes async cancel and the 100 ms timeout possible, and lets workflowSummary
        // expect an executionTime of at least 1000.
        upload("io", new String[]{IN, "parameterName", "in", "jsonValue", "\"d\""},
            new String[]{"org.knime.core.node.NodeModel", "delay", "1000"}, new String[]{OUT, "parameterName", "out"});
        // The input's default resource is the temp file; the output copy is served as an output
        // resource.
        upload("file", new String[]{IN, "parameterName", "file", "resource", data.toUri().toString()},
            new String[]{OUT, "parameterName", "copy"});
        // A report data set named sales fed by the input value 42, which the HTML report shows as
        // one table row.
        upload("report", new String[]{IN, "stringValue", "42"},
            new String[]{"com.talbetia.reporting.nodes.dataset.ReportingDataSetNodeModel", "name", "sales"});
        // Five nodes with ids 1 to 5: input, page P1, a plain node, page P2 and output. P2
        // therefore has id 4, the key used in the last viewValues of wizardPages.
        upload("pages", new String[]{IN, "stringValue", "table"}, new String[]{PAGE, "label", "P1"},
            new String[]{"org.knime.core.node.NodeModel"}, new String[]{PAGE, "label", "P2"},
            new String[]{OUT, "parameterName", "out"});
        assertEquals(201, send("POST", "/v4/admin/users", ADMIN, JSON,
            "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[]}".getBytes(StandardCharsets.UTF_8)).statusCode());
    }

    @AfterClass
    public static void removeData() throws IOException {
        // Only the temp input file is removed here; the server's data folder is deleted by the
        // base class.
        Files.deleteIfExists(data);
    }

    /** Uploads a workflow of the engine stand-in's folder format: nodes as (model class, settings key, value, ...). */
    static void upload(final String name, final String[]... nodes) throws Exception {
        // Alternates entry name and content, in the pair order zip expects.
        final List<String> entries = new ArrayList<>();
        final StringBuilder wf = new StringBuilder("<workflow name=\"" + name + "\">");
        // Node ids and folder suffixes start at 1, so node i lives in folder n<i>; the first
        // element of each array is the model class.
        for (int i = 1; i <= nodes.length; i++) {
            wf.append("<node id=\"" + i + "\" folder=\"n" + i + "\"/>");
            entries.add(name + "/n" + i + "/node.xml");
            entries.add("<node name=\"n" + i + "\" model=\"" + nodes[i - 1][0] + "\"/>");
            final Properties settings = new Properties();
            // The rest of the array are key and value pairs; for example {OUT, "parameterName",
            // "out"} gives one property, and {OUT} alone gives empty settings.
            for (int j = 1; j < nodes[i - 1].length; j += 2) {
                settings.setProperty(nodes[i - 1][j], nodes[i - 1][j + 1]);
            }
            final ByteArrayOutputStream xml = new ByteArrayOutputStream();
            // storeToXML writes the Java properties XML format, the same form that
            // AdministrationTest writes by hand for settings.xml.
            settings.storeToXML(xml, null);
            entries.add(name + "/n" + i + "/settings.xml");
            entries.add(xml.toString(StandardCharsets.UTF_8));
        }
        // workflow.knime is added last, once every node element has been appended.
        entries.add(name + "/workflow.knime");
        entries.add(wf + "</workflow>");
        // Accepts 200 as well as 201, because upload also overwrites an existing workflow, as
        // createListChangeDiscard does with old.
        assertTrue(send("PUT", "/v4/repository/T/" + name + ":data", ADMIN, "application/vnd.knime.workflow+zip",
            zip(entries.toArray(new String[0]))).statusCode() <= 201);
    }

    private static JsonObject json(final HttpResponse<byte[]> r) {
        // A non-2xx answer fails with status and body before any parsing, so a failing request is
        // reported clearly instead of as a JSON error.
        assertTrue(r.statusCode() + ": " + text(r), r.statusCode() < 300);
        return Json.createReader(new StringReader(text(r))).readObject();
    }

    private static HttpResponse<byte[]> post(final String path, final String json) throws Exception {
        return sendJson("POST", path, ADMIN, json);
    }

    private static HttpResponse<byte[]> multipart(final String path, final String name, final String content)
        throws Exception {
        // One file part named by the caller under the boundary XyZ; the name must match the job's
        // input parameter.
        return send("POST", path, ADMIN, "multipart/form-data; boundary=XyZ", ("--XyZ\r\nContent-Disposition: "
            + "form-data; name=\"" + name + "\"; filename=\"up.txt\"\r\n\r\n" + content + "\r\n--XyZ--\r\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * query is appended as it stands, so it is empty or starts with a question mark.
     */
    private static String newJob(final String workflow, final String query) throws Exception {
        final HttpResponse<byte[]> r =
            send("POST", "/v4/repository/T/" + workflow + ":jobs" + query, ADMIN, null, null);
        assertEquals(text(r), 201, r.statusCode());
        return json(r).getString("id");
    }

    private static JsonObject awaitJob(final String id, final Predicate<JsonObject> condition) throws Exception {
        // The await predicate parses each response with json, which asserts a 2xx status, so an
        // error answer fails the test at once instead of being retried.
        final JsonObject job = json(await("/v4/jobs/" + id, r -> condition.test(json(r))));
        // Checked again because await returns the last response even when time runs out.
        assertTrue("job " + id + " did not reach the expected state: " + job, condition.test(job));
        return job;
    }

    /** Create (also loading asynchronously), list with filters, show, change, discard, outdated; others: 403. */
    @Test
    public void createListChangeDiscard() throws Exception {
        // A job created synchronously is already CONFIGURED and shows the defaults of its inputs.
        final String id = newJob("io", "");
        JsonObject job = json(get("/v4/jobs/" + id, ADMIN));
        assertEquals("CONFIGURED", job.getString("state"));
        assertEquals("\"d\"", job.getJsonObject("inputParameters").get("in").toString());
        assertTrue(text(get("/v4/repository/T/io:jobs", ADMIN)).contains(id));
        // The filter takes a comma-separated list of states.
        assertTrue(text(get("/v4/jobs?filter=CONFIGURED,EXECUTED", ADMIN)).contains(id));
        assertFalse(text(get("/v4/jobs?filter=EXECUTING", ADMIN)).contains(id));

        assertEquals(204, send("PUT", "/v4/jobs/" + id, ADMIN, JSON, "{\"name\":\"mine\"}".getBytes()).statusCode());
        assertEquals("mine", json(get("/v4/jobs/" + id, ADMIN)).getString("name"));

        // bob may neither see nor delete admin's job, and the list he gets leaves it out.
        assertEquals(403, get("/v4/jobs/" + id, BOB).statusCode());
        assertEquals(403, send("DELETE", "/v4/jobs/" + id, BOB, null, null).statusCode());
        assertFalse(text(get("/v4/jobs", BOB)).contains(id));
        // bob may not even create jobs from T.
        assertEquals(403, send("POST", "/v4/repository/T/io:jobs", BOB, null, null).statusCode());

        // With asyncLoading the id comes back before loading finishes, so the state is awaited.
        final String async = newJob("io", "?asyncLoading=true");
        awaitJob(async, j -> "CONFIGURED".equals(j.getString("state")));
        for (String j : new String[]{id, async}) {
            assertEquals(204, send("DELETE", "/v4/jobs/" + j, ADMIN, null, null).statusCode());
            assertEquals(404, get("/v4/jobs/" + j, ADMIN).statusCode());
        }
        // A workflow that does not exist gives 404.
        assertEquals(404, newJobStatus("missing"));

        upload("old", new String[]{OUT});
        final String old = newJob("old", "");
        assertFalse(json(get("/v4/jobs/" + old, ADMIN)).getBoolean("isOutdated"));
        // bob's refused upload does not change the workflow, so the job stays current.
        assertEquals(403, send("PUT", "/v4/repository/T/old:data", BOB, "application/vnd.knime.workflow+zip",
            zip("old/workflow.knime", "<workflow name=\"old\"></workflow>")).statusCode());
        assertFalse(json(get("/v4/jobs/" + old, ADMIN)).getBoolean("isOutdated"));
        // Only an actual re-upload by the admin marks the existing job as outdated.
        upload("old", new String[]{OUT});
        assertTrue(json(get("/v4/jobs/" + old, ADMIN)).getBoolean("isOutdated"));
    }

    private static int newJobStatus(final String workflow) throws Exception {
        return send("POST", "/v4/repository/T/" + workflow + ":jobs", ADMIN, null, null).statusCode();
    }

    /** Execute (sync, async), cancel, reset, timeout, output resources, reports, swap, save as workflow. */
    @Test
    public void executeCancelResetOutputsReportsSwapSave() throws Exception {
        final String id = newJob("io", "");
        // A synchronous POST with inputs returns the executed job, and out echoes in.
        JsonObject job = json(post("/v4/jobs/" + id, "{\"in\":\"hello\"}"));
        assertEquals("EXECUTED", job.getString("state"));
        assertEquals("\"hello\"", job.getJsonObject("outputValues").get("out").toString());
        assertTrue(job.containsKey("finishedExecutionAt"));
        // PUT with reset=true takes the job back to CONFIGURED.
        assertEquals(204, send("PUT", "/v4/jobs/" + id + "?reset=true", ADMIN, JSON, "{}".getBytes()).statusCode());
        assertEquals("CONFIGURED", json(get("/v4/jobs/" + id, ADMIN)).getString("state"));

        // The delayed node keeps the job EXECUTING long enough for the cancel to reach it.
        assertEquals("EXECUTING", json(post("/v4/jobs/" + id + "?async=true", "{}")).getString("state"));
        assertEquals(204, send("DELETE", "/v4/jobs/" + id + "/execution", ADMIN, null, null).statusCode());
        job = awaitJob(id, j -> "CONFIGURED".equals(j.getString("state")));
        // A cancelled run goes back to CONFIGURED with a warning in its node messages.
        assertTrue(job.toString(), job.getJsonArray("nodeMessages").toString().contains("WARNING"));
        // A 100 ms timeout is shorter than the 1000 delay, so the call gives 504 while execution
        // goes on to EXECUTED.
        assertEquals(504, post("/v4/jobs/" + id + "?timeout=100", "{}").statusCode());
        awaitJob(id, j -> "EXECUTED".equals(j.getString("state")));

        // PUT swap without a body swaps the job out, GET swap returns it as a zip, and PUT with
        // that zip swaps it back in.
        assertTrue(json(send("PUT", "/v4/jobs/" + id + "/swap", ADMIN, JSON, null)).getBoolean("isSwapped"));
        final byte[] swapped = get("/v4/jobs/" + id + "/swap", ADMIN).body();
        assertTrue(zipEntries(swapped).contains("io/workflow.knime"));
        assertEquals(200, send("PUT", "/v4/jobs/" + id + "/swap", ADMIN, "application/zip", swapped).statusCode());
        job = json(post("/v4/jobs/" + id, "{\"in\":\"again\"}"));
        assertFalse(job.getBoolean("isSwapped"));
        assertEquals("\"again\"", job.getJsonObject("outputValues").get("out").toString());
        // an executed job run again asynchronously has nothing left to run
        post("/v4/jobs/" + id + "?async=true", "{}");
        awaitJob(id, j -> "EXECUTED".equals(j.getString("state")));
        // from-job saves the executed job as the new workflow copy.
        assertEquals(201, send("PUT", "/v4/repository/T/copy:data?from-job=" + id, ADMIN, null, null).statusCode());
        assertEquals(200, get("/v4/repository/T/copy", ADMIN).statusCode());

        final String file = newJob("file", "");
        // The uploaded part replaces the default resource, so copy holds the uploaded text instead
        // of the temp file's.
        assertEquals("EXECUTED", json(multipart("/v4/jobs/" + file, "file", "uploaded")).getString("state"));
        assertEquals("uploaded", text(get("/v4/jobs/" + file + "/output-resources/copy", ADMIN)));
        assertEquals(404, get("/v4/jobs/" + file + "/output-resources/none", ADMIN).statusCode());

        final String report = newJob("report", "");
        // no body: executed with the job's current inputs
        assertTrue(json(send("POST", "/v4/jobs/" + report, ADMIN, null, null)).getBoolean("hasReport"));
        assertTrue(text(get("/v4/jobs/" + report + "/report?format=HTML", ADMIN))
            .contains("<td>sales</td><td>42</td>"));
        // An unknown report format gives 400.
        assertEquals(400, get("/v4/jobs/" + report + "/report?format=NOPE", ADMIN).statusCode());
    }

    /** The executor manager starts a dead executor again; the jobs it held are loaded again from their folders. */
    @Test
    public void deadExecutorIsRestarted() throws Exception {
        final String id = newJob("io", "");
        final String before = ApplicationContext.getDefault().getService(ExecutorManager.class).toString();
        // The pid is read from the text form of the executor manager; a missing match fails the
        // test with that text.
        final Matcher pid = Pattern.compile("pid (\\d+)").matcher(before);
        assertTrue(before, pid.find());
        final ProcessHandle executor = ProcessHandle.of(Long.parseLong(pid.group(1))).get();
        executor.destroyForcibly();
        // Waits until the process has really exited, so the next request meets a dead executor.
        executor.onExit().get();
        // The execution still succeeds, because the manager starts a new executor and loads the
        // job again.
        assertEquals("EXECUTED", json(post("/v4/jobs/" + id, "{\"in\":\"x\"}")).getString("state"));
        // A different text form shows that a new executor process took over.
        assertNotEquals(before, ApplicationContext.getDefault().getService(ExecutorManager.class).toString());
    }

    /** Run a workflow in one call (query, JSON, multipart), report format; the job pool keeps its job. */
    @Test
    public void executionAndJobPool() throws Exception {
        final String jobs = "/v4/repository/T/io:jobs";
        // Job count before the one-shot runs, which must not leave jobs behind.
        final int count = json(get(jobs, ADMIN)).getJsonArray("jobs").size();
        // The query value %22q%22 is the URL-encoded JSON string "q", which passes through to out.
        assertEquals("\"q\"", json(get("/v4/repository/T/io:execution?in=%22q%22", ADMIN))
            .getJsonObject("outputValues").get("out").toString());
        assertEquals("\"p\"", json(post("/v4/repository/T/io:execution", "{\"in\":\"p\"}"))
            .getJsonObject("outputValues").get("out").toString());
        assertEquals("\"m\"", json(multipart("/v4/repository/T/io:execution", "in", "m"))
            .getJsonObject("outputValues").get("out").toString());
        assertTrue(text(get("/v4/repository/T/report:execution?format=PDF", ADMIN)).startsWith("%PDF"));
        // An input name the workflow does not have gives 400.
        assertEquals(400, post("/v4/repository/T/io:execution", "{\"nope\":1}").statusCode());
        assertEquals(count, json(get(jobs, ADMIN)).getJsonArray("jobs").size());

        // The job pool size is set to 1 as a workflow property.
        assertEquals(204, send("PUT", "/v4/repository/T/io:properties?com.talbetia.enterprise.server.jobpool.size=1",
            ADMIN, null, null).statusCode());
        final String created = json(post("/v4/repository/T/io:job-pool", "{\"in\":\"a\"}")).getString("createdAt");
        // The same createdAt shows that the second call reused the pooled job instead of creating
        // one.
        assertEquals(created, json(post("/v4/repository/T/io:job-pool", "{\"in\":\"b\"}")).getString("createdAt"));
        assertEquals(count, json(get(jobs, ADMIN)).getJsonArray("jobs").size());
    }

    /** Wizard pages forth and back with a selection, web resources. */
    @Test
    public void wizardPages() throws Exception {
        final String id = newJob("pages", "?wizardExecution=true");
        final String pages = "/v4/jobs/" + id;
        // Before the first page is reached, there is no current page.
        assertEquals(404, get(pages + "/current-page", ADMIN).statusCode());
        // initialExecution runs the workflow up to the first page, P1.
        assertTrue(text(post(pages + "/next-page?initialExecution=true", "{}")).contains("\"P1\""));
        assertTrue(text(get(pages + "/current-page", ADMIN)).contains("\"P1\""));
        // The view values sent with next-page show up on P2.
        final String second = text(post(pages + "/next-page", "{\"viewValues\":{\"x\":\"rows 1-3\"}}"));
        assertTrue(second, second.contains("\"P2\"") && second.contains("{\"viewValues\":{\"x\":\"rows 1-3\"}}"));
        assertTrue(text(send("POST", pages + "/previous-page", ADMIN, null, null)).contains("\"P1\""));
        assertTrue(json(get(pages, ADMIN)).getJsonObject("@controls").containsKey("knime:next-page"));
        // Going forward from P1 again reaches P2 with 200.
        assertEquals(200, post(pages + "/next-page", "{}").statusCode());
        // Leaving the last page finishes the job and gives 204; key 4 is the id of P2, and its
        // values end up in out.
        assertEquals(204, post(pages + "/next-page", "{\"viewValues\":{\"4\":{\"a\":1}}}").statusCode());
        final JsonObject done = json(get(pages, ADMIN));
        assertEquals("EXECUTED", done.getString("state"));
        assertEquals("{\"viewValues\":{\"4\":{\"a\":1}}}", done.getJsonObject("outputValues").get("out").toString());
        assertFalse(done.getJsonObject("@controls").containsKey("knime:next-page"));
        assertTrue(text(get(pages + "/web-resources", ADMIN)).contains("org.knime.core/web/wizard-page.js"));
        assertTrue(text(get(pages + "/web-resources/org.knime.core/web/wizard-page.js", ADMIN)).contains("function"));
    }

    /** The summary of an executed job in JSON and XML, with and without execution info; an unknown format: 400. */
    @Test
    public void workflowSummary() throws Exception {
        final String id = newJob("io", "");
        assertEquals("EXECUTED", json(post("/v4/jobs/" + id, "{\"in\":\"s\"}")).getString("state"));
        final String summary = "/v4/jobs/" + id + "/workflow-summary?format=";
        // Index 1 is the second node, the one with delay 1000, so its executionTime is at least
        // 1000.
        final JsonObject node = json(get(summary + "JSON", ADMIN)).getJsonArray("nodes").getJsonObject(1);
        assertEquals("org.knime.core.node.NodeModel", node.getString("kind"));
        assertEquals("EXECUTED", node.getString("state"));
        assertTrue(node.toString(), node.getJsonObject("execution").getInt("executionTime") >= 1000);
        assertFalse(json(get(summary + "JSON&includeExecutionInfo=false", ADMIN)).getJsonArray("nodes")
            .getJsonObject(1).containsKey("execution"));
        final String xml = text(get(summary + "XML", ADMIN));
        // The XML form lists the input's settings and the JSON value it ran with.
        assertTrue(xml, xml.contains("<name>parameterName</name>") && xml.contains("<json>\"s\"</json>"));
        assertEquals(400, get(summary + "YAML", ADMIN).statusCode());
    }

    /** Object store per job and global, passed through to a reader; the gateway answers a JSON-RPC error. */
    @Test
    public void objectStoreAndGateway() throws Exception {
        final String id = newJob("io", "");
        assertEquals(201, send("PUT", "/v4/ostore/" + id + "/a", ADMIN, null, "one".getBytes()).statusCode());
        assertEquals("one", text(get("/v4/ostore/" + id + "/a", ADMIN)));
        // The global store path; the same path serves the read back below.
        final String global = "/v4/ostore/00000000-0000-0000-0000-000000000000/g";
        assertEquals(201, send("PUT", global, ADMIN, null, "two".getBytes()).statusCode());
        assertEquals("two", text(get(global, ADMIN)));
        // pass-through on the global store is refused with 400.
        assertEquals(400, send("PUT", global + "?pass-through=true", ADMIN, null, "x".getBytes()).statusCode());
        // bob may not write into admin's job's store.
        assertEquals(403, send("PUT", "/v4/ostore/" + id + "/b", BOB, null, "no".getBytes()).statusCode());

        // The pass-through PUT is sent asynchronously because the test reads the value while the
        // upload is still pending; its 201 is checked only after that read.
        final CompletableFuture<HttpResponse<String>> put = HttpClient.newHttpClient().sendAsync(
            HttpRequest.newBuilder(URI.create(rest + "/v4/ostore/" + id + "/p?pass-through=true"))
                .header("Authorization", ADMIN).PUT(BodyPublishers.ofString("three")).build(), BodyHandlers.ofString());
        HttpResponse<byte[]> r = get("/v4/ostore/" + id + "/p", ADMIN);
        // At most 50 polls 100 ms apart, about five seconds, until the value is no longer 404.
        for (int i = 0; i < 50 && r.statusCode() == 404; i++) {
            Thread.sleep(100);
            r = get("/v4/ostore/" + id + "/p", ADMIN);
        }
        assertEquals("three", text(r));
        assertEquals(201, put.get().statusCode());

        // A request without a method gets a JSON-RPC error object back inside a 2xx answer.
        final JsonObject rpc = json(post("/v4/jobs/" + id + "/gateway/jsonrpc", "{\"jsonrpc\":\"2.0\",\"id\":1}"));
        assertEquals(-32000, rpc.getJsonObject("error").getInt("code"));
        assertTrue(rpc.toString(), rpc.getJsonObject("error").getString("message").contains("generic requests"));
    }
}
