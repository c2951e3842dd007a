/*
 * Integration scenarios that drive a running server through the client's remote beans and then
 * check each effect through the server's REST API over HTTP. Each public scenario takes the
 * server's port and the REST base URL. It first seeds data with the REST helpers (rest, upload,
 * uploadFlow) and then signs in through signedIn. That method expects the normal login to be
 * refused with a licence message and then forces the context into the logged-in state. Every
 * scenario that creates repository items keeps them under its own top-level group, for example
 * /Browse, /Jobs or /Sched. Asynchronous job effects are waited for by polling, in awaitJob or an
 * inline loop.
 */
package com.talbetia.enterprise.server.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.appserv.security.ProgrammaticLogin;
import com.talbetia.enterprise.client.api.AbstractServerContext;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.ExecutionInfo;
import com.talbetia.enterprise.client.api.FileDownloadBeanRemote;
import com.talbetia.enterprise.client.api.NotificationSettings;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.RepositoryContent.RepositoryContentStatus;
import com.talbetia.enterprise.client.api.RepositoryContent;
import com.talbetia.enterprise.client.api.RepositoryContentRequest;
import com.talbetia.enterprise.client.api.RepositoryException;
import com.talbetia.enterprise.client.api.RepositoryFilter;
import com.talbetia.enterprise.client.api.ServerPermissionsRemote;
import com.talbetia.enterprise.client.api.WorkflowDownloadBeanRemote;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.execbean.DiscardRequest;
import com.talbetia.enterprise.client.api.execbean.ExecuteRequest;
import com.talbetia.enterprise.client.api.execbean.ExecutorBeanRemote;
import com.talbetia.enterprise.client.api.execbean.ILoadWorkflowResponse;
import com.talbetia.enterprise.client.api.execbean.IReconnectResponse;
import com.talbetia.enterprise.client.api.execbean.LoadWorkflowRequest;
import com.talbetia.enterprise.client.api.execbean.MultiDiscardRequest;
import com.talbetia.enterprise.client.api.execbean.ReconnectRequest;
import com.talbetia.enterprise.client.api.execbean.ResetNodesRequest;
import com.talbetia.enterprise.client.api.execbean.SaveRequest;
import com.talbetia.enterprise.client.api.filebean.FileUploadBeanRemote;
import com.talbetia.enterprise.client.api.filebean.FileUploadRequest;
import com.talbetia.enterprise.client.api.filebean.IFileUploadResponse;
import com.talbetia.enterprise.client.api.poolbean.JobInfo;
import com.talbetia.enterprise.client.api.poolbean.JobInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.CopyRequest;
import com.talbetia.enterprise.client.api.repositorybean.CredentialsRequest;
import com.talbetia.enterprise.client.api.repositorybean.DeleteRequest;
import com.talbetia.enterprise.client.api.repositorybean.IDeleteReponse;
import com.talbetia.enterprise.client.api.repositorybean.IMkDirResponse;
import com.talbetia.enterprise.client.api.repositorybean.MetaInfoRequest;
import com.talbetia.enterprise.client.api.repositorybean.MkDirRequest;
import com.talbetia.enterprise.client.api.repositorybean.MoveRequest;
import com.talbetia.enterprise.client.api.repositorybean.Server2RepositoryBeanRemote;
import com.talbetia.enterprise.client.api.repositorybean.ServerInfoRequest;
import com.talbetia.enterprise.client.api.scheduled.JobSchedule;
import com.talbetia.enterprise.client.api.scheduled.RepeatByMinuteJobSchedule;
import com.talbetia.enterprise.client.api.scheduled.ScheduleFilter;
import com.talbetia.enterprise.client.api.schedulerbean.CancelSchedExecRequest;
import com.talbetia.enterprise.client.api.schedulerbean.IScheduleExecutionResponse;
import com.talbetia.enterprise.client.api.schedulerbean.SchedJobInfoRequest;
import com.talbetia.enterprise.client.api.schedulerbean.ScheduleExecutionRequest;
import com.talbetia.enterprise.client.api.schedulerbean.SchedulerBeanRemote;
import com.talbetia.enterprise.client.api.serveritem.ExecFlowItem;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.ScheduledItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowItem;
import com.talbetia.enterprise.client.api.trashbean.TrashBeanRemote;
import com.talbetia.enterprise.client.api.trashbean.TrashBinContentRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashDeleteRequest;
import com.talbetia.enterprise.client.api.trashbean.TrashRestoreRequest;
import com.talbetia.enterprise.client.api.versioning.CreateSnapshotRequest;
import com.talbetia.enterprise.client.api.versioning.ICreateSnapshotResponse;
import com.talbetia.enterprise.client.api.versioning.ReplaceHeadRequest;
import com.talbetia.enterprise.client.api.versioning.VersioningBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.CancelRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.CloseRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.FlushRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.OpenRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.Server2WorkflowUploadBeanRemote;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteBytesRequest;
import com.talbetia.enterprise.client.api.workflowuploadbean.WriteIntRequest;
import com.talbetia.enterprise.client.beanlookup.ServerContext;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The client side of {@link RemoteApiTest}: runs in the client's OSGi framework, calls the server through
 * {@link ServerContext} and the app server's transport, and compares with what the REST API shows.
 */
public final class RemoteApiClient {

    /**
     * One client is shared by every REST call and by the bearer-token request in jobs.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Only static scenarios and helpers live here, so no instance is ever created.
     */
    private RemoteApiClient() {
    }

