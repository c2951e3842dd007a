/*
 * Exercises the REST client classes (RestSession, RestServerContent, RestUploadStream,
 * RestDownloadStream) against the server that the base class starts. A class-level setup creates a
 * second user, bob, and writes a small three-node workflow into a temporary folder once. Each test
 * signs in, works inside its own top-level group (/Client, /J, /P, /L or /K), uploads that
 * workflow through a zip stream where it needs one, and checks the results through the same
 * content object. Those objects cover repository items, jobs, schedules, permissions and cache
 * listeners.
 */
package com.talbetia.enterprise.client.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.rest.RestUploadStream.UploadType;
import com.talbetia.enterprise.server.application.AbstractServerTest;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Snapshot;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.Permission.Right;
import com.talbetia.enterprise.server.rest.api.v4.repository.permissions.ent.RepositoryItemPermissions;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.JobSchedule;
import com.talbetia.enterprise.server.rest.api.v4.schedule.ent.ScheduledJobInfo;
import com.talbetia.enterprise.utility.RepositoryItemProperty;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.eclipse.core.runtime.IStatus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.knime.core.util.FileUtil;

/**
 * The REST client against the started server, joined as README's example joins it.
 */
public class RestClientTest extends AbstractServerTest {

    /**
     * Folder of the local workflow, written once by prepare and zipped by uploadFlow; its last
     * segment "flow" becomes the top zip entry, which the repository test checks as
     * "flow/workflow.knime".
     */
    private static Path flow;

    @BeforeClass
    public static void prepare() throws Exception {
        // Creates user bob with password pw and no roles, expecting 201 Created;
        // listenersAndRefusal signs in as bob, and @BeforeClass runs this once before any test.
        assertEquals(201, sendJson("POST", "/v4/admin/users", ADMIN,
            "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[]}").statusCode());
        // The workflow goes into a "flow" subfolder of a fresh temporary directory, so zipping
        // that folder gives entries prefixed "flow/".
        flow = Files.createTempDirectory("client").resolve("flow");
        writeWorkflow(flow.toFile());
    }

    /** A workflow of the engine stand-in: an input, a node that runs two seconds, an output. */
    public static void writeWorkflow(final File dir) throws Exception {
        // Each row holds a model class, a settings key and its value for one node; row i-1 belongs
        // to node i. Node 1 gets parameterName=in, node 2 delay=2000, node 3 parameterName=out,
        // and "in" and "out" are the input and output keys the job tests use.
        final String[][] nodes = {{"org.knime.core.node.dialog.ContainerInputNodeModel", "parameterName", "in"},
            {"org.knime.core.node.NodeModel", "delay", "2000"},
            {"org.knime.core.node.dialog.ContainerOutputNodeModel", "parameterName", "out"}};
        final StringBuilder wf = new StringBuilder("<workflow name=\"flow\">");
        // Node ids and folders are 1-based: i=1 gives id "1" in folder n1, whose node.xml names n1
        // and the first row's model.
        for (int i = 1; i <= nodes.length; i++) {
            wf.append("<node id=\"" + i + "\" folder=\"n" + i + "\"/>");
            final File node = new File(dir, "n" + i);
            node.mkdirs();
            Files.writeString(node.toPath().resolve("node.xml"), "<node name=\"n" + i + "\" model=\"" + nodes[i - 1][0]
                + "\"/>");
            // One key per node, written with Properties.storeToXML in the Java properties XML
            // format.
            final Properties settings = new Properties();
            settings.setProperty(nodes[i - 1][1], nodes[i - 1][2]);
            try (OutputStream out = Files.newOutputStream(node.toPath().resolve("settings.xml"))) {
                settings.storeToXML(out, null);
            }
        }
        // workflow.knime is written after the loop, once all node elements have been appended, and
        // closes the root element.
        Files.writeString(dir.toPath().resolve("workflow.knime"), wf + "</workflow>");
    }

    /**
     * Asserts the login status is OK, so a failed sign-in stops the calling test at this point.
     */
    private static RestSession signIn(final String user, final String password) {
        final RestSession session = new RestSession(rest.replace("/rest", ""), "/rest", "Explorer01", null);
        assertTrue(session.login(user, password).isOK());
        return session;
    }

