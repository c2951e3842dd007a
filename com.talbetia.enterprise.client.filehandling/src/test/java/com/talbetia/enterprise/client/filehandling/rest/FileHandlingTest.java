/*
 * Exercises the REST, mountpoint and Hub space file-system connectors end to end through java.nio
 * Files calls, on top of the server provided by the base class. prepare builds a local workflow
 * directory and a temporary tree served by a HubServer; the tree holds current content plus two
 * numbered versions of one file. stopHub closes that server after all tests. Each test opens a
 * connection through a descriptor provider's connection factory, runs file operations and checks
 * listings, contents, attributes and error messages.
 */
package com.talbetia.enterprise.client.filehandling.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talbetia.enterprise.client.filehandling.hub.space.HubSpaceFSDescriptorProvider;
import com.talbetia.enterprise.client.filehandling.mountpoint.RestMountpointFSDescriptorProvider;
import com.talbetia.enterprise.client.filehandling.rest.internal.RestFSDescriptorProvider;
import com.talbetia.enterprise.server.application.AbstractServerTest;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.stubs.hub.HubServer;
import com.talbetia.explorer.server.ExplorerServerContentProvider;
import com.talbetia.explorer.server.serverspace.ExplorerServerSpaceContentProviderFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.knime.core.util.auth.Authenticator;
import org.knime.filehandling.core.connections.FSConnection;
import org.knime.filehandling.core.connections.WorkflowAware;
import org.knime.filehandling.core.connections.config.HubSpaceFSConnectionConfig;
import org.knime.filehandling.core.connections.config.MountpointFSConnectionConfig;
import org.knime.filehandling.core.connections.meta.FSConnectionConfig;
import org.knime.filehandling.core.connections.meta.base.BaseFSDescriptorProvider;
import org.knime.filehandling.core.testing.DefaultFSTestInitializer;
import org.knime.filehandling.core.testing.FSTestInitializer;
import org.knime.filehandling.core.testing.WorkflowAwareFSTestInitializer;
import org.knime.workbench.explorer.ExplorerMountTable;

/**
 * The file-handling connectors against the started server and the Hub's stand-in, opened as README's example
 * opens them.
 */
public class FileHandlingTest extends AbstractServerTest {

    /**
     * Local workflow directory holding only a workflow.knime file; the rest test and the test
     * initializers deploy it.
     */
    private static Path flow;

    /**
     * Started once in prepare and shared by every test; hubSpace reads its port from it.
     */
    private static HubServer hub;

    @BeforeClass
    public static void prepare() throws Exception {
        // The directory is nested in a fresh temp directory so that the directory itself is named
        // flow.
        flow = Files.createDirectories(Files.createTempDirectory("fh").resolve("flow"));
        Files.writeString(flow.resolve("workflow.knime"), "<workflow name=\"flow\"/>");
        final Path root = Files.createTempDirectory("hub");
        // Hub tree: the current a.txt, a file in a subfolder, and two numbered versions of a.txt,
        // whose contents hubSpace expects at each version.
        write(root.resolve("alice/space/a.txt"), "current");
        write(root.resolve("alice/space/sub/b.txt"), "b");
        write(root.resolve("alice/space/.versions/1/a.txt"), "v1");
        write(root.resolve("alice/space/.versions/2/a.txt"), "v2");
        // Port 0 lets the server pick a free port. The authorization value passed here is the same
        // one the hubSpace authenticator sends.
        hub = HubServer.start(root, 0, "Bearer hub-token");
    }

    @AfterClass
    public static void stopHub() {
        hub.close();
    }