    /**
     * Creates a context through the factory registered for the client and signs it in as far as the server lets it:
     * to the licence refusal of the welcome. Behind that check, the test puts the context into the logged-in state
     * itself.
     */
    static AbstractServerContext signedIn(final int port, final String user, final String password)
        throws Exception {
        // The context is addressed as "localhost:" plus the port. The factory's result is used as
        // a ServerContext further down, and signIn asserts that type.
        final AbstractServerContext ctx = AbstractServerContext.createServerContext("localhost:" + port, user);
        // Logging out first means the login below always starts from the logged-out state and must
        // reach the welcome's licence check.
        if (ctx.isLoggedIn()) {
            ctx.logout();
        }
        // fail throws an AssertionError, which is an Error and not an Exception. It therefore
        // escapes this catch, so a login that succeeds fails the test.
        try {
            ctx.login(password, new AtomicBoolean());
            fail("The welcome passed the licence check");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("The server has no valid license"));
        }
        // Logs the user in with the app server's own programmatic login against ServerContext's
        // realm. This gives the following bean calls an identity, which the refused welcome did
        // not provide.
        new ProgrammaticLogin().login(user, password, ServerContext.REALM, false);
        // Sets the private AtomicBoolean behind isLoggedIn by reflection, so that isLoggedIn
        // returns true and bean getters stop throwing "Not logged in". This relies on ctx being a
        // ServerContext; for any other type, Field.get throws IllegalArgumentException.
        final Field loggedIn = ServerContext.class.getDeclaredField("m_isLoggedIn");
        loggedIn.setAccessible(true);
        ((AtomicBoolean)loggedIn.get(ctx)).set(true);
        return ctx;
    }

    /**
     * Sends one HTTP request with Basic authentication that uses the user name as both name and
     * password, for example "admin:admin". A null body sends no body, and a null type omits
     * Content-Type. The result is the status code, a space and the body, such as "201 {...}".
     * Callers test it with startsWith or contains.
     */
    static String rest(final String method, final String url, final String user, final String type,
        final byte[] body) throws IOException, InterruptedException {
        final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
            .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body))
            .header("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        if (type != null) {
            b.header("Content-Type", type);
        }
        final HttpResponse<String> r = HTTP.send(b.build(), BodyHandlers.ofString());
        // Examples: "200 hello file" is compared whole in dataFiles, and jobs strips the first
        // four characters ("200 ") to get the token.
        return r.statusCode() + " " + r.body();
    }

    /**
     * Builds an in-memory zip holding a single entry "<name>/workflow.knime" with a minimal
     * workflow element. For example, "flow" gives the entry "flow/workflow.knime" containing
     * <workflow name="flow"/>.
     */
    static byte[] workflowZip(final String name) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the ZipOutputStream before the bytes are read. That close
        // writes the archive's central directory; reading the bytes earlier would return an
        // incomplete zip.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name + "/workflow.knime"));
            out.write(("<workflow name=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Uploads a workflow (and the groups above it) through the REST API. */
    static void upload(final String rest, final String path) throws Exception {
        // Creates the parent group, for example /Browse for "/Browse/flow". The result is not
        // checked, so an already existing group does no harm. The path must contain a '/'.
        rest("PUT", rest + "/v4/repository" + path.substring(0, path.lastIndexOf('/')), "admin", null, null);
        // The ":data" suffix together with the workflow zip content type uploads the content. The
        // zip's folder is named after the last path segment.
        final String r = rest("PUT", rest + "/v4/repository" + path + ":data", "admin",
            "application/vnd.knime.workflow+zip", workflowZip(path.substring(path.lastIndexOf('/') + 1)));
        // Only 201 is accepted here, while uploadFlow accepts any 20x status.
        assertTrue(r, r.startsWith("201"));
    }

    /** Sign-in: wrong password, the licence refusal, an unreachable port, and logout. */
    public static void signIn(final int port, final String rest) throws Exception {
        // The assertion that the factory returns a ServerContext is what signedIn's reflection on
        // ServerContext depends on.
        final AbstractServerContext ctx = AbstractServerContext.createServerContext("localhost:" + port, "admin");
        assertTrue(ctx instanceof ServerContext);
        try {
            ctx.login("wrong", new AtomicBoolean());
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("no permission, probably the password is wrong"));
        }
        // A refused password must leave the context logged out.
        assertFalse(ctx.isLoggedIn());
        final AbstractServerContext admin = signedIn(port, "admin", "admin");
        // Either admin flag is accepted: the context's own or the permissions bean's.
        assertTrue(admin.isAdmin() || admin.getPermissionsBean().isAdmin());
        admin.logout();
        assertFalse(admin.isLoggedIn());
        // After logout, bean getters throw IllegalStateException instead of making a call.
        try {
            admin.getRemoteRepository();
            fail();
        } catch (IllegalStateException ex) {
            assertTrue(ex.getMessage().contains("Not logged in"));
        }
        // Binding port 0 picks a free port, and closing the socket straight away leaves nothing
        // listening there. Connecting to it should then fail quickly.
        final int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The failure must be an IOException and must arrive within CONNECT_TIMEOUT plus 10
        // seconds of slack. Any other exception type escapes the catch and fails the test.
        final long start = System.currentTimeMillis();
        try {
            AbstractServerContext.createServerContext("localhost:" + closed, "admin").login("admin",
                new AtomicBoolean());
            fail();
        } catch (IOException ex) {
            assertTrue(System.currentTimeMillis() - start < AbstractServerContext.CONNECT_TIMEOUT + 10000);
        }
    }

    /** Server information: version, features, default mount id, REST path, admin flag. */
    public static void serverInformation(final int port, final String rest) throws Exception {
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        // The REST root answer must mention the same version string that the version-checker bean
        // reports.
        final String info = rest("GET", rest + "/", "admin", null, null);
        assertTrue(info, info.contains(ctx.getVersionCheckerBean().getVersion()));
        assertEquals("4.12.0", ctx.getServerFeatures().serverVersion().toString());
        assertTrue(ctx.getServerFeatures().supportsREST() && ctx.getServerFeatures().supportsTrashBin());
        assertEquals("Server", ctx.getDefaultMountPointID());
        assertEquals("/knime/rest", ctx.getVersionCheckerBean().getRESTPath());
        assertTrue(ctx.getPermissionsBean().isAdmin());
        ctx.logout();
    }

    /** Repository content, full and new since a time stamp, compared with the REST API's view. */
    public static void repositoryContent(final int port, final String rest) throws Exception {
        upload(rest, "/Browse/flow");
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final Server2RepositoryBeanRemote repo = ctx.getRemoteRepository();
        final RepositoryFilter all = RepositoryFilter.getAllFilter(ctx.getServerFeatures().serverVersion());
        // The full tree comes back with status NewContent and a timestamp. That timestamp is
        // reused unchanged in the three requests below.
        final RepositoryContent content = repo.getNewRepositoryContent(new RepositoryContentRequest(all, ctx));
        assertEquals(RepositoryContentStatus.NewContent, content.getStatus());
        assertTrue(content.getServerItems().get("/Browse/flow") instanceof WorkflowItem);
        assertNotNull(content.getServerItems().get("/"));
        // With nothing changed since the timestamp, the answer is NotChanged and carries no items
        // at all (null, checked next), not an empty map.
        assertEquals(RepositoryContentStatus.NotChanged, repo.getRepositoryContent(
            new RepositoryContentRequest(content.getTimestamp(), all, ctx)).getStatus());
        assertNull(repo.getRepositoryContent(new RepositoryContentRequest(content.getTimestamp(), all, ctx))
            .getServerItems());
        // After a group is created through REST, the same old timestamp now yields content that
        // includes the new group.
        assertTrue(rest("PUT", rest + "/v4/repository/Browse/Sub", "admin", null, null).startsWith("201"));
        assertNotNull(repo.getRepositoryContent(new RepositoryContentRequest(content.getTimestamp(), all, ctx))
            .getServerItems().get("/Browse/Sub"));
        ctx.logout();
    }

    /** Groups, meta info, server info and credentials; move, copy and delete (to the recycle bin and for good). */
    public static void repositoryChanges(final int port, final String rest) throws Exception {
        upload(rest, "/Changes/flow");
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final Server2RepositoryBeanRemote repo = ctx.getRemoteRepository();
        // One mkDir call creates both the A and B levels, which the REST GET confirms with 200.
        assertTrue(repo.mkDir(new MkDirRequest("/Changes/A/B", null, ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/B", "admin", null, null).startsWith("200"));
        assertNotNull(repo.getMetaData(new MetaInfoRequest("/Changes/flow", ctx)).getMetaData().getCreated());
        assertTrue(repo.getServerInfo(new ServerInfoRequest(ctx)).getServerInfo().contains("4.12.0"));
        assertTrue(repo.getCredentials(new CredentialsRequest("/Changes/flow", ctx)).success());
        assertTrue(repo.copy(new CopyRequest("/Changes/flow", "/Changes/A/copy", false, false, ctx)).success());
        // Repeating the identical copy is refused because the target from the first copy now
        // exists.
        assertFalse(repo.copy(new CopyRequest("/Changes/flow", "/Changes/A/copy", false, false, ctx)).success());
        // After the move, REST finds the target (200) and no longer finds the source (404).
        assertTrue(repo.move(new MoveRequest("/Changes/A/copy", "/Changes/A/B/moved", ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/B/moved", "admin", null, null).startsWith("200"));
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/copy", "admin", null, null).startsWith("404"));
        // With the flag false, the delete moves the item to the recycle bin, which is why the REST
        // trash listing then contains "moved".
        assertTrue(repo.delete(new DeleteRequest("/Changes/A/B/moved", false, ctx)).success());
        assertTrue(rest("GET", rest + "/v4/trash", "admin", null, null).contains("moved"));
        // With the flag true, the whole group A is removed, and REST then answers 404 for it.
        assertTrue(repo.delete(new DeleteRequest("/Changes/A", true, ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A", "admin", null, null).startsWith("404"));
        // Deleting a missing path does not throw; it returns an unsuccessful response whose
        // message says the path does not exist.
        final IDeleteReponse unknown = repo.delete(new DeleteRequest("/Changes/none", false, ctx));
        assertFalse(unknown.success());
        assertTrue(unknown.getServerMessage().getMessage().contains("does not exist"));
        ctx.logout();
    }

    /** Workflow upload and download streams of the file system. */
    public static void workflowStreams(final int port, final String rest) throws Exception {
        upload(rest, "/Streams/flow");
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final Server2WorkflowUploadBeanRemote up = ctx.getWorkflowUploadBean();
        // The zip is sent in two kinds of write: its first byte as an int, then the remaining
        // length-1 bytes from offset 1. The server therefore has to join both into one stream.
        assertTrue(up.open(new OpenRequest("/Streams/uploaded", ctx)).success());
        final byte[] zip = workflowZip("uploaded");
        assertTrue(up.write(new WriteIntRequest(zip[0], ctx)).success());
        assertTrue(up.write(new WriteBytesRequest(zip, 1, zip.length - 1, ctx)).success());
        assertTrue(up.flush(new FlushRequest(ctx)).success());
        assertTrue(up.close(new CloseRequest(null, 1, ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Streams/uploaded", "admin", null, null).contains("Workflow"));
        // A second upload bean is opened and cancelled after a write, so nothing may be stored:
        // REST answers 404.
        final Server2WorkflowUploadBeanRemote cancelled = ctx.getWorkflowUploadBean();
        assertTrue(cancelled.open(new OpenRequest("/Streams/cancelled", ctx)).success());
        assertTrue(cancelled.write(new WriteBytesRequest(zip, ctx)).success());
        assertTrue(cancelled.cancel(new CancelRequest(ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Streams/cancelled", "admin", null, null).startsWith("404"));

        final WorkflowDownloadBeanRemote down = ctx.getWorkflowDownloadBean();
        down.open("/Streams/uploaded");
        assertTrue(down.readyForDownload() && down.markSupported());
        final long length = down.length();
        // The first byte is 'P' because every zip starts with the "PK" local header signature.
        assertEquals('P', down.read());
        // Checks mark and reset. After the first byte, skip 2 and read 10, reset to the mark, then
        // skip 2 and read 10 again. Both reads must return the same 10 bytes.
        down.mark(100);
        assertEquals(2, down.skip(2));
        final byte[] part = down.read(10);
        down.reset();
        assertEquals(2, down.skip(2));
        assertTrue(Arrays.equals(part, down.read(10)));
        assertTrue(down.available() >= 0);
        final ByteArrayOutputStream rest2 = new ByteArrayOutputStream();
        // read returns null at the end of the stream, which ends this loop.
        for (byte[] b = down.read(4096); b != null; b = down.read(4096)) {
            rest2.write(b);
        }
        // The bytes counted are 1 (the 'P') + 2 (skipped) + 10 (read after the reset) + whatever
        // the loop read from position 13 onward. Together they must equal length.
        assertEquals(length, 1 + 2 + 10 + rest2.size());
        assertTrue(down.getExcludedItems().isEmpty());
        down.close();
        try {
            // Opening a missing path throws. getCauseMessage extracts the message from the cause
            // so the test can check it.
            ctx.getWorkflowDownloadBean().open("/Streams/none");
            fail();
        } catch (Exception ex) {
            assertTrue(ServerContext.getCauseMessage(ex), ServerContext.getCauseMessage(ex).contains("does not exist"));
        }
        ctx.logout();
    }

    /** Data-file upload and download. */
    public static void dataFiles(final int port, final String rest) throws Exception {
        // Creates the target group through REST without checking the result.
        rest("PUT", rest + "/v4/repository/Files", "admin", null, null);
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final FileUploadBeanRemote up = ctx.getFileUploadBean();
        assertTrue(up.open(new FileUploadRequest("/Files/data.txt", ctx)).success());
        // Writes 'h', then the first 4 bytes of "ello world" ("ello"), then " file". The stored
        // text is "hello file", which is 10 bytes, as the REST body and the length check below
        // confirm.
        up.write('h');
        up.write("ello world".getBytes(StandardCharsets.UTF_8), 0, 4);
        up.write(" file".getBytes(StandardCharsets.UTF_8));
        up.flush();
        assertTrue(up.close(null).success());
        assertEquals("200 hello file", rest("GET", rest + "/v4/repository/Files/data.txt:data", "admin", null, null));
        final FileDownloadBeanRemote down = ctx.getFileDownloadBean();
        down.open("/Files/data.txt");
        assertEquals(10, down.length());
        assertEquals("hello file", new String(down.read(100), StandardCharsets.UTF_8));
        // Once the content is used up, read returns null.
        assertNull(down.read(100));
        down.close();
        // Opening an upload on a path that is a group fails with a wrong-type conflict keyed by
        // that path.
        final IFileUploadResponse conflict = ctx.getFileUploadBean().open(new FileUploadRequest("/Files", ctx));
        assertFalse(conflict.success());
        assertTrue(conflict.getConflicts().getWrongTypes().containsKey("/Files"));
        ctx.logout();
    }

    /** A download that cannot be opened leaves no temporary file behind. */
    public static void failedDownload(final int port, final String rest) throws Exception {
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        try {
            ctx.getFileDownloadBean().open("/none.txt");
            fail();
        } catch (Exception ex) {
            assertTrue(ServerContext.getCauseMessage(ex), ServerContext.getCauseMessage(ex).contains("does not exist"));
        }
        // Lists the temp folder under the server.data_path system property, so that property must
        // be set. The try-with-resources closes the directory stream. No file there may start with
        // "download".
        try (Stream<Path> temp = Files.list(Path.of(System.getProperty("server.data_path"), "temp"))) {
            assertFalse(temp.anyMatch(f -> f.getFileName().toString().startsWith("download")));
        }
        ctx.logout();
    }

    /** Permissions: read, change, change recursively, may change; another user is refused. */
    public static void permissions(final int port, final String rest) throws Exception {
        upload(rest, "/Perms/Sub/flow");
        // Creates user bob with password bob through the admin REST API. This matches rest's and
        // signedIn's convention of using the user name as the password.
        rest("POST", rest + "/v4/admin/users", "admin", "application/json",
            "{\"name\": \"bob\", \"password\": \"bob\", \"roles\": []}".getBytes(StandardCharsets.UTF_8));
        // The flow's URI carries the user "admin@". The group URIs below omit the user.
        final URI flow = URI.create("knimefs://admin@localhost:" + port + "/Perms/Sub/flow");
        AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final ServerPermissionsRemote perms = ctx.getPermissionsBean();
        final WorkflowPermission wp = perms.getWorkflowPermissions(flow);
        assertEquals("admin", wp.getOwnerName());
        // A freshly uploaded workflow is owned by admin and inherits its permissions, and admin
        // may change them.
        assertTrue(wp.isInheritPermissions() && perms.canChangePermissions(flow));
        final WorkflowPermission bobReads = reads("bob");
        perms.changePermissions(flow, bobReads);
        assertTrue(rest("GET", rest + "/v4/repository/Perms/Sub/flow:permissions", "admin", null, null)
            .contains("bob"));
        final URI group = URI.create("knimefs://localhost/Perms");
        // The two recursive calls are kept apart by item type. Workflows receive carol but not
        // dave, and groups receive dave but not carol, as the assertion on Sub and on its flow
        // checks.
        perms.changeWorkflowPermissionsRecursively(group, reads("carol"));
        perms.changeWorkflowGroupPermissionsRecursively(group, reads("dave"));
        final String sub = rest("GET", rest + "/v4/repository/Perms/Sub:permissions", "admin", null, null);
        final String inSub = rest("GET", rest + "/v4/repository/Perms/Sub/flow:permissions", "admin", null, null);
        assertTrue(sub + inSub, sub.contains("dave") && !sub.contains("carol") && inSub.contains("carol")
            && !inSub.contains("dave"));
        // The path-based recursive change also applies to /Perms itself. /Perms then shows bob
        // through REST and no longer inherits its permissions.
        perms.changePermissionsRecursively("/Perms", bobReads);
        assertTrue(rest("GET", rest + "/v4/repository/Perms:permissions", "admin", null, null).contains("bob"));
        assertFalse(perms.getWorkflowPermissions(URI.create("knimefs://localhost/Perms")).isInheritPermissions());
        // ctx is replaced by bob's context. From here on, calls run as bob, who is not the owner.
        ctx = signedIn(port, "bob", "bob");
        assertFalse(ctx.getPermissionsBean().canChangePermissions(flow));
        try {
            ctx.getPermissionsBean().changePermissions(flow, new WorkflowPermission("bob"));
            fail();
        } catch (RepositoryException ex) {
            assertTrue(ex.getMessage().contains("Only the owner"));
        }
        // A refused mkDir does not throw; it returns an unsuccessful response naming the missing
        // write permission.
        final IMkDirResponse refused = ctx.getRemoteRepository().mkDir(new MkDirRequest("/Perms/Sub/G", null, ctx));
        assertFalse(refused.success());
        assertTrue(refused.getServerMessage().getMessage(),
            refused.getServerMessage().getMessage().contains("has no write permission"));
        try {
            ctx.getPermissionsBean().getWorkflowPermissions(URI.create("knimefs://localhost/none"));
            fail();
        } catch (RepositoryException ex) {
            assertTrue(ex.getMessage().contains("does not exist"));
        }
        ctx.logout();
    }

    /**
     * Returns a permission owned by admin, with default owner rights, that grants the given user
     * read only. carol and dave are never created as users; their names only have to appear in the
     * REST permission listings.
     */
    private static WorkflowPermission reads(final String user) {
        final WorkflowPermission p = new WorkflowPermission("admin");
        p.setOwnerPermissions(new Permission("admin", Permission.DEFAULT_OWNER_RIGHTS));
        p.setUserPermissions(List.of(new Permission(user, Right.READ)));
        return p;
    }

    /** Recycle bin: content, delete for good, restore. */
    public static void recycleBin(final int port, final String rest) throws Exception {
        upload(rest, "/Bin/one");
        upload(rest, "/Bin/two");
        // Both workflows are deleted through REST, which puts them into the recycle bin that the
        // bean reads next.
        rest("DELETE", rest + "/v4/repository/Bin/one", "admin", null, null);
        rest("DELETE", rest + "/v4/repository/Bin/two", "admin", null, null);
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final TrashBeanRemote trash = ctx.getTrashBean();
        final RepositoryFilter all = RepositoryFilter.getAllFilter(ctx.getServerFeatures().serverVersion());
        final List<RecycleBinItem> content = trash.getContent(new TrashBinContentRequest(all, ctx)).getTrashContent();
        // Items are found by their original path. orElseThrow raises NoSuchElementException if one
        // of them is missing.
        final RecycleBinItem one = content.stream().filter(i -> i.getOriginalPath().equals("/Bin/one")).findAny()
            .orElseThrow();
        final RecycleBinItem two = content.stream().filter(i -> i.getOriginalPath().equals("/Bin/two")).findAny()
            .orElseThrow();
        // After a permanent delete, the item's id no longer appears in the REST trash listing.
        assertTrue(trash.deletePermanently(new TrashDeleteRequest(one, ctx)).success());
        assertFalse(rest("GET", rest + "/v4/trash", "admin", null, null).contains(one.getId().toString()));
        // Restores two into /Bin under the new name "back". REST then finds /Bin/back.
        assertTrue(trash.restoreItem(new TrashRestoreRequest(two, new WorkflowGroupItem("/Bin", "admin",
            new Permission("admin", Permission.ALL_RIGHTS)), "back", ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Bin/back", "admin", null, null).startsWith("200"));
        // Once two has been restored it is no longer in the bin, so a permanent delete of it is
        // refused.
        assertFalse(trash.deletePermanently(new TrashDeleteRequest(two, ctx)).success());
        ctx.logout();
    }

    /** Snapshots: create one, change the workflow, and make the snapshot the head again. */
    public static void snapshots(final int port, final String rest) throws Exception {
        upload(rest, "/Versions/flow");
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final VersioningBeanRemote versions = ctx.getVersioningBean();
        // Creates a snapshot with comment "first". Its name, taken from the response, is what
        // replaceHead uses below.
        final ICreateSnapshotResponse snapshot =
            versions.createSnapshot(new CreateSnapshotRequest("/Versions/flow", "first", ctx));
        assertTrue(snapshot.success());
        assertTrue(rest("GET", rest + "/v4/repository/Versions/flow:snapshots", "admin", null, null)
            .contains("first"));
        // Overwrites the workflow with different content (folder "flow2") through REST, so that
        // the snapshot and the head differ. The result is not checked.
        rest("PUT", rest + "/v4/repository/Versions/flow:data", "admin", "application/vnd.knime.workflow+zip",
            workflowZip("flow2"));
        assertTrue(versions.replaceHead(new ReplaceHeadRequest("/Versions/flow", snapshot.getSnapshotName(), ctx))
            .success());
        // An unknown snapshot name yields an unsuccessful response, not an exception.
        assertFalse(versions.replaceHead(new ReplaceHeadRequest("/Versions/flow", "none", ctx)).success());
        ctx.logout();
    }

    /**
     * Uploads a workflow of the engine stand-in's folder format through the REST API: its variable "greeting", its
     * credentials "db" and nodes as (model class, settings key, value, ...).
     */
    static void uploadFlow(final String rest, final String path, final String[]... nodes) throws Exception {
        // Each entry of nodes is a model class followed by key/value pairs. For example, {IN,
        // "parameterName", "in", "jsonValue", "\"${greeting}\""} becomes n0/node.xml with model
        // IN, plus n0/settings.xml with parameterName=in and jsonValue="${greeting}".
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            final StringBuilder wf = new StringBuilder("<workflow name=\"" + name + "\">");
            for (int i = 0; i < nodes.length; i++) {
                wf.append("<node id=\"" + i + "\" folder=\"n" + i + "\"/>");
                out.putNextEntry(new ZipEntry(name + "/n" + i + "/node.xml"));
                out.write(("<node name=\"n" + i + "\" model=\"" + nodes[i][0] + "\"/>").getBytes(StandardCharsets.UTF_8));
                final Properties settings = new Properties();
                // Keys are at the odd indices and values at the even ones. A trailing key without
                // a value would index past the array's end.
                for (int j = 1; j < nodes[i].length; j += 2) {
                    settings.setProperty(nodes[i][j], nodes[i][j + 1]);
                }
                out.putNextEntry(new ZipEntry(name + "/n" + i + "/settings.xml"));
                // storeToXML leaves the stream open after writing, so further zip entries can
                // still follow.
                settings.storeToXML(out, null);
            }
            // workflow.knime is written last because its node list is built up in the loop. It
            // then gets the fixed variable greeting=hello and the credentials db with login scott.
            out.putNextEntry(new ZipEntry(name + "/workflow.knime"));
            out.write((wf + "<variable name=\"greeting\" type=\"STRING\" value=\"hello\"/>"
                + "<credentials name=\"db\" login=\"scott\"/></workflow>").getBytes(StandardCharsets.UTF_8));
        }
        rest("PUT", rest + "/v4/repository" + path.substring(0, path.lastIndexOf('/')), "admin", null, null);
        final String r = rest("PUT", rest + "/v4/repository" + path + ":data", "admin",
            "application/vnd.knime.workflow+zip", bytes.toByteArray());
        // Any 20x status is accepted, so replacing an existing workflow passes as well as creating
        // a new one.
        assertTrue(r, r.startsWith("20"));
    }

    /** Asks the REST API for a job every 100 ms, for at most a minute, until its answer holds the text. */
    static String awaitJob(final String rest, final UUID id, final String text) throws Exception {
        // Makes at most 601 requests, 100 ms apart, which is roughly a minute plus request time.
        // The match is a raw substring of the JSON, so text must match the server's serialisation
        // exactly, for example "\"state\":\"EXECUTED\"". The last answer is returned so the caller
        // can check more.
        String r = rest("GET", rest + "/v4/jobs/" + id, "admin", null, null);
        for (int i = 0; (i < 600) && !r.contains(text); i++) {
            Thread.sleep(100);
            r = rest("GET", rest + "/v4/jobs/" + id, "admin", null, null);
        }
        assertTrue(r, r.contains(text));
        return r;
    }

    /**
     * The input node's jsonValue can refer to ${greeting}, and the output node's parameter "out"
     * shows up in the job's answer as "out":value (see the jobs scenario).
     */
    private static final String IN = "org.knime.core.node.dialog.ContainerInputNodeModel";

    private static final String OUT = "org.knime.core.node.dialog.ContainerOutputNodeModel";

    /**
     * Jobs: load, variables and credentials (kept over a swap), custom name, discard after success, notification,
     * execute (the variable reaches the output), reset, save, save as a new workflow, reconnect from a second context,
     * check the executor, discard one and several; the credentials of a pooled job.
     */
    public static void jobs(final int port, final String rest) throws Exception {
        uploadFlow(rest, "/Jobs/flow", new String[]{IN, "parameterName", "in", "jsonValue", "\"${greeting}\""},
            new String[]{OUT, "parameterName", "out"});
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final ExecutorBeanRemote exec = ctx.getExecutorBean();
        // A null result means the executor reports no problem.
        assertNull(exec.checkExecutor());
        // Loads the job with credentials db/scott. The job id is then read from the bean that
        // loaded it.
        final ILoadWorkflowResponse loaded = exec.loadWorkflow(new LoadWorkflowRequest("/Jobs/flow",
            Collections.singletonMap("db", new WorkflowCredentials("db", "scott", "pw")), ctx));
        assertTrue(String.valueOf(loaded.getServerMessage()), loaded.success());
        final UUID id = exec.getID().getJobID();
        assertTrue(rest("GET", rest + "/v4/jobs", "admin", null, null).contains(id.toString()));
        // The variable starts as "hello" from workflow.knime, and the override to "bonjour" is
        // read straight back.
        assertEquals("hello", exec.getWorkflowVariables().get(0).getValue());
        exec.setWorkflowVariables(new WorkflowVariable[]{new WorkflowVariable("greeting", "bonjour")});
        assertEquals("bonjour", exec.getWorkflowVariables().get(0).getValue());
        assertEquals("scott", exec.getWorkflowCredentials().get(0).getUsername());
        exec.setWorkflowCredentials(new WorkflowCredentials[]{new WorkflowCredentials("db", "tiger", "pw")});
        assertEquals("tiger", exec.getWorkflowCredentials().get(0).getUsername());
        // Credentials set through the bean must survive a REST swap of the job: tiger is still
        // expected afterwards.
        assertTrue(rest("PUT", rest + "/v4/jobs/" + id + "/swap", "admin", "application/json", null).startsWith("20"));
        assertEquals("tiger", exec.getWorkflowCredentials().get(0).getUsername());
        exec.setCustomName("mine");
        exec.setDiscardAfterSuccessfulExec(true);
        // Bean changes reach the server asynchronously as far as REST can see, so their effect is
        // awaited rather than read once.
        awaitJob(rest, id, "\"discardAfterSuccessfulExec\":true");
        exec.setDiscardAfterSuccessfulExec(false);
        // Adds a notification recipient. It is awaited together with the flag being turned back to
        // false.
        exec.notifyAfterExec(new NotificationSettings(new String[]{"admin@localhost"}));
        assertTrue(awaitJob(rest, id, "\"discardAfterSuccessfulExec\":false").contains("admin@localhost"));
        // The overridden variable flows through the input node's ${greeting} to the output, so the
        // output must read "bonjour".
        assertTrue(exec.execute(new ExecuteRequest(ctx)).success());
        awaitJob(rest, id, "EXECUTED");
        awaitJob(rest, id, "\"out\":\"bonjour\"");
        assertTrue(rest("GET", rest + "/v4/jobs/" + id, "admin", null, null).contains("\"name\":\"mine\""));
        // Resetting the nodes brings the job back to CONFIGURED.
        assertTrue(exec.resetWorkflowNodes(new ResetNodesRequest(ctx)).success());
        awaitJob(rest, id, "\"state\":\"CONFIGURED\"");
        // saveAs with explicit permissions that give everyone read. REST then finds /Jobs/copy and
        // the permissions bean reports world read on it.
        final WorkflowPermission perms = new WorkflowPermission("admin");
        perms.setOwnerPermissions(new Permission("admin", Permission.DEFAULT_OWNER_RIGHTS));
        perms.setWorldPermissions(new Permission(WorkflowPermission.WORLD, Right.READ));
        assertTrue(exec.saveAs(new SaveRequest("/Jobs/copy", perms, ctx)).success());
        assertTrue(rest("GET", rest + "/v4/repository/Jobs/copy", "admin", null, null).startsWith("200"));
        assertTrue(ctx.getPermissionsBean().getWorkflowPermissions(URI.create("knimefs://localhost/Jobs/copy"))
            .getWorldPermissions().can(Right.READ));
        // Saves back over the original path with no permissions given.
        assertTrue(exec.saveAs(new SaveRequest("/Jobs/flow", null, ctx)).success());

        final AbstractServerContext second = signedIn(port, "admin", "admin");
        assertTrue(second != AbstractServerContext.createServerContext("127.0.0.1:" + port, "admin"));
        final ExecutorBeanRemote again = signedIn(port, "admin", "admin").getExecutorBean();
        // A bean from yet another sign-in can reconnect to the job by id. Discarding through it
        // removes the job, which REST confirms with 404.
        assertTrue(again.reconnect(new ReconnectRequest(new ExecFlowID(id, false), ctx)).success());
        assertTrue(again.discard(new DiscardRequest(ctx)).success());
        assertTrue(rest("GET", rest + "/v4/jobs/" + id, "admin", null, null).startsWith("404"));
        final Set<ExecFlowID> ids = new HashSet<>();
        // Loads two jobs, each with a fresh bean, and collects their ids. Both are then discarded
        // in one call, made through the first bean whose own job is already gone.
        for (int i = 0; i < 2; i++) {
            final ExecutorBeanRemote b = ctx.getExecutorBean();
            assertTrue(b.loadWorkflow(new LoadWorkflowRequest("/Jobs/copy", ctx)).success());
            ids.add(b.getID());
        }
        assertTrue(exec.discardMultipleJobs(new MultiDiscardRequest(ids, ctx)).success());
        for (ExecFlowID j : ids) {
            assertTrue(rest("GET", rest + "/v4/jobs/" + j.getJobID(), "admin", null, null).startsWith("404"));
        }
        // a pooled job, loaded by a token without a password, takes the credentials of the next request
        uploadFlow(rest, "/Jobs/pool", new String[]{OUT, "parameterName", "out"});
        // Sets the workflow's job pool size to 1 through its properties.
        rest("PUT", rest + "/v4/repository/Jobs/pool:properties?com.talbetia.enterprise.server.jobpool.size=1",
            "admin", null, null);
        // substring(4) strips the "200 " that rest puts in front of the body, leaving the token.
        final String jwt = rest("GET", rest + "/v4/auth/jwt", "admin", null, null).substring(4);
        // The job-pool call is made with the bearer token only, which carries no password, and
        // must answer 200.
        assertEquals(200, HTTP.send(HttpRequest.newBuilder(URI.create(rest + "/v4/repository/Jobs/pool:job-pool"))
            .header("Authorization", "Bearer " + jwt).build(), BodyHandlers.ofString()).statusCode());
        // The regex takes the first "id" value in the answer: (?s) lets the dots span line breaks,
        // and .*? stops at the earliest match. That id is the pooled job.
        final String pooled = rest("GET", rest + "/v4/repository/Jobs/pool:job-pool", "admin", null, null);
        assertTrue(exec.reconnect(new ReconnectRequest(new ExecFlowID(
            UUID.fromString(pooled.replaceAll("(?s).*?\"id\":\"([^\"]+)\".*", "$1")), false), ctx)).success());
        assertTrue(exec.getWorkflowCredentials().stream().anyMatch(c -> c.getName().equals("knime.system.default")));
        ctx.logout();
    }

    /** A long run cancelled; an unknown job, another user's job and a workflow that fails to load. */
    public static void jobErrors(final int port, final String rest) throws Exception {
        // The slow workflow's single node gets a delay setting so that the job is still executing
        // when it is cancelled.
        uploadFlow(rest, "/Errors/slow", new String[]{"org.knime.core.node.NodeModel", "delay", "60000"});
        // An unknown model class makes the load fail. The failure message names the workflow
        // ("broken").
        uploadFlow(rest, "/Errors/broken", new String[]{"no.such.NodeModel"});
        rest("POST", rest + "/v4/admin/users", "admin", "application/json",
            "{\"name\": \"eve\", \"password\": \"eve\", \"roles\": []}".getBytes(StandardCharsets.UTF_8));
        AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final ExecutorBeanRemote exec = ctx.getExecutorBean();
        assertTrue(exec.loadWorkflow(new LoadWorkflowRequest("/Errors/slow", ctx)).success());
        final UUID id = exec.getID().getJobID();
        assertTrue(exec.execute(new ExecuteRequest(ctx)).success());
        awaitJob(rest, id, "\"state\":\"EXECUTING\"");
        // The class is written out in full because the simple name CancelRequest is already
        // imported from the upload package.
        assertTrue(exec.cancelExecution(new com.talbetia.enterprise.client.api.execbean.CancelRequest(ctx))
            .success());
        // Every answer contains a state field, so awaitJob returns at once. The check is on the
        // state right after cancelling.
        assertFalse(awaitJob(rest, id, "\"state\":\"").contains("EXECUTING"));
        final ILoadWorkflowResponse broken =
            ctx.getExecutorBean().loadWorkflow(new LoadWorkflowRequest("/Errors/broken", ctx));
        assertFalse(broken.success());
        assertTrue(broken.getServerMessage().getMessage(), broken.getServerMessage().getMessage().contains("broken"));
        final IReconnectResponse unknown = ctx.getExecutorBean().reconnect(
            new ReconnectRequest(new ExecFlowID(UUID.randomUUID(), false), ctx));
        assertFalse(unknown.success());
        assertTrue(unknown.getServerMessage().getMessage().contains("No job with id"));
        // ctx becomes eve's context. Reconnecting to admin's job is then refused.
        ctx = signedIn(port, "eve", "eve");
        final IReconnectResponse other =
            ctx.getExecutorBean().reconnect(new ReconnectRequest(new ExecFlowID(id, false), ctx));
        assertFalse(other.success());
        assertTrue(other.getServerMessage().getMessage().contains("may not access job"));
        // admin's earlier bean is refused as well once eve has signed in. The identity used for
        // calls follows the latest sign-in, not the context the bean came from.
        try {
            exec.setCustomName("eve's");
            fail();
        } catch (ExecutorException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("may not access job"));
        }
        ctx.logout();
    }

    /**
     * Schedules: once (its run happens on time, with the schedule's variable) and repeating, their information,
     * cancelling; and the REST API's.
     */
    public static void schedules(final int port, final String rest) throws Exception {
        uploadFlow(rest, "/Sched/flow", new String[]{IN, "parameterName", "in", "jsonValue", "\"${greeting}\""},
            new String[]{OUT, "parameterName", "out"});
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        final SchedulerBeanRemote scheduler = ctx.getSchedulerBean();
        // A one-off schedule two seconds ahead, with greeting set to "Rome". Its run is checked at
        // the end of this scenario.
        final IScheduleExecutionResponse once = scheduler.schedule(new ScheduleExecutionRequest(new ExecutionInfo(
            "/Sched/flow", List.of(new WorkflowVariable("greeting", "Rome")), Map.of(), false, false, "once",
            new JobSchedule(ZonedDateTime.now().plusSeconds(2)), Map.of()), ctx));
        assertTrue(once.success());
        // The repeating schedule starts an hour ahead, so it never runs within the test. It
        // appears in the REST list of scheduled jobs.
        final IScheduleExecutionResponse repeating = scheduler.schedule(new ScheduleExecutionRequest(
            new ExecutionInfo("/Sched/flow", List.of(), Map.of(), false, false, "repeating",
                new RepeatByMinuteJobSchedule(ZonedDateTime.now().plusHours(1), null, ScheduleFilter.includeAll(),
                    false, 5), Map.of()), ctx));
        assertTrue(rest("GET", rest + "/v4/scheduled-jobs", "admin", null, null).contains(repeating.getSchedJobID()));
        // A third schedule, two hours ahead, is created through REST. Its start time is sent as an
        // offset date-time.
        final String viaRest = rest("POST", rest + "/v4/repository/Sched/flow:scheduled-jobs", "admin",
            "application/json", ("{\"schedule\":{\"startTime\":\"" + ZonedDateTime.now().plusHours(2)
                .toOffsetDateTime() + "\"}}").getBytes(StandardCharsets.UTF_8));
        assertTrue(viaRest, viaRest.startsWith("201"));
        final Collection<ScheduledItem> info =
            scheduler.getScheduledJobInfo(new SchedJobInfoRequest("/Sched/flow", ctx)).getScheduledJobInfo();
        // Of the workflow's schedules, exactly two must be the repeating one or the REST one,
        // whose id is matched as a substring of the REST answer.
        assertEquals(2, info.stream().filter(i -> i.getId().equals(repeating.getSchedJobID())
            || viaRest.contains(i.getId())).count());
        // After cancelling, REST answers 404, and a second cancel of the same id is unsuccessful.
        assertTrue(scheduler.cancelScheduledJob(new CancelSchedExecRequest(repeating.getSchedJobID(), ctx)).success());
        assertTrue(rest("GET", rest + "/v4/scheduled-jobs/" + repeating.getSchedJobID(), "admin", null, null)
            .startsWith("404"));
        assertFalse(scheduler.cancelScheduledJob(new CancelSchedExecRequest(repeating.getSchedJobID(), ctx))
            .success());
        // Polls the job list up to 300 times, 100 ms apart (about 30 seconds), until the one-off
        // run's output "Rome" appears. The list must also contain that schedule's id.
        String jobs = rest("GET", rest + "/v4/jobs", "admin", null, null);
        for (int i = 0; (i < 300) && !jobs.contains("\"out\":\"Rome\""); i++) {
            Thread.sleep(100);
            jobs = rest("GET", rest + "/v4/jobs", "admin", null, null);
        }
        assertTrue(jobs, jobs.contains(once.getSchedJobID()) && jobs.contains("\"out\":\"Rome\""));
        ctx.logout();
    }

    /** Job-pool information of a workflow, and jobs made through the REST API in the repository content. */
    public static void jobPool(final int port, final String rest) throws Exception {
        uploadFlow(rest, "/Pool/flow", new String[]{IN, "parameterName", "in", "jsonValue", "1"});
        // Creates a job for the workflow through REST with an empty POST. It must answer 201.
        final String job = rest("POST", rest + "/v4/repository/Pool/flow:jobs", "admin", null, null);
        assertTrue(job, job.startsWith("201"));
        final AbstractServerContext ctx = signedIn(port, "admin", "admin");
        // The pool bean must report exactly that one job, owned by admin.
        final Collection<JobInfo> infos =
            ctx.getWorkflowPoolBean().getJobInfoFor(new JobInfoRequest("/Pool/flow", ctx)).getJobInfos();
        assertEquals(1, infos.size());
        assertEquals("admin", infos.iterator().next().getJobOwner());
        final RepositoryContent content = ctx.getRemoteRepository().getNewRepositoryContent(
            new RepositoryContentRequest(RepositoryFilter.getAllFilter(ctx.getServerFeatures().serverVersion()), ctx));
        // The repository content must include an execution item whose job id appears in the REST
        // answer from the job creation above.
        assertTrue(content.getServerItems().values().stream().anyMatch(i -> (i instanceof ExecFlowItem)
            && job.contains(((ExecFlowItem)i).getId().getJobID().toString())));
        ctx.logout();
    }
}