    /**
     * Builds on the item's current permissions, turns off inheritance and gives the world read and
     * write; the permission and listener tests depend on that world write right.
     */
    private static RepositoryItemPermissions writableByAll(final RepositoryItemPermissions perms) {
        return RepositoryItemPermissions.builder(perms).inheritPermissions(false)
            .worldPermission(new Permission(Permission.WORLD, Right.READ, Right.WRITE)).build();
    }

    /** Uploads the local workflow with the stream as the README's example does. */
    private static void uploadFlow(final RestServerContent content, final String path) throws Exception {
        // The path argument has no leading slash because it is appended directly to
        // getRepositoryPath(), as callers pass "Client/flow"; try-with-resources closes the zip
        // stream and with it the upload stream before the caller reads the item back.
        try (ZipOutputStream zip = new ZipOutputStream(
            new RestUploadStream(content.getRepositoryPath() + path, "flow", content, UploadType.WORKFLOW))) {
            // ZIP_INCLUDEALL_FILTER keeps every file of the folder.
            FileUtil.zipDir(zip, Collections.singleton(flow.toFile()), FileUtil.ZIP_INCLUDEALL_FILTER, null);
        }
    }

    /** Sign in with the session cookie, JWT, logout; a wrong password is refused. */
    @Test
    public void signIn() throws Exception {
        // A separate session takes the refused login, so the successful session below starts
        // fresh; the refusal must also leave this one unauthenticated.
        final RestSession wrong = new RestSession(rest.replace("/rest", ""), "/rest", "Explorer01", null);
        final IStatus refused = wrong.login("admin", "wrong");
        assertFalse(refused.isOK());
        assertTrue(refused.getMessage(), refused.getMessage().contains("cannot be authenticated"));
        assertFalse(wrong.isAuthenticated());

        final RestSession session = signIn("admin", "admin");
        assertNotNull(session.getSessionCookie());
        final RestServerContent content = new RestServerContent(session);
        assertTrue(content.isAdmin());
        // A JWT has three dot-separated parts, header, payload and signature, so a split giving 3
        // confirms the token's shape.
        assertTrue(content.createJWT().get().split("\\.").length == 3);
        // After createJWT the session's authorization is expected to be a Bearer token rather than
        // the cookie.
        assertTrue(session.getAuthorization().startsWith("Bearer "));
        session.logout();
        assertFalse(session.isAuthenticated());
    }

