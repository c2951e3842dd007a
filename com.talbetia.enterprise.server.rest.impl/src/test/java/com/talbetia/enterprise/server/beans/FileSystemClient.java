package com.talbetia.enterprise.server.beans;

import static com.talbetia.enterprise.server.beans.RemoteApiClient.rest;
import static com.talbetia.enterprise.server.beans.RemoteApiClient.signedIn;
import static com.talbetia.enterprise.server.beans.RemoteApiClient.upload;
import static com.talbetia.enterprise.server.beans.RemoteApiClient.uploadFlow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.client.api.Permission.Right;
import com.talbetia.enterprise.client.api.WorkflowPermission;
import com.talbetia.enterprise.client.api.serveritem.RecycleBinItem;
import com.talbetia.enterprise.client.api.serveritem.WorkflowGroupItem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileStore;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteFileSystem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteGroupInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteSnapshotInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMem;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInMemInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowInfo;
import com.talbetia.enterprise.client.filesystem.KnimeRemoteWorkflowScheduled;
import com.talbetia.enterprise.client.filesystem.util.WorkflowDownloadApplication;
import com.talbetia.enterprise.client.filesystem.util.WorkflowUploadApplication;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.knime.core.util.PathUtils;

/**
 * The client side of {@link FileSystemTest}: runs in the client's OSGi framework, uses the <code>knimefs</code> file
 * system (as registered by its bundle) and the download and upload applications' classes against the started server,
 * and compares with what the REST API shows.
 */
public final class FileSystemClient {

    private static final String IN = "org.knime.core.node.dialog.ContainerInputNodeModel";

    private FileSystemClient() {
    }

    /** The store of a path (and query), from a <code>knimefs</code> URI through Eclipse's file system registry. */
    static IFileStore store(final int port, final String path) throws CoreException {
        return EFS.getStore(URI.create("knimefs://admin@localhost:" + port + path));
    }

    /**
     * The registered file system of the server, its context signed in behind the welcome's licence refusal (see
     * {@link RemoteApiClient#signedIn}) and its cache filled.
     */
    static KnimeRemoteFileSystem fileSystem(final int port) throws Exception {
        final KnimeRemoteFileSystem fs = (KnimeRemoteFileSystem)store(port, "/").getFileSystem();
        signedIn(port, "admin", "admin");
        fs.updateCache(true);
        return fs;
    }

    /** Uploads a data file through the REST API (and makes the group above it). */
    static void data(final String rest, final String path, final String content) throws Exception {
        rest("PUT", rest + "/v4/repository" + path.substring(0, path.lastIndexOf('/')), "admin", null, null);
        final String r = rest("PUT", rest + "/v4/repository" + path + ":data", "admin", "application/octet-stream",
            content.getBytes(StandardCharsets.UTF_8));
        assertTrue(r, r.startsWith("20"));
    }