    private static void write(final Path file, final String text) throws IOException {
        // Parents are created first because the nested Hub paths do not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static FSConnection open(final BaseFSDescriptorProvider provider, final FSConnectionConfig config)
        throws IOException {
        // Each connector is opened through its descriptor's connection factory with the given
        // config; the caller owns the connection and closes it.
        return provider.getFSDescriptor().getConnectionFactory().createConnection(config);
    }

    private static RestFSConnectionConfig restConfig() {
        // Working directory "/" and the server's REST URL from the base class; each test adds its
        // own credentials or authenticator.
        final RestFSConnectionConfig config = new RestFSConnectionConfig("/");
        config.setRepositoryUrl(URI.create(rest));
        return config;
    }

    private static Authenticator authenticator(final String authorization) {
        // Returns the given header value and sets it as the Authorization request property on
        // every connection it is handed.
        return new Authenticator() {
            @Override
            public String getAuthorization() {
                return authorization;
            }

            @Override
            public void authorizeClient(final URLConnection connection) {
                connection.setRequestProperty("Authorization", authorization);
            }
        };
    }

    private static List<String> list(final Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            // File names are sorted so the assertions do not depend on listing order, and the
            // stream is closed by try-with-resources as Files.list requires.
            return entries.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /** The REST connector: user and password; directories, data files, a workflow, attributes, copy, move, delete. */
    @Test
    public void rest() throws Exception {
        final RestFSConnectionConfig config = restConfig();
        config.setUsername("admin");
        config.setPassword("admin");
        try (FSConnection connection = open(new RestFSDescriptorProvider(), config)) {
            final Path dir = connection.getFileSystem().getPath("/Files");
            Files.createDirectory(dir);
            Files.writeString(dir.resolve("data.txt"), "some data");
            ((WorkflowAware)dir.getFileSystem().provider()).deployWorkflow(flow.toFile(),
                (RestPath)dir.resolve("flow"), false, false);
            // The listing shows both the data file and the workflow deployed through the
            // provider's WorkflowAware interface.
            assertEquals(List.of("data.txt", "flow"), list(dir));
            assertEquals("some data", Files.readString(dir.resolve("data.txt")));

            final BasicFileAttributes data = Files.readAttributes(dir.resolve("data.txt"), BasicFileAttributes.class);
            assertTrue(data.isRegularFile());
            // 9 is the byte length of "some data".
            assertEquals(9, data.size());
            assertTrue(Files.isDirectory(dir));
            final RestFileAttributes wf = (RestFileAttributes)Files.readAttributes(dir.resolve("flow"),
                BasicFileAttributes.class);
            // A workflow is reported as other rather than as a directory, and its attributes carry
            // the repository item, whose type is Workflow.
            assertTrue(wf.isOther() && !wf.isDirectory());
            assertTrue(wf.lastModifiedTime().toMillis() > 0);
            assertEquals(RepositoryItem.Type.Workflow, wf.getItem().getType());

            Files.createDirectory(dir.resolve("sub"));
            Files.copy(dir.resolve("data.txt"), dir.resolve("copy.txt"));
            // The move uses a relative path of two names, so afterwards the top listing gains sub
            // and loses copy.txt.
            Files.move(dir.resolve("copy.txt"), dir.resolve("sub/moved.txt"));
            assertEquals(List.of("data.txt", "flow", "sub"), list(dir));
            assertEquals("some data", Files.readString(dir.resolve("sub/moved.txt")));
            Files.delete(dir.resolve("sub/moved.txt"));
            assertFalse(Files.exists(dir.resolve("sub/moved.txt")));
        }

        final RestFSConnectionConfig byAuthenticator = restConfig();
        // The second connection authenticates with a Basic header built by the base class's helper
        // instead of a username and password. It reads the file written above, so the content
        // persists across connections.
        byAuthenticator.setAuthenticator(authenticator(basic("admin", "admin")));
        try (FSConnection connection = open(new RestFSDescriptorProvider(), byAuthenticator)) {
            assertEquals("some data", Files.readString(connection.getFileSystem().getPath("/Files/data.txt")));
        }
    }

    /** The REST connector: neither user and password nor an authenticator; a path that does not exist. */
    @Test
    public void restErrors() throws Exception {
        // Without a username and password or an authenticator, opening fails with this exact
        // message.
        assertEquals("Either username/password or authenticator must be provided", assertThrows(
            IllegalArgumentException.class, () -> open(new RestFSDescriptorProvider(), restConfig())).getMessage());
        final RestFSConnectionConfig config = restConfig();
        config.setUsername("admin");
        config.setPassword("admin");
        try (FSConnection connection = open(new RestFSDescriptorProvider(), config)) {
            final Path missing = connection.getFileSystem().getPath("/missing/file.txt");
            // Reading and writing under a missing parent directory both fail with
            // NoSuchFileException.
            assertThrows(NoSuchFileException.class, () -> Files.readString(missing));
            assertThrows(NoSuchFileException.class, () -> Files.writeString(missing, "x"));
            // writing alone, without a create option, does not make a file
            assertThrows(NoSuchFileException.class, () -> Files.newByteChannel(
                connection.getFileSystem().getPath("/none.txt"), StandardOpenOption.WRITE).close());
        }
    }

    /** The mountpoint connector: a mounted server, not connected and then signed in; an unknown mount id. */
    @Test
    public void mountpoint() throws Exception {
        // Mounts the server under the id SERVER, using the REST URL with its "/rest" part removed.
        final ExplorerServerContentProvider provider = (ExplorerServerContentProvider)ExplorerMountTable.mount(
            "SERVER", ExplorerServerSpaceContentProviderFactory.ID, rest.replace("/rest", "") + ";admin;false;/rest;true;false;/;");
        final MountpointFSConnectionConfig config = new MountpointFSConnectionConfig("/", "SERVER");
        // Opening fails before login; only the start of the message is checked.
        assertTrue(assertThrows(IllegalArgumentException.class,
            () -> open(new RestMountpointFSDescriptorProvider(), config)).getMessage()
                .startsWith("Mountpoint SERVER is not connected."));
        assertEquals("Unknown mountpoint: NONE", assertThrows(IllegalArgumentException.class,
            () -> open(new RestMountpointFSDescriptorProvider(), new MountpointFSConnectionConfig("/", "NONE")))
                .getMessage());

        // After login, the same config that failed above opens successfully.
        provider.login("admin", "admin");
        try (FSConnection connection = open(new RestMountpointFSDescriptorProvider(), config)) {
            final Path dir = connection.getFileSystem().getPath("/Mounted");
            Files.createDirectory(dir);
            Files.writeString(dir.resolve("data.txt"), "mounted");
            assertEquals(List.of("data.txt"), list(dir));
            assertEquals("mounted", Files.readString(dir.resolve("data.txt")));
        }
    }

    /**
     * The Hub space connector: a space by id, at its newest version, a given one and its current content; ids of no
     * space.
     */
    @Test
    public void hubSpace() throws Exception {
        // The API base is built from the port the HubServer picked.
        final URI api = URI.create("http://localhost:" + hub.getPort() + "/knime/rest");
        final Authenticator auth = authenticator("Bearer hub-token");
        // idOf turns a repository path into the space id the connector expects.
        final String space = HubServer.idOf("/alice/space");
        // Each row holds the versioned flag, the version id, the expected a.txt content and the
        // expected root listing. Flag true without an id gives the newest version ("v2"), id "1"
        // gives "v1", and flag false gives the current content, where the root also shows sub.
        final String[][] versions = {{"true", null, "v2", "[a.txt]"}, {"true", "1", "v1", "[a.txt]"},
            {"false", null, "current", "[a.txt, sub]"}};
        for (String[] v : versions) {
            try (FSConnection connection = open(new HubSpaceFSDescriptorProvider(),
                new HubSpaceFSConnectionConfig("/", api, auth, space, Boolean.parseBoolean(v[0]), v[1]))) {
                final Path root = connection.getFileSystem().getPath("/");
                assertEquals(v[3], list(root).toString());
                assertEquals(v[2], Files.readString(root.resolve("a.txt")));
            }
        }
        // Two ids that name no space: one of a folder above the space and one of a path that does
        // not exist. String.format puts each id into its message template.
        for (Map.Entry<String, String> id : Map.of("/alice", "Repository item with ID '%s' is not a space.",
            "/bob/none", "Space with ID '%s' does not exist").entrySet()) {
            final String spaceId = HubServer.idOf(id.getKey());
            final IOException ex = assertThrows(IOException.class, () -> open(new HubSpaceFSDescriptorProvider(),
                new HubSpaceFSConnectionConfig("/", api, auth, spaceId, false, null)));
            // The error may arrive wrapped in an IOException whose message starts with "Failed",
            // in which case its cause carries the expected message; otherwise the exception itself
            // carries it.
            final Throwable cause = ex.getMessage().startsWith("Failed") ? ex.getCause() : ex;
            assertEquals(String.format(id.getValue(), spaceId), cause.getMessage());
        }
    }

    /** Test initializers of rest and mountpoint: a scratch directory with a file and a workflow, then removed. */
    @Test
    public void testInitializers() throws Exception {
        // Setup parameters shared by both initializers; workingDirPrefix places their scratch
        // directories under /fixtures.
        final Map<String, String> params = Map.of("url", rest + "/v4/repository", "user", "admin", "pass", "admin",
            "workingDirPrefix", "/fixtures");
        // a failed sign-in of the mountpoint's setup leaves nothing mounted, so the next setup signs in anew
        final Map<String, String> wrong = new HashMap<>(params);
        wrong.put("pass", "wrong");
        assertThrows(IOException.class, () -> new RestMountpointFSDescriptorProvider().getFSDescriptor()
            .getFSTestInitializerProvider().get().setup(wrong));
        // Both providers' initializers go through the same cycle: setup, a scratch directory, a
        // file, a workflow, then cleanup.
        for (BaseFSDescriptorProvider provider : List.of(new RestFSDescriptorProvider(),
            new RestMountpointFSDescriptorProvider())) {
            final FSTestInitializer init = provider.getFSDescriptor().getFSTestInitializerProvider().get().setup(params);
            init.beforeTestCase();
            final Path scratch = ((DefaultFSTestInitializer<?, ?>)init).getTestCaseScratchDir();
            assertTrue(Files.isDirectory(scratch));
            assertEquals("hello", Files.readString(init.createFileWithContent("hello", "dir", "f.txt")));
            // A workflow deployed by the initializer is also reported as other, as in the rest
            // test.
            assertTrue(Files.readAttributes(((WorkflowAwareFSTestInitializer)init).deployWorkflow(flow, "wf"),
                BasicFileAttributes.class).isOther());
            init.afterTestCase();
            // After afterTestCase the scratch directory is gone on the server: a direct GET of its
            // repository path as admin answers 404.
            assertEquals(404, get("/v4/repository" + scratch, ADMIN).statusCode());
            // Closes the file system behind the scratch path once the checks for this provider are
            // done.
            scratch.getFileSystem().close();
        }
    }
}
