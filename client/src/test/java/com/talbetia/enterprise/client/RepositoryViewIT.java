package com.talbetia.enterprise.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbetia.enterprise.server.application.AbstractServerTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server and, as README starts it, the workbench of the client install under Xvfb with the test bundle
 * whose {@link RepositoryViewDriver} drives the repository view against that server (behind the welcome's licence
 * check, see there); the tests compare what the view showed with the REST API's view of the repository.
 */
public class RepositoryViewIT extends AbstractServerTest {

    private static final String PREFS = "com.talbetia.enterprise.client.repositoryview/"
        + "com.talbetia.enterprise.client.repositoryview.";

    private static final String IN = "org.knime.core.node.dialog.ContainerInputNodeModel";

    private static final String WORLD = "\"worldPerms\":{\"entity\":\"<world>\",\"rights\":\"";

    /** Configuration, workspace and preferences of the run. */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /** The output of the workbench. */
    private static String out;

    /** What the view showed: the driver's lines "VIEWTEST key=value". */
    private static final Map<String, String> SHOWN = new HashMap<>();

    @BeforeClass
    public static void runWorkbench() throws Exception {
        assertEquals(201, sendJson("POST", "/v4/admin/users", ADMIN,
            "{\"name\":\"bob\",\"password\":\"pw\",\"roles\":[]}").statusCode());
        upload("/Browse/flow", "workflow.knime", "<workflow name=\"flow\"/>");
        upload("/Work/old", "workflow.knime", "<workflow name=\"old\"/>");
        upload("/Work/run", "workflow.knime", "<workflow name=\"run\"><node id=\"1\" folder=\"in\"/>"
            + "<node id=\"2\" folder=\"out\"/><variable name=\"greeting\" type=\"STRING\" value=\"hello\"/>"
            + "<credentials name=\"db\" login=\"scott\"/></workflow>", "in/node.xml", node(IN),
            "in/settings.xml", settings("parameterName", "in", "jsonValue", "\"${greeting}\""), "out/node.xml",
            node("org.knime.core.node.dialog.ContainerOutputNodeModel"), "out/settings.xml",
            settings("parameterName", "out"), "workflowset.meta", "<KNIMEMetaInfo nrOfElements=\"2\">"
            + "<element form=\"text\" name=\"Author\">alice</element>"
            + "<element form=\"multiline\" name=\"Comments\">says hello</element></KNIMEMetaInfo>");
        upload("/Work/slow", "workflow.knime", "<workflow name=\"slow\"><node id=\"1\" folder=\"n\"/></workflow>",
            "n/node.xml", node("org.knime.core.node.NodeModel"), "n/settings.xml", settings("delay", "60000"));
        final String dir = System.getProperty("client.dir");
        final File config = TMP.newFolder("configuration");
        final String ini = Files.readString(new File(dir, "configuration/config.ini").toPath());
        Files.writeString(new File(config, "config.ini").toPath(), ini.replace("osgi.bundles=",
            "osgi.bundles=reference:file:" + System.getProperty("tests.jar") + ","));
        final File prefs = TMP.newFile("prefs.ini");
        final File log = TMP.newFile("out.txt");
        Files.writeString(prefs.toPath(), PREFS + "hostname=localhost\n" + PREFS + "port=" + orbPort + "\n");
        // the view's periodic update is set to an hour, so that the tree follows the server through Refresh alone
        final Process p = new ProcessBuilder("xvfb-run", "-a", "-s", "-screen 0 1280x900x24",
            System.getProperty("java.home") + "/bin/java", "-Dview.rest=" + rest,
            "-Dcom.talbetia.enterprise.server.client.update_timer=3600000", "-jar",
            dir + "/plugins/org.eclipse.equinox.launcher.jar", "-configuration", config.getPath(), "-data",
            TMP.newFolder("workspace").getPath(), "-pluginCustomization", prefs.getPath(), "-consoleLog",
            "-application", "org.eclipse.ui.ide.workbench").redirectErrorStream(true).redirectOutput(log).start();
        final boolean ended = p.waitFor(400, TimeUnit.SECONDS);
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        out = Files.readString(log.toPath());
        assertTrue(out, ended);
        for (String line : out.split("\n")) {
            if (line.startsWith("VIEWTEST ")) {
                SHOWN.put(line.substring(9, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
    }

    /**
     * Uploads a workflow of the engine stand-in (README, "Workflow folder format") and makes the group above it.
     *
     * @param entries the names of its files (in the workflow folder) and their contents
     */
    private static void upload(final String path, final String... entries) throws Exception {
        final String name = path.substring(path.lastIndexOf('/') + 1);
        send("PUT", "/v4/repository" + path.substring(0, path.lastIndexOf('/')), ADMIN, null, null);
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = name + "/" + entries[i];
        }
        assertEquals(201, send("PUT", "/v4/repository" + path + ":data", ADMIN, "application/vnd.knime.workflow+zip",
            zip(entries)).statusCode());
    }

    private static String node(final String model) {
        return "<node name=\"n\" model=\"" + model + "\"/>";
    }

    private static String settings(final String... keysAndValues) throws Exception {
        final Properties p = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        p.storeToXML(bytes, null);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static String shown(final String key) {
        assertTrue(out, SHOWN.containsKey(key));
        return SHOWN.get(key);
    }

    /**
     * The view is in the perspective the workbench opens, its server is the preferences' host and port; Connect
     * prompts for user and password: canceled it stays disconnected; a wrong password and the welcome's licence
     * refusal show their messages in the status line. A failed connect (Return in the server field) while connected
     * shows its error and leaves the view without the old connection.
     */
    @Test
    public void connectShowsRefusals() {
        assertEquals(out, "Server Workflow Projects", shown("view"));
        assertEquals(out, "localhost:" + orbPort, shown("server"));
        assertEquals(out, "Status: not connected|Connect", shown("canceled"));
        assertEquals(out, "Status: Login failed for user \"admin\": no permission, probably the password is wrong"
            + "|Connect", shown("wrong password"));
        assertTrue(out, shown("refused").startsWith("Status: Login failed for user \"admin\": The server has no valid "
            + "license") && shown("refused").endsWith("|Connect"));
        assertTrue(out, shown("refused admin").endsWith("failed."));
        assertEquals(out, "|Could not connect to KNIME Server on localhost:" + orbPort + " with user 'admin'|||Status: "
            + "Login failed for user \"admin\": no permission, probably the password is wrong|Connect||false",
            shown("reconnect refused"));
    }

    /** Behind the check: the tree, refresh, expand and collapse (one, all), the filter, server info, disconnect. */
    @Test
    public void browse() throws Exception {
        assertEquals(out, "Status: connected as 'admin'|Disconnect|localhost:" + orbPort, shown("connected"));
        assertEquals(out, "Browse,Work", shown("tree"));
        assertEquals(out, "Browse,Browse/flow,Browse/later,Work", shown("expanded"));
        assertEquals(out, "false", shown("collapsed"));
        assertEquals(out, "0", shown("collapsed all"));
        assertEquals(out, "Browse,Browse/later", shown("filtered"));
        assertTrue(out, shown("info").startsWith("Workflow server ") && shown("info").endsWith("signed in as admin"));
        assertEquals(out, "Status: not connected|Connect|", shown("disconnected"));
    }

    /** New group, upload (dialog, drag and drop), download into the workspace, rename, delete. */
    @Test
    public void groupsAndWorkflows() throws Exception {
        for (String item : new String[]{"group", "group/upflow", "group/dropflow", "group/renamed"}) {
            assertEquals(out, "true", shown("shows Work/" + item));
        }
        assertTrue(text(get("/v4/repository/Work/group", ADMIN)).contains("\"type\":\"WorkflowGroup\""));
        for (String flow : new String[]{"dropflow", "renamed"}) {
            assertTrue(text(get("/v4/repository/Work/group/" + flow, ADMIN)).contains("\"type\":\"Workflow\""));
        }
        assertEquals(404, get("/v4/repository/Work/group/upflow", ADMIN).statusCode());
        assertEquals(out, "false", shown("rename unchanged"));
        assertTrue(out, shown("delete question").contains("\"/Work/old\""));
        assertEquals(404, get("/v4/repository/Work/old", ADMIN).statusCode());
        assertTrue(new File(TMP.getRoot(), "workspace/run/in/settings.xml").isFile());
    }

    /**
     * The meta information dialog; permissions of a workflow, of all workflows in a group (not the group), and of a
     * group with the groups in it (not its workflows), whose owner the dialog changes.
     */
    @Test
    public void metaInfoAndPermissions() throws Exception {
        assertTrue(out, shown("meta info").contains("|Author: |alice|") && shown("meta info").contains("|says hello|"));
        final String run = text(get("/v4/repository/Work/run", ADMIN));
        assertTrue(run, run.contains("\"author\":\"alice\",\"description\":\"says hello\""));
        assertTrue(text(get("/v4/repository/Work/run:permissions", ADMIN)).contains(WORLD + "rw-\""));
        assertTrue(text(get("/v4/repository/Work/group/renamed:permissions", ADMIN)).contains(WORLD + "r-x\""));
        final String group = text(get("/v4/repository/Work/group:permissions", ADMIN));
        assertTrue(group, group.contains(WORLD + "rw-\"") && group.contains("\"ownerPerms\":{\"entity\":\"bob\""));
    }

    /** Execute now with variables and credentials, schedule once and repeating, the schedule's information. */
    @Test
    public void execution() throws Exception {
        final String jobs = text(get("/v4/jobs", ADMIN));
        assertTrue(jobs, jobs.contains("\"state\":\"EXECUTED\"")
            && jobs.contains("\"outputValues\":{\"out\":\"bonjour\"}"));
        final String noon = LocalDate.now().plusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault())
            .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime().toString();
        final String schedules = text(get("/v4/scheduled-jobs", ADMIN));
        assertEquals(schedules, 3, schedules.split("\"nextScheduledExecution\":\"" + noon).length);
        assertEquals(schedules, 2, schedules.split("\"filter\":null").length);
        assertTrue(out, shown("schedule info").contains("scheduled time: \t " + noon));
    }

    /** The actions on a job: cancel, its node messages, reset, save as a workflow, delete. */
    @Test
    public void jobActions() throws Exception {
        assertTrue(out,
            shown("job menu").startsWith("Create Workflow from Job...;Cancel execution;Reset flow;Delete;"));
        assertTrue(out, shown("node messages").endsWith("WARNING: Execution canceled"));
        assertTrue(out, shown("reset question").contains("\"/Work/slow/slow\""));
        assertTrue(text(get("/v4/repository/Work/saved", ADMIN)).contains("\"type\":\"Workflow\""));
        assertFalse(text(get("/v4/jobs", ADMIN)).contains("/Work/slow"));
    }

    /** An item the user may not change: bob may only read admin's workflow; the view offers no change of it. */
    @Test
    public void itemUserMayNotChange() throws Exception {
        assertTrue(out, shown("bob menu").contains("[Upload Workflow...];[Rename...];[Delete];"));
        assertTrue(out, shown("bob permissions").contains("Only the owner can change permissions on a flow!")
            && shown("bob permissions").endsWith("false"));
        assertEquals(200, get("/v4/repository/Browse/flow", ADMIN).statusCode());
    }
}