    /** The content of the workflow file in a downloaded workflow. */
    private static String workflowFile(final IFileStore flow) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(flow.openInputStream(EFS.NONE, null))) {
            while (!zip.getNextEntry().getName().endsWith("/workflow.knime")) {
                // the workflow's folder first
            }
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String id(final String json) {
        return json.replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
    }

    /** Sign-in through the file system: a wrong password and the licence refusal; behind it, server info. */
    public static void signIn(final int port, final String rest) throws Exception {
        final KnimeRemoteFileSystem fs = (KnimeRemoteFileSystem)store(port, "/").getFileSystem();
        assertEquals("localhost:" + port, fs.getServerAddress());
        IStatus status = fs.setPassword("wrong", null);
        assertTrue(status.getException().getMessage().contains("no permission, probably the password is wrong"));
        status = fs.setPassword("admin", null);
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertTrue(status.getException().getMessage().contains("The server has no valid license"));
        assertFalse(fs.isAuthenticated());
        fileSystem(port);
        assertTrue(fs.isAuthenticated() && fs.getServerInfo().contains("4.12.0"));
        fs.dispose();
        assertFalse(fs.isAuthenticated());
    }

    /**
     * The stores and infos of a group, a workflow, a data file, a snapshot (taken without a comment), a schedule and
     * a job, made through the REST API; the workflow's children are the last three.
     */
    public static void stores(final int port, final String rest) throws Exception {
        upload(rest, "/Stores/flow");
        data(rest, "/Stores/data.txt", "some data");
        final String snapshot = rest("POST", rest + "/v4/repository/Stores/flow:snapshots", "admin", null, null)
            .replaceAll(".*\"path\":\"([^\"]*)\".*", "$1");
        final String job = id(rest("POST", rest + "/v4/repository/Stores/flow:jobs", "admin", null, null));
        final String schedule = id(rest("POST", rest + "/v4/repository/Stores/flow:scheduled-jobs", "admin",
            "application/json",
            "{\"schedule\":{\"startTime\":\"2099-01-01T00:00:00Z\"}}".getBytes(StandardCharsets.UTF_8)));
        final KnimeRemoteFileSystem fs = fileSystem(port);
        assertTrue(store(port, "/Stores").fetchInfo() instanceof KnimeRemoteGroupInfo);
        assertTrue(store(port, "/Stores/flow").fetchInfo() instanceof KnimeRemoteWorkflowInfo);
        final IFileInfo data = store(port, "/Stores/data.txt").fetchInfo();
        assertTrue(data instanceof KnimeRemoteFileInfo && (data.getLength() == 9));
        assertEquals("admin", ((KnimeRemoteSnapshotInfo)store(port, snapshot).fetchInfo()).getCreator());
        final IFileStore jobStore = store(port, "/Stores/flow?exec=" + job);
        assertTrue((jobStore instanceof KnimeRemoteWorkflowInMem) && jobStore.fetchInfo().exists());
        final IFileStore scheduleStore = store(port, "/Stores/flow?scheduled=" + schedule);
        assertTrue((scheduleStore instanceof KnimeRemoteWorkflowScheduled) && scheduleStore.fetchInfo().exists());
        assertFalse(store(port, "/Stores/none").fetchInfo().exists());
        final IFileStore[] children = store(port, "/Stores/flow").childStores(EFS.NONE, null);
        assertEquals(3, children.length);
        assertEquals(jobStore.toURI(), children[0].toURI());
        assertEquals(scheduleStore.toURI(), children[1].toURI());
        assertEquals(snapshot, children[2].toURI().getPath());
        fs.dispose();
    }

    /** A store of a URI without a port, asked for before the remote location is set: refused. */
    public static void storeWithoutPort(final int port, final String rest) throws Exception {
        try {
            new KnimeRemoteFileSystem().getStore(URI.create("knimefs://admin@localhost/Stores"));
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("Port for remote location connection must be set", ex.getMessage());
        }
    }

    /**
     * Browsing: child names and infos come from the cache, which an update refreshes and tells its listeners of; a
     * failed update empties it and tells them the failure.
     */
    public static void browse(final int port, final String rest) throws Exception {
        upload(rest, "/Browse/flow");
        final KnimeRemoteFileSystem fs = fileSystem(port);
        final IFileStore group = store(port, "/Browse");
        assertArrayEquals(new String[]{"flow"}, group.childNames(EFS.NONE, null));
        final List<Object> heard = new ArrayList<>();
        class Listener implements KnimeRemoteFileSystem.InfoChangeListener, KnimeRemoteFileSystem.UpdateFailListener {
            @Override
            public void infoChanged(final String path) {
                heard.add(path);
            }

            @Override
            public void updateFailed(final Throwable ex) {
                heard.add(ex);
            }
        }
        final Listener listener = new Listener();
        fs.addCacheUpdateListener(listener);
        assertTrue(rest("PUT", rest + "/v4/repository/Browse/Sub", "admin", null, null).startsWith("201"));
        assertEquals(1, group.childNames(EFS.NONE, null).length);
        fs.updateCache(true);
        assertEquals(Collections.singletonList(null), heard);
        final IFileInfo[] infos = group.childInfos(EFS.NONE, null);
        assertTrue((infos[0] instanceof KnimeRemoteWorkflowInfo) && infos[0].getName().equals("/Browse/flow"));
        assertTrue((infos[1] instanceof KnimeRemoteGroupInfo) && infos[1].getName().equals("/Browse/Sub"));
        fs.dispose();
        fs.updateCache(true);
        assertTrue(heard.toString(), ((Throwable)heard.get(heard.size() - 1)).getMessage().contains("Not logged in"));
        assertTrue(fs.waitingForServerInit());
        fs.removeCacheUpdateListener(listener);
    }

    /** Download of a workflow (a zip) and of a data file; upload of a workflow and over a data file. */
    public static void streams(final int port, final String rest) throws Exception {
        upload(rest, "/Streams/flow");
        data(rest, "/Streams/data.txt", "some data");
        final KnimeRemoteFileSystem fs = fileSystem(port);
        assertEquals("<workflow name=\"flow\"/>", workflowFile(store(port, "/Streams/flow")));
        try (InputStream in = store(port, "/Streams/data.txt").openInputStream(EFS.NONE, null)) {
            assertEquals("some data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (OutputStream out = store(port, "/Streams/copy").openOutputStream(EFS.NONE, null)) {
            out.write(RemoteApiClient.workflowZip("copy"));
        }
        assertTrue(rest("GET", rest + "/v4/repository/Streams/copy", "admin", null, null)
            .contains("\"type\":\"Workflow\""));
        try (OutputStream out = store(port, "/Streams/data.txt").openOutputStream(EFS.NONE, null)) {
            out.write("new data".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("200 new data", rest("GET", rest + "/v4/repository/Streams/data.txt:data", "admin", null, null));
        try {
            store(port, "/Streams/none").openInputStream(EFS.NONE, null);
            fail();
        } catch (CoreException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("'/Streams/none' does not exist"));
        }
        fs.dispose();
    }

    /** Make groups, copy, rename, delete to the recycle bin and for good; restore and delete recycle-bin items. */
    public static void changes(final int port, final String rest) throws Exception {
        upload(rest, "/Changes/flow");
        final KnimeRemoteFileSystem fs = fileSystem(port);
        store(port, "/Changes/A/B").mkdir(EFS.NONE, null);
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/B", "admin", null, null).startsWith("200"));
        store(port, "/Changes/flow").copy(store(port, "/Changes/A/copy"), EFS.NONE, null);
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/copy", "admin", null, null).startsWith("200"));
        store(port, "/Changes/A/copy").move(store(port, "/Changes/A/renamed"), EFS.NONE, null);
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/renamed", "admin", null, null).startsWith("200"));
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A/copy", "admin", null, null).startsWith("404"));
        store(port, "/Changes/A/renamed").delete(EFS.NONE, null);
        ((KnimeRemoteFileStore)store(port, "/Changes/A/B")).delete(true, null);
        assertTrue(rest("GET", rest + "/v4/repository/Changes/A", "admin", null, null).contains("\"children\":[]"));
        final List<RecycleBinItem> bin = fs.getTrashItems();
        assertFalse(bin.stream().anyMatch(i -> i.getOriginalPath().equals("/Changes/A/B")));
        final RecycleBinItem renamed = bin.stream().filter(i -> i.getOriginalPath().equals("/Changes/A/renamed"))
            .findAny().orElseThrow();
        assertTrue(fs.restoreTrashItem(renamed, new WorkflowGroupItem("/Changes", "admin",
            new Permission("admin", Permission.ALL_RIGHTS)), "back"));
        assertTrue(rest("GET", rest + "/v4/repository/Changes/back", "admin", null, null).startsWith("200"));
        store(port, "/Changes/back").delete(EFS.NONE, null);
        final RecycleBinItem back = fs.getTrashItems().stream()
            .filter(i -> i.getOriginalPath().equals("/Changes/back")).findAny().orElseThrow();
        assertTrue(fs.deleteTrashItem(back));
        assertFalse(rest("GET", rest + "/v4/trash", "admin", null, null).contains(back.getId().toString()));
        try {
            fs.deleteTrashItem(back);
            fail();
        } catch (CoreException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(back.getId().toString()));
        }
        fs.dispose();
    }

    /** Meta info; permissions: read, change, change recursively (groups only), may change. */
    public static void metaInfoAndPermissions(final int port, final String rest) throws Exception {
        upload(rest, "/Perms/Sub/flow");
        rest("POST", rest + "/v4/admin/users", "admin", "application/json",
            "{\"name\": \"carol\", \"password\": \"carol\", \"roles\": []}".getBytes(StandardCharsets.UTF_8));
        final KnimeRemoteFileSystem fs = fileSystem(port);
        final Path meta = Files.createDirectories(Files.createTempDirectory("meta").resolve("meta"));
        Files.writeString(meta.resolve("workflow.knime"), "<workflow name=\"meta\"/>");
        Files.writeString(meta.resolve("workflowset.meta"),
            "<KNIMEMetaInfo><element form=\"text\" name=\"Author\">alice</element></KNIMEMetaInfo>");
        try (OutputStream out = store(port, "/Perms/meta").openOutputStream(EFS.NONE, null)) {
            PathUtils.zip(meta, out, 0);
        }
        PathUtils.deleteDirectoryIfExists(meta.getParent());
        final KnimeRemoteFileStore flow = (KnimeRemoteFileStore)store(port, "/Perms/Sub/flow");
        assertEquals("alice", ((KnimeRemoteFileStore)store(port, "/Perms/meta")).getMetaInfo().getAuthor());
        assertTrue(rest("GET", rest + "/v4/repository/Perms/meta", "admin", null, null)
            .contains("\"author\":\"alice\""));
        try {
            ((KnimeRemoteFileStore)store(port, "/Perms/none")).getMetaInfo();
            fail();
        } catch (CoreException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("/Perms/none"));
        }
        assertEquals("admin", flow.getPermissions().getOwnerName());
        assertTrue(flow.canChangePermissions());
        final WorkflowPermission carolReads = new WorkflowPermission("admin");
        carolReads.setOwnerPermissions(new Permission("admin", Permission.DEFAULT_OWNER_RIGHTS));
        carolReads.setUserPermissions(List.of(new Permission("carol", Right.READ)));
        flow.changePermissions(carolReads);
        assertTrue(rest("GET", rest + "/v4/repository/Perms/Sub/flow:permissions", "admin", null, null)
            .contains("carol"));
        fs.recursivelyChangePermissions((KnimeRemoteFileStore)store(port, "/Perms"), carolReads);
        assertTrue(rest("GET", rest + "/v4/repository/Perms/Sub:permissions", "admin", null, null).contains("carol"));
        try {
            fs.recursivelyChangePermissions(flow, carolReads);
            fail();
        } catch (CoreException ex) {
            assertEquals("Permissions can only be changed recursively on groups.", ex.getMessage());
        }
        fs.dispose();
    }

    /** Snapshots: take one, which is the workflow's child, and make it the head again; an unknown one fails. */
    public static void snapshots(final int port, final String rest) throws Exception {
        upload(rest, "/Versions/flow");
        final KnimeRemoteFileSystem fs = fileSystem(port);
        final KnimeRemoteFileStore flow = (KnimeRemoteFileStore)store(port, "/Versions/flow");
        final String name = flow.createSnapshot("first");
        assertTrue(rest("GET", rest + "/v4/repository/Versions/flow:snapshots", "admin", null, null)
            .contains("\"comment\":\"first\""));
        fs.updateCache(true);
        assertEquals("first", ((KnimeRemoteSnapshotInfo)flow.getChild(name).fetchInfo()).getComment());
        rest("PUT", rest + "/v4/repository/Versions/flow:data", "admin", "application/vnd.knime.workflow+zip",
            RemoteApiClient.workflowZip("flow2"));
        flow.replaceWithSnapshot(name);
        assertEquals("<workflow name=\"flow\"/>", workflowFile(flow));
        try {
            flow.replaceWithSnapshot("none");
            fail();
        } catch (CoreException ex) {
            assertEquals("'/Versions/flow' has no snapshot 'none'", ex.getMessage());
        }
        fs.dispose();
    }

    /**
     * A job: load it with a name, set its variable, execute, save it as a workflow and in place (swapped, as the REST
     * API shows), reconnect through its URI, discard.
     */
    public static void job(final int port, final String rest) throws Exception {
        uploadFlow(rest, "/Jobs/flow", new String[]{IN, "parameterName", "in", "jsonValue", "\"${greeting}\""},
            new String[]{"org.knime.core.node.dialog.ContainerOutputNodeModel", "parameterName", "out"});
        final KnimeRemoteFileSystem fs = fileSystem(port);
        final KnimeRemoteWorkflowInMem job = ((KnimeRemoteFileStore)store(port, "/Jobs/flow")).loadWorkflow("mine");
        final String id = job.getExecID().toString();
        assertTrue(rest("GET", rest + "/v4/jobs/" + id, "admin", null, null).contains("\"name\":\"mine\""));
        assertEquals("hello", job.getWorkflowVariables().get(0).getValue());
        job.setWorkflowVariables(new WorkflowVariable[]{new WorkflowVariable("greeting", "bonjour")});
        job.execute();
        RemoteApiClient.awaitJob(rest, job.getExecID().getJobID(), "\"out\":\"bonjour\"");
        fs.updateCache(true);
        final KnimeRemoteWorkflowInMemInfo info = (KnimeRemoteWorkflowInMemInfo)job.fetchInfo();
        assertTrue(info.isExecuted() && info.getName().equals("/Jobs/flow/mine"));
        job.saveAs("/Jobs/saved", null);
        assertTrue(rest("GET", rest + "/v4/repository/Jobs/saved", "admin", null, null).startsWith("200"));
        job.save();
        assertTrue(rest("GET", rest + "/v4/jobs/" + id, "admin", null, null).contains("\"isSwapped\":true"));
        final KnimeRemoteWorkflowInMem again = (KnimeRemoteWorkflowInMem)EFS.getStore(job.toURI());
        assertEquals("bonjour", again.getWorkflowVariables().get(0).getValue());
        again.delete(EFS.NONE, null);
        assertTrue(rest("GET", rest + "/v4/jobs/" + id, "admin", null, null).startsWith("404"));
        fs.updateCache(true);
        assertFalse(job.fetchInfo().exists());
        fs.dispose();
    }

    /** Setting the variables of a job that is gone fails, and the caller is told. */
    public static void jobVariablesFailure(final int port, final String rest) throws Exception {
        uploadFlow(rest, "/JobVars/flow", new String[]{IN, "parameterName", "in", "jsonValue", "\"${greeting}\""});
        final KnimeRemoteFileSystem fs = fileSystem(port);
        final KnimeRemoteWorkflowInMem job = ((KnimeRemoteFileStore)store(port, "/JobVars/flow")).loadWorkflow("gone");
        assertTrue(rest("DELETE", rest + "/v4/jobs/" + job.getExecID().getJobID(), "admin", null, null)
            .startsWith("20"));
        try {
            job.setWorkflowVariables(new WorkflowVariable[]{new WorkflowVariable("greeting", "bonjour")});
            fail();
        } catch (IllegalStateException ex) { // NOSONAR told, not only logged
        }
        fs.dispose();
    }

    /** A schedule: made through the file system, shown by the REST API and in the cache, then cancelled. */
    public static void schedule(final int port, final String rest) throws Exception {
        uploadFlow(rest, "/Sched/flow", new String[]{IN, "parameterName", "in", "jsonValue", "1"});
        final KnimeRemoteFileSystem fs = fileSystem(port);
        final KnimeRemoteWorkflowScheduled schedule =
            ((KnimeRemoteFileStore)store(port, "/Sched/flow")).scheduleWorkflow();
        schedule.scheduleExecution(new Date(System.currentTimeMillis() + 3600000), 60000, List.of(), Map.of(), false,
            true, "hourly");
        final String id = schedule.toURI().getQuery().substring("scheduled=".length());
        final String shown = rest("GET", rest + "/v4/scheduled-jobs/" + id, "admin", null, null);
        assertTrue(shown, shown.contains("\"discardAfterSuccessfulExec\":true")
            && shown.contains("\"delay\":1,\"delayType\":\"MINUTES\""));
        fs.updateCache(true);
        assertEquals("/Sched/flow/hourly", schedule.getFullName());
        assertEquals(id, ((KnimeRemoteFileStore)store(port, "/Sched/flow")).getScheduledJobInfos().iterator().next()
            .getId());
        schedule.delete(EFS.NONE, null);
        assertTrue(rest("GET", rest + "/v4/scheduled-jobs/" + id, "admin", null, null).startsWith("404"));
        // the largest unit that divides the interval exactly
        for (final Object[] c : new Object[][]{{5400000L, "\"delay\":90,\"delayType\":\"MINUTES\""},
            {86400000L, "\"delay\":1,\"delayType\":\"DAYS\""}}) {
            final KnimeRemoteWorkflowScheduled other =
                ((KnimeRemoteFileStore)store(port, "/Sched/flow")).scheduleWorkflow();
            other.scheduleExecution(new Date(System.currentTimeMillis() + 3600000), (Long)c[0], List.of(), Map.of(),
                false, false, "every" + c[0]);
            final String read = rest("GET",
                rest + "/v4/scheduled-jobs/" + other.toURI().getQuery().substring("scheduled=".length()), "admin",
                null, null);
            assertTrue(read, read.contains((String)c[1]));
        }
        fs.dispose();
    }

    /**
     * The download application signs in as far as the welcome's licence refusal; behind it, it downloads a
     * workflow, and a group with a data file and a subgroup, into a local folder; a missing item fails.
     */
    public static void downloadApplication(final int port, final String rest) throws Exception {
        upload(rest, "/Dl/flow");
        upload(rest, "/Dl/Sub/flow2");
        data(rest, "/Dl/data.txt", "some data");
        final File dest = Files.createTempDirectory("download").toFile();
        try {
            WorkflowDownloadApplication.downloadWorkflows("knimefs://admin:admin@localhost:" + port + "/Dl", dest);
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("The server has no valid license"));
        }
        final KnimeRemoteFileSystem fs = fileSystem(port);
        WorkflowDownloadApplication.downloadWorkflow((KnimeRemoteFileStore)store(port, "/Dl/flow"),
            new File(dest, "one"));
        assertTrue(new File(dest, "one/flow/workflow.knime").isFile());
        // the application's own walk through the group (its start signs in first, which the licence check refuses)
        final Method recursively = WorkflowDownloadApplication.class.getDeclaredMethod("downloadRecursively",
            KnimeRemoteFileStore.class, File.class);
        recursively.setAccessible(true);
        recursively.invoke(null, store(port, "/Dl"), dest);
        assertTrue(new File(dest, "Dl/flow/workflow.knime").isFile());
        assertTrue(new File(dest, "Dl/Sub/flow2/workflow.knime").isFile());
        assertEquals("some data", Files.readString(new File(dest, "Dl/data.txt").toPath()));
        try {
            WorkflowDownloadApplication.downloadWorkflow((KnimeRemoteFileStore)store(port, "/Dl/none"), dest);
            fail();
        } catch (CoreException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("'/Dl/none' does not exist"));
        }
        fs.dispose();
        PathUtils.deleteDirectoryIfExists(dest.toPath());
    }

    /**
     * The upload application signs in as far as the welcome's licence refusal; behind it, it uploads a local
     * workflow, a group and a file to remote paths.
     */
    public static void uploadApplication(final int port, final String rest) throws Exception {
        data(rest, "/Ul/data.txt", "some data");
        final File local = Files.createTempDirectory("upload").toFile();
        final File flow = new File(local, "flow");
        final File group = new File(local, "group");
        new File(group, "inner").mkdirs();
        flow.mkdirs();
        Files.writeString(new File(flow, "workflow.knime").toPath(), "<workflow name=\"flow\"/>");
        Files.writeString(new File(group, "workflowset.meta").toPath(), "<KNIMEMetaInfo nrOfElements=\"0\"/>");
        Files.writeString(new File(group, "inner/workflow.knime").toPath(), "<workflow name=\"inner\"/>");
        try {
            WorkflowUploadApplication.uploadWorkflow(flow, new URI("knimefs://admin:admin@localhost:" + port + "/Ul"));
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("The server has no valid license"));
        }
        final KnimeRemoteFileSystem fs = fileSystem(port);
        WorkflowUploadApplication.uploadWorkflow(flow, (KnimeRemoteFileStore)store(port, "/Ul/flow"), null);
        assertTrue(rest("GET", rest + "/v4/repository/Ul/flow", "admin", null, null)
            .contains("\"type\":\"Workflow\""));
        WorkflowUploadApplication.uploadWorkflow(group, (KnimeRemoteFileStore)store(port, "/Ul/group"), null);
        assertTrue(rest("GET", rest + "/v4/repository/Ul/group/inner", "admin", null, null)
            .contains("\"type\":\"Workflow\""));
        WorkflowUploadApplication.uploadWorkflow(new ByteArrayInputStream("new data".getBytes(StandardCharsets.UTF_8)),
            (KnimeRemoteFileStore)store(port, "/Ul/data.txt"), null);
        assertEquals("200 new data", rest("GET", rest + "/v4/repository/Ul/data.txt:data", "admin", null, null));
        fs.dispose();
        PathUtils.deleteDirectoryIfExists(local.toPath());
    }

    /** An upload whose input fails after the zip's entries is cancelled: no workflow is stored. */
    public static void uploadFailure(final int port, final String rest) throws Exception {
        rest("PUT", rest + "/v4/repository/UlFail", "admin", null, null);
        final byte[] zip = RemoteApiClient.workflowZip("broken");
        int entries = 0; // up to the zip's central directory
        while ((zip[entries] != 'P') || (zip[entries + 1] != 'K') || (zip[entries + 2] != 1)
            || (zip[entries + 3] != 2)) {
            entries++;
        }
        final InputStream failing = new SequenceInputStream(new ByteArrayInputStream(zip, 0, entries),
            new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("read failed");
                }
            });
        final KnimeRemoteFileSystem fs = fileSystem(port);
        try {
            WorkflowUploadApplication.uploadWorkflow(failing, (KnimeRemoteFileStore)store(port, "/UlFail/broken"),
                null);
            fail();
        } catch (IOException ex) {
            assertEquals("read failed", ex.getMessage());
        }
        assertTrue(rest("GET", rest + "/v4/repository/UlFail/broken", "admin", null, null).startsWith("404"));
        fs.dispose();
    }
}