    /** Groups, upload, download, copy, move, delete, recycle bin, permissions, properties, snapshots. */
    @Test
    public void repository() throws Exception {
        final RestServerContent content = new RestServerContent(signIn("admin", "admin"));
        content.createWorkflowGroup("/Client", null);
        uploadFlow(content, "Client/flow");
        try (OutputStream out = new RestUploadStream(content.getRepositoryPath() + "Client/data.txt", "data.txt",
            content, UploadType.DATA)) {
            out.write("some data".getBytes(StandardCharsets.UTF_8));
        }
        // Refreshes the cache before the Optional-returning lookups below.
        content.refresh(true);
        assertEquals(RepositoryItem.Type.Workflow, content.getRepositoryItem("/Client/flow").get().getType());
        assertEquals(RepositoryItem.Type.Data, content.getFullRepositoryItem("/Client/data.txt", true).getType());
        try (RestDownloadStream in = new RestDownloadStream(content.getRepositoryPath() + "Client/data.txt", content)) {
            assertEquals("some data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (RestDownloadStream in = new RestDownloadStream(content.getRepositoryPath() + "Client/flow", content)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            assertTrue(zipEntries(bytes.toByteArray()).contains("flow/workflow.knime"));
        }
        assertThrows(NotFoundException.class, () -> content.getFullRepositoryItem("/Client/missing", false));

        content.copy("/Client/flow", "/Client/copy", false, false);
        // With the third argument true the copy acts as a move: after the refresh /Client/moved
        // exists and /Client/copy is gone.
        content.copy("/Client/copy", "/Client/moved", true, false);
        content.refresh(true);
        assertTrue(content.getRepositoryItem("/Client/moved").isPresent());
        assertFalse(content.getRepositoryItem("/Client/copy").isPresent());

        final RepositoryItemPermissions perms = content.getPermissions("/Client/moved");
        content.changePermissions("/Client/moved", writableByAll(perms), false, false);
        assertTrue(content.getPermissions("/Client/moved").getWorldPermissions().can(Right.WRITE));

        content.changeProperties("/Client/flow", Map.of(RepositoryItemProperty.JOB_POOL, "1"));
        assertEquals("1", content.getPropertyValue("/Client/flow", RepositoryItemProperty.JOB_POOL));
        assertFalse(content.getProperties().getProperties().isEmpty());

        // Bin trace: deleting with false puts one item in the bin, the restore empties it,
        // deleting /Client/back puts one back, deleteTrashItem leaves none, and deleting data.txt
        // with true still leaves none, so that flag skips the bin.
        content.deleteRepositoryItem("/Client/moved", false);
        List<RecycleBinItem> bin = content.getTrashItems();
        assertEquals(1, bin.size());
        final RecycleBinItem trashed = content.getTrashItemContent(bin.get(0).getId().toString());
        assertNotNull(trashed);
        // Restore target group /Client; the item comes back under the new name "back", which is
        // then deleted again.
        final WorkflowGroupItem group =
            new WorkflowGroupItem("/Client", "admin", new com.talbetia.enterprise.client.api.Permission());
        assertTrue(content.restoreTrashItem(bin.get(0), group, "back"));
        content.deleteRepositoryItem("/Client/back", false);
        bin = content.getTrashItems();
        assertTrue(content.deleteTrashItem(bin.get(0)));
        assertTrue(content.getTrashItems().isEmpty());
        content.deleteRepositoryItem("/Client/data.txt", true);
        assertTrue(content.getTrashItems().isEmpty());

        final Snapshot snap = content.createSnapshot("/Client/flow", "first");
        content.loadSnapshots("/Client/flow");
        assertEquals(1, content.getSnapshots("/Client/flow").size());
        content.restoreSnapshot("/Client/flow", snap.getPath());
        content.deleteSnapshot(snap.getPath());
        content.dispose();
    }

    /** Jobs and schedules of a workflow. */
    @Test
    public void jobsAndSchedules() throws Exception {
        final RestServerContent content = new RestServerContent(signIn("admin", "admin"));
        content.createWorkflowGroup("/J", null);
        uploadFlow(content, "J/flow");
        content.refresh(true);
        // The job input {"in":"hello"} matches the parameterName of node 1.
        final WorkflowJob job =
            content.createWorkflowJob("/J/flow", Json.createObjectBuilder().add("in", "hello").build());
        // The first run is cancelled and the job reset before the second execution, which the loop
        // below waits for.
        content.executeWorkflowJob(job, false);
        content.cancelWorkflowJob(job.getId(), job.getName());
        content.resetJob(job.getId());
        content.executeWorkflowJob(job, true);
        WorkflowJob done = job;
        // Polls up to 100 times at 100 ms, about ten seconds, refreshing the job cache each round;
        // the middle node's 2000 ms delay needs several rounds, and orElse(job) keeps the last
        // known job while the cache lacks it.
        for (int i = 0; i < 100 && done.getState() != WorkflowState.EXECUTED; i++) {
            Thread.sleep(100);
            content.updateJobCache();
            done = content.getWorkflowJob(job.getId()).orElse(job);
        }
        assertEquals(WorkflowState.EXECUTED, done.getState());
        // The output is compared with the quotes included because a JSON string value prints
        // quoted, so "hello" passed through from input to output.
        assertEquals("\"hello\"", done.getOutputValues().get("out").toString());
        assertEquals(1, content.getWorkflowJobs("/J/flow").size());
        content.saveJobAsWorkflow(job.getId(), "/J/saved");
        assertEquals(RepositoryItem.Type.Workflow, content.getFullRepositoryItem("/J/saved", false).getType());
        content.deleteWorkflowJob(job.getId());
        content.updateJobCache();
        assertFalse(content.getWorkflowJob(job.getId()).isPresent());

        // Starts an hour ahead; the update moves it to two hours and returns the id used for every
        // later lookup.
        final ScheduledJobInfo info = ScheduledJobInfo.builder()
            .schedule(JobSchedule.builder().startTime(ZonedDateTime.now().plusHours(1)).build()).build();
        final ScheduledJobInfo created = content.createScheduledJob("/J/flow", info);
        final UUID id = content.updateScheduledJob(created.getId(), ScheduledJobInfo.builder()
            .schedule(JobSchedule.builder().startTime(ZonedDateTime.now().plusHours(2)).build()).build());
        content.updateScheduledJobCache();
        assertEquals(1, content.getScheduledJobs("/J/flow").size());
        assertTrue(content.getScheduledJob(id).isPresent());
        content.deleteScheduledJob(id);
        content.dispose();
    }

    /** A recursive permission change reaches the cached permissions of the children. */
    @Test
    public void recursivePermissions() throws Exception {
        final RestServerContent content = new RestServerContent(signIn("admin", "admin"));
        // The test then reads /P, so creating /P/sub is relied on to create /P as well.
        content.createWorkflowGroup("/P/sub", null);
        // Reading /P/sub first puts its permissions in the cache, so the check below sees whether
        // the recursive change (third argument true) updated that cached entry.
        content.getPermissions("/P/sub");
        content.changePermissions("/P", writableByAll(content.getPermissions("/P")), true, false);
        assertTrue(content.getPermissions("/P/sub").getWorldPermissions().can(Right.WRITE));
        content.dispose();
    }

    /** The job load timeout "unlimited". */
    @Test
    public void unlimitedTimeout() {
        // "unlimited" maps to the largest duration a long millisecond count allows.
        assertEquals(Duration.ofMillis(Long.MAX_VALUE), RestServerContent.parseDuration("unlimited"));
    }

    /** A change of another user reaches the cache listeners; another user's item is refused. */
    @Test
    public void listenersAndRefusal() throws Exception {
        final RestServerContent content = new RestServerContent(signIn("admin", "admin"));
        content.createWorkflowGroup("/L", null);
        content.refresh(true);
        // Counts down only once a cache update lets admin's content see /L/bobs.
        final CountDownLatch told = new CountDownLatch(1);
        content.addCacheUpdateListener(info -> {
            if (content.getRepositoryItem("/L/bobs").isPresent()) {
                told.countDown();
            }
        });
        final RestServerContent bob = new RestServerContent(signIn("bob", "pw"));
        // bob has no roles and /L was created by admin, so bob is refused until /L grants the
        // world write.
        assertThrows(ForbiddenException.class, () -> bob.createWorkflowGroup("/L/bobs", null));
        content.changePermissions("/L", writableByAll(content.getPermissions("/L")), false, false);
        bob.createWorkflowGroup("/L/bobs", null);
        // Waits up to 30 seconds for admin's listener to notice bob's group.
        assertTrue(told.await(30, TimeUnit.SECONDS));
        content.dispose();
    }

    /** A workflow's configuration and its representation (saved from a job with an input); a schedule's permissions. */
    @Test
    public void configurationAndSchedulePermissions() throws Exception {
        final RestServerContent content = new RestServerContent(signIn("admin", "admin"));
        content.createWorkflowGroup("/K", null);
        uploadFlow(content, "K/flow");
        content.refresh(true);
        final WorkflowJob job =
            content.createWorkflowJob("/K/flow", Json.createObjectBuilder().add("in", "hello").build());
        content.saveJobAsWorkflow(job.getId(), "/K/saved");
        content.deleteWorkflowJob(job.getId());
        // The saved workflow keeps the job's input as its configuration; the representation nests
        // the same value under "value".
        assertEquals("\"hello\"", content.getWorkflowConfiguration("/K/saved").get("in").toString());
        assertEquals("\"hello\"",
            content.getWorkflowConfigurationRepresentation("/K/saved").getJsonObject("in").get("value").toString());

        final UUID id = content.createScheduledJob("/K/flow", ScheduledJobInfo.builder()
            .schedule(JobSchedule.builder().startTime(ZonedDateTime.now().plusHours(1)).build()).build()).getId();
        // Permissions of a schedule are fetched by its UUID; the creator, admin, is the owner.
        final RepositoryItemPermissions perms = content.getPermissions(id);
        assertEquals("admin", perms.getOwnerName());
        content.changePermissions(id, writableByAll(perms), false, false);
        assertTrue(content.getPermissions(id).getWorldPermissions().can(Right.WRITE));
        content.dispose();
    }
}
