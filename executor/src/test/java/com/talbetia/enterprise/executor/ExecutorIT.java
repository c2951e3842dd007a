/*
 * Launches the executor as its own Java process on a free loopback port, waits until its RMI
 * registry lists seven names, then looks up each remote interface by its simple name and drives it
 * through real calls. All tests share one process, registry, port and temporary folder held in
 * static fields, so workflows that one test loads must be discarded by that test. Each workflow
 * folder is written on the fly by workflow() under the temporary folder. Methods run in name order
 * so that zzSlaveManagerAndStop, which stops the executor, comes last; stop() then kills any
 * process still alive and deletes the folder.
 */
package com.talbetia.enterprise.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.talbetia.enterprise.slave.api.IQuickFormController;
import com.talbetia.enterprise.slave.api.IReportExecutor;
import com.talbetia.enterprise.slave.api.ISlaveManager;
import com.talbetia.enterprise.slave.api.IVersionChecker;
import com.talbetia.enterprise.slave.api.IWebResourceManager;
import com.talbetia.enterprise.slave.api.IWorkflowExecutor;
import com.talbetia.enterprise.slave.api.events.AbstractJobEventListener;
import com.talbetia.enterprise.slave.api.events.IJobEventService;
import com.talbetia.enterprise.utility.ExecutorException;
import com.talbetia.enterprise.utility.LoopbackSocketFactory;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowCredentials;
import com.talbetia.enterprise.utility.WorkflowState;
import com.talbetia.enterprise.utility.WorkflowVariable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.core.node.workflow.WorkflowExecutionMode;
import org.knime.core.util.node.quickform.in.AbstractQuickFormInElement;
import org.knime.core.util.node.quickform.out.AbstractQuickFormOutElement;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.core.util.report.ReportingConstants.RptOutputOptions;

/**
 * Starts the executor's Equinox install (as README starts it) and calls each of its remote objects over RMI.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExecutorIT {

    /**
     * Model class of the container input nodes; it goes second in the node arrays that workflow()
     * takes, after the node name.
     */
    private static final String IN = "org.knime.core.node.dialog.ContainerInputNodeModel";

    private static final String OUT = "org.knime.core.node.dialog.ContainerOutputNodeModel";

    /**
     * Root of all workflow folders, copies and data files; it is also the executor's
     * java.io.tmpdir, and stop() deletes it with everything below.
     */
    private static Path s_dir;

    /**
     * Port picked in start(); portInUseEndsWith55 starts a second executor on it while the first
     * one still holds it.
     */
    private static int s_port;

    private static Process s_executor;

    private static Registry s_registry;

    /** Starts the executor on a free port and waits until its objects are bound. */
    @BeforeClass
    public static void start() throws Exception {
        // objects this test exports (listener, streams) listen on the loopback address only
        RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
        s_dir = Files.createTempDirectory("executor-it");
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so that
        // the executor can bind that port itself.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            s_port = s.getLocalPort();
        }
        s_executor = launch(s_port, "executor.log").start();
        // Getting the registry stub makes no connection, so the loop below is what finds out
        // whether the executor is listening.
        s_registry = LocateRegistry.getRegistry("localhost", s_port);
        // Up to 300 tries 100 ms apart, about 30 seconds; list() throws until the registry
        // answers, and the loop only ends early once all seven objects are bound, the names that
        // startBindsObjectsAndChecksVersions checks.
        for (int i = 0; i < 300; i++) {
            try {
                if (s_registry.list().length == 7) {
                    return;
                }
            } catch (java.rmi.RemoteException ex) {
                // not up yet
            }
            // Stops the wait at once if the process died, e.g. on a start failure, instead of
            // polling the full 30 seconds.
            assertTrue("executor ended early", s_executor.isAlive());
            Thread.sleep(100);
        }
        fail("executor did not bind its objects");
    }

    /**
     * Builds but does not start the command; the port goes in as the executor's start port, the
     * temporary folder as its tmpdir, and output and errors go together into it-<log> beside the
     * install folder named by the executor.dir system property.
     */
    private static ProcessBuilder launch(final int port, final String log) {
        final String install = System.getProperty("executor.dir");
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Dcom.talbetia.server.executor.start_port=" + port, "-Djava.io.tmpdir=" + s_dir, "-jar",
            install + "/plugins/org.eclipse.equinox.launcher.jar", "-consoleLog")
                .redirectErrorStream(true).redirectOutput(new File(install, "../it-" + log));
    }

    /** Ends the executor if a test left it running, removes the workflows. */
    @AfterClass
    public static void stop() throws Exception {
        // s_executor is null if start() failed before launching, and no longer alive after
        // zzSlaveManagerAndStop ended it.
        if (s_executor != null && s_executor.isAlive()) {
            s_executor.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
        // Reverse order of the walk puts each file before the folder holding it, so folders are
        // already empty when File.delete reaches them.
        try (Stream<Path> files = Files.walk(s_dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T lookup(final Class<T> type) throws Exception {
        // The executor binds each object under its interface's simple name, e.g.
        // "IWorkflowExecutor".
        return (T)s_registry.lookup(type.getSimpleName());
    }

    /** Writes a workflow folder: nodes as (name, model class, settings key, value, ...). */
    private static File workflow(final String name, final String extra, final String[]... nodes) throws IOException {
        // The random suffix gives each call its own folder, so ioWorkflow() can be used by several
        // tests and twice in one test.
        final File dir = Files.createDirectories(s_dir.resolve(name + "-" + UUID.randomUUID())).toFile();
        final StringBuilder wf = new StringBuilder("<workflow name=\"" + name + "\">\n");
        for (int i = 0; i < nodes.length; i++) {
            // Node i gets id i + 1 and a folder named after it, e.g. the first node "Container
            // Input" lands in "Container Input (#1)".
            final String folder = nodes[i][0] + " (#" + (i + 1) + ")";
            wf.append("<node id=\"").append(i + 1).append("\" folder=\"").append(folder).append("\"/>\n");
            final File nodeDir = new File(dir, folder);
            nodeDir.mkdir();
            Files.writeString(nodeDir.toPath().resolve("node.xml"),
                "<node name=\"" + nodes[i][0] + "\" model=\"" + nodes[i][1] + "\"/>");
            final Properties settings = new Properties();
            // After the name and model class, entries are read as key and value pairs, so every
            // key needs a value after it.
            for (int j = 2; j < nodes[i].length; j += 2) {
                settings.setProperty(nodes[i][j], nodes[i][j + 1]);
            }
            try (OutputStream out = Files.newOutputStream(nodeDir.toPath().resolve("settings.xml"))) {
                settings.storeToXML(out, null);
            }
        }
        // extra goes after the node elements and before the closing tag, where ioWorkflow puts its
        // variable and credentials elements.
        Files.writeString(dir.toPath().resolve("workflow.knime"), wf + extra + "</workflow>");
        return dir;
    }

    /**
     * Input, a node that waits 1.5 s, and output; the variable x is 1 and the credentials "db"
     * have login scott.
     */
    private static File ioWorkflow() throws IOException {
        return workflow("io", "<variable name=\"x\" type=\"INTEGER\" value=\"1\"/>\n"
            + "<credentials name=\"db\" login=\"scott\"/>\n",
            new String[]{"Container Input", IN, "parameterName", "in", "stringValue", "default"},
            new String[]{"Wait", "org.knime.core.node.NodeModel", "delay", "1500"},
            new String[]{"Container Output", OUT, "parameterName", "out"});
    }

    private static WorkflowState waitWhileExecuting(final IWorkflowExecutor exec, final UUID id) throws Exception {
        // Polls up to 200 times 50 ms apart, about 10 seconds, then reads the state afresh, which
        // can still be EXECUTING if the time ran out.
        for (int i = 0; i < 200 && exec.getState(id) == WorkflowState.EXECUTING; i++) {
            Thread.sleep(50);
        }
        return exec.getState(id);
    }

    /**
     * Only an ExecutorException whose message contains the text passes; any other exception leaves
     * the method and fails the test.
     */
    private static void assertFails(final String message, final Call call) throws Exception {
        try {
            call.run();
            fail("no failure: " + message);
        } catch (ExecutorException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable would not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** The seven objects are bound; the version comes from the bundle. */
    @Test
    public void startBindsObjectsAndChecksVersions() throws Exception {
        // Compared as sets, as list() gives the names in no set order.
        assertEquals(new HashSet<>(Arrays.asList("IVersionChecker", "IWorkflowExecutor", "IQuickFormController",
            "IWebResourceManager", "IReportExecutor", "IJobEventService", "ISlaveManager")),
            new HashSet<>(Arrays.asList(s_registry.list())));
        final IVersionChecker version = lookup(IVersionChecker.class);
        assertEquals("1.0.0", version.getVersion());
        // 4.2.0 is accepted while 4.1.9 is not, which pins the lowest supported version between
        // them.
        assertTrue(version.supportsVersion("4.2.0"));
        assertFalse(version.supportsVersion("4.1.9"));
    }

    /** A port in use ends a second executor with code 55. */
    @Test
    public void portInUseEndsWith55() throws Exception {
        // Same port as the running executor; the second one must end on its own within 60 seconds
        // with code 55, and is killed in any case.
        final Process second = launch(s_port, "second.log").start();
        try {
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(55, second.exitValue());
        } finally {
            second.destroyForcibly();
        }
    }

    /** Load, credentials, variables, inputs, run, state, outputs, reset, cancel, messages, save, discard. */
    @Test
    public void workflowExecutorRunsWorkflows() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final File dir = ioWorkflow();
        final UUID id = UUID.randomUUID();
        // The map passed at load sets user ann for "db", while getCredentials on the folder still
        // reads the file's login scott; the loaded credentials come back without a password.
        final NodeID wfID = exec.loadWorkflow(id, new WorkflowContext(dir),
            Collections.singletonMap("db", new WorkflowCredentials("db", "ann", "secret")), false);
        assertTrue(exec.getWorkflowIDs().contains(id));
        assertEquals("scott", exec.getCredentials(dir).get("db").getUsername());
        assertEquals("ann", exec.getWorkflowCredentials(id).get(0).getUsername());
        assertNull(exec.getWorkflowCredentials(id).get(0).getPassword());
        exec.setWorkflowCredentials(id, new WorkflowCredentials[]{new WorkflowCredentials("db", "bob", "pw")});
        assertEquals("bob", exec.getWorkflowCredentials(id).get(0).getUsername());
        // x is replaced and z added, so two variables remain.
        exec.setWorkflowVariables(id, new WorkflowVariable[]{new WorkflowVariable("x", 5),
            new WorkflowVariable("z", 2.5)});
        assertEquals(5, exec.getWorkflowVariable(id, "x").getValue());
        assertEquals(2, exec.getWorkflowVariables(id).size());

        // The default comes from the input node's stringValue setting.
        assertEquals("default", exec.getExternalInput(id).get("in").getStringValue());
        exec.setExternalInput(id, Collections.singletonMap("in",
            ExternalNodeData.builder("in").stringValue("hello").build()));
        assertEquals(WorkflowState.CONFIGURED, exec.getState(id));
        // execute returns EXECUTING right away, so the test waits before reading the output, which
        // echoes the input "hello".
        assertEquals(WorkflowState.EXECUTING, exec.execute(id));
        assertEquals(WorkflowState.EXECUTED, waitWhileExecuting(exec, id));
        assertEquals("hello", exec.getExternalOutput(id).get("out").getStringValue());

        // A reset empties the container output.
        assertEquals(WorkflowState.CONFIGURED, exec.resetWorkflow(id));
        assertNull(exec.getExternalOutput(id).get("out").getStringValue());
        assertEquals(WorkflowState.EXECUTED, exec.executeAndWaitUntilDone(id));
        // Resetting node 2 alone, the waiting node, also takes the workflow back to CONFIGURED.
        assertEquals(WorkflowState.CONFIGURED,
            exec.resetWorkflowNodes(id, Collections.singleton(new NodeID(wfID, 2))));
        exec.execute(id);
        Thread.sleep(300); // the run is then in the 1.5 s of the second node
        // Cancelling during the wait ends in CONFIGURED with one warning message for the cancelled
        // node.
        exec.cancelExecution(id);
        assertEquals(WorkflowState.CONFIGURED, waitWhileExecuting(exec, id));
        final List<NodeMsg> msgs = exec.getNodeMessages(id);
        assertEquals(msgs.toString(), 1, msgs.size());
        assertEquals(NodeMsg.MsgType.WARNING, msgs.get(0).getMessageType());

        exec.executeAndWaitUntilDone(id);
        // Saving writes the variables back, so the added z now stands in workflow.knime.
        exec.save(id);
        assertTrue(Files.readString(dir.toPath().resolve("workflow.knime")).contains("name=\"z\""));
        // The workflow's own folder holds files, and saveAs refuses a destination that is not
        // empty.
        assertFails("empty destination", () -> exec.saveAs(id, dir));
        final File copy = s_dir.resolve("copy-" + id).toFile();
        exec.saveAs(id, copy);
        final UUID restored = UUID.randomUUID();
        // The copy loads under a new id and keeps its executed state, variable z and output.
        exec.restoreWorkflowFromSwap(restored, new WorkflowContext(copy));
        assertEquals(WorkflowState.EXECUTED, exec.getState(restored));
        assertEquals(2.5, exec.getWorkflowVariable(restored, "z").getValue());
        assertEquals("hello", exec.getExternalOutput(restored).get("out").getStringValue());

        // The test expects 1 from the first discard and 0 from the second; once discarded, an id
        // makes calls fail with "No workflow with id".
        assertEquals(1, exec.discard(id));
        assertEquals(0, exec.discard(restored));
        assertFalse(exec.getWorkflowIDs().contains(id));
        assertFails("No workflow with id", () -> exec.getState(id));
    }

    /** Error paths: no workflow folder, a used id, an unknown input, a failing node. */
    @Test
    public void workflowExecutorErrors() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final File empty = Files.createDirectories(s_dir.resolve("empty")).toFile();
        // A folder without workflow.knime is refused.
        assertFails("not a workflow", () -> exec.loadWorkflow(UUID.randomUUID(), new WorkflowContext(empty),
            Collections.emptyMap(), false));
        // The second node names a model class the executor cannot find.
        final File broken = workflow("broken", "", new String[]{"Container Output", OUT},
            new String[]{"Unknown", "no.such.NodeModel"});
        assertFails("unknown node model no.such.NodeModel", () -> exec.loadWorkflow(UUID.randomUUID(),
            new WorkflowContext(broken), Collections.emptyMap(), false));

        final UUID id = UUID.randomUUID();
        final File failing = workflow("failing", "", new String[]{"Container Output", OUT});
        // A null credentials map is accepted at load.
        exec.loadWorkflow(id, new WorkflowContext(failing), null, false);
        // Loading again under an id already in use is refused, even for the same folder.
        assertFails("already used", () -> exec.loadWorkflow(id, new WorkflowContext(failing), null, false));
        assertFails("No input node with parameter name 'in'", () -> exec.setExternalInput(id,
            Collections.singletonMap("in", ExternalNodeData.builder("in").stringValue("x").build())));
        // The lone output node has nothing before it, so the run fails and the workflow stays
        // CONFIGURED with an error message.
        assertEquals(WorkflowState.CONFIGURED, exec.executeAndWaitUntilDone(id));
        final NodeMsg msg = exec.getNodeMessages(id).get(0);
        assertEquals(NodeMsg.MsgType.ERROR, msg.getMessageType());
        assertTrue(msg.getMessage(), msg.getMessage().contains("follows no node"));
        exec.discard(id);
    }

    /** An external input resource streamed in comes out of the container output as a stream; a broken one fails. */
    @Test
    public void streamedResources() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final File data = s_dir.resolve("data.txt").toFile();
        Files.writeString(data.toPath(), "default data");
        final UUID id = UUID.randomUUID();
        // The input's resource setting is the URI of data.txt, the default that the streamed data
        // replaces.
        exec.loadWorkflow(id, new WorkflowContext(workflow("file", "",
            new String[]{"Container Input", IN, "parameterName", "file", "resource", data.toURI().toString()},
            new String[]{"Container Output", OUT, "parameterName", "copy"})), null, false);
        final SimpleRemoteInputStream in =
            new SimpleRemoteInputStream(new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)));
        // export() makes the stream reachable over RMI; the factory set in start() has it listen
        // on the loopback address.
        exec.setExternalInput(id, "file", in.export());
        assertEquals(WorkflowState.EXECUTED, exec.executeAndWaitUntilDone(id));
        // The output comes back as a remote stream that wrap turns into a local InputStream,
        // closed by the try.
        try (InputStream out = RemoteInputStreamClient.wrap(exec.getExternalOutput(id, "copy"))) {
            assertEquals("streamed", new String(out.readAllBytes(), StandardCharsets.UTF_8));
        }
        // a stream that breaks while it is copied fails the call
        final InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        };
        // The executor reads the stream while setting the input, so the IOException on the first
        // read reaches the caller as this message.
        assertFails("Could not copy incoming input resource",
            () -> exec.setExternalInput(id, "file", new SimpleRemoteInputStream(broken).export()));
        exec.discard(id);
    }

    /** A remote listener is told each state change. */
    @Test
    public void eventsReachListeners() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final IJobEventService events = lookup(IJobEventService.class);
        final UUID id = UUID.randomUUID();
        // Synchronized because the executor calls the listener back on RMI threads while the test
        // thread reads the list.
        final List<WorkflowState> seen = Collections.synchronizedList(new ArrayList<>());
        final AbstractJobEventListener listener = new AbstractJobEventListener() {
            @Override
            public void stateChanged(final UUID job, final WorkflowState state) {
                // Other tests' workflows run in the same executor, so only this job's events are
                // kept.
                if (job.equals(id)) {
                    seen.add(state);
                }
            }
        };
        events.addListener(listener);
        try {
            exec.loadWorkflow(id, new WorkflowContext(ioWorkflow()), null, false);
            exec.executeAndWaitUntilDone(id);
            // Events arrive apart from the calls, so the test waits up to 5 seconds for EXECUTING
            // and EXECUTED before resetting.
            for (int i = 0; i < 100 && seen.size() < 2; i++) {
                Thread.sleep(50);
            }
            exec.resetWorkflow(id);
            // Exactly three changes in this order are expected; a lost or doubled event fails the
            // test.
            assertEquals(Arrays.asList(WorkflowState.EXECUTING, WorkflowState.EXECUTED, WorkflowState.CONFIGURED),
                seen);
        } finally {
            // Runs even on failure so the listener and workflow do not outlive the test in the
            // shared executor.
            events.removeListener(listener);
            listener.dispose();
            exec.discard(id);
        }
    }

    /** Stepping to quickforms, reading and loading their elements, reading output elements. */
    @Test
    public void quickForms() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final IQuickFormController forms = lookup(IQuickFormController.class);
        final String qin = "org.knime.core.quickform.in.StringInputQuickFormNodeModel";
        final String qout = "org.knime.core.quickform.out.TextOutputQuickFormNodeModel";
        final UUID id = UUID.randomUUID();
        // Inputs Name, City, Hidden and Age with outputs in between; Name has weight 2 and City
        // weight 1.
        exec.loadWorkflow(id, new WorkflowContext(workflow("forms", "",
            new String[]{"Start", IN}, new String[]{"Name", qin, "label", "Name", "weight", "2"},
            new String[]{"City", qin, "label", "City", "weight", "1"}, new String[]{"Show", qout, "label", "Shown"},
            new String[]{"Hidden", qin, "hidden", "true"}, new String[]{"Age", qin, "label", "Age"},
            new String[]{"Show", qout})), null, false);
        // The executor runs up to the first quickform inputs and stops there.
        forms.stepExecutionUpToNextQuickFormInElements(id);
        waitWhileExecuting(exec, id);
        final Map<NodeID, AbstractQuickFormInElement> page = forms.getQuickFormInElements(id);
        final List<AbstractQuickFormInElement> elements = new ArrayList<>(page.values());
        // City comes before Name on the page, the order of their weights 1 and 2.
        assertEquals("City", elements.get(0).getLabel());
        assertEquals("Name", elements.get(1).getLabel());
        // Each element gets "v-" plus its label, e.g. City gets "v-City".
        elements.forEach(e -> e.setValue("v-" + e.getLabel()));
        forms.loadQuickFormInElements(id, page);
        // Stepping with the filled page runs on to the next inputs; the output element read next
        // then shows "v-City".
        forms.stepExecutionUpToNextQuickFormInElements(id, page);
        waitWhileExecuting(exec, id);
        final List<AbstractQuickFormOutElement> out = new ArrayList<>(forms.getQuickFormOutElements(id).values());
        assertEquals("v-City", out.get(0).getValue());
        final Map<NodeID, AbstractQuickFormInElement> second = forms.getQuickFormInElements(id);
        // The second page starts with Age, the input after the output node.
        assertEquals("Age", second.values().iterator().next().getLabel());
        exec.discard(id);
    }

    /** Stepping through wizard pages forth and back, with a selection. */
    @Test
    public void webPages() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final IWebResourceManager web = lookup(IWebResourceManager.class);
        final String page = "org.knime.core.node.wizard.WizardPageNodeModel";
        final UUID id = UUID.randomUUID();
        // Input, page P1, a plain node, page P2 and output; wfID is the workflow's id that page
        // node ids are built on.
        final NodeID wfID = exec.loadWorkflow(id, new WorkflowContext(workflow("pages", "",
            new String[]{"Table", IN, "stringValue", "table"}, new String[]{"P1", page, "label", "P1"},
            new String[]{"Between", "org.knime.core.node.NodeModel"}, new String[]{"P2", page, "label", "P2"},
            new String[]{"Out", OUT, "parameterName", "out"})), null, false);
        // Page nodes put the workflow into wizard execution; ioWorkflow, with none, runs as
        // REGULAR.
        assertEquals(WorkflowExecutionMode.WIZARD_EXECUTION, web.getExecutionMode(id));
        // Before the first step no page is current.
        assertNull(web.getCurrentPage(id));
        // The state comes back as a string; the run stops at P1, node 2.
        assertEquals("CONFIGURED", web.executeToNextPage(id, null, false));
        // The page is JSON keyed by the page node's id, with the value "table" from the input
        // node.
        assertEquals("{\"" + new NodeID(wfID, 2) + "\":{\"label\":\"P1\",\"value\":\"table\"}}",
            web.getCurrentPage(id));
        // As the assertions show, true asks for a page after the current one and false for one
        // before it.
        assertTrue(web.hasPage(id, true));
        assertFalse(web.hasPage(id, false));
        // The selection sent along shows up as P2's value.
        web.executeToNextPage(id, "rows 1-3", true);
        assertTrue(web.getCurrentPage(id).contains("\"label\":\"P2\",\"value\":\"rows 1-3\""));
        assertFalse(web.hasPage(id, true));
        assertTrue(web.hasPage(id, false));
        // Going back makes P1 current again.
        web.resetToPreviousPage(id);
        assertTrue(web.getCurrentPage(id).contains("P1"));
        web.executeToNextPage(id, "all", true);
        // Past the last page the run finishes with EXECUTED and no page is current.
        assertEquals("EXECUTED", web.executeToNextPage(id, null, false));
        assertNull(web.getCurrentPage(id));
        assertTrue(web.getAvailableWebResources().containsKey("org.knime.core/web/wizard-page.js"));
        exec.discard(id);
        final UUID plain = UUID.randomUUID();
        exec.loadWorkflow(plain, new WorkflowContext(ioWorkflow()), null, false);
        assertEquals(WorkflowExecutionMode.REGULAR, web.getExecutionMode(plain));
        // A REGULAR workflow has no page to go back to.
        assertFails("no previous page", () -> web.resetToPreviousPage(plain));
        exec.discard(plain);
    }

    /** Report flows run into a document that renders in each format. */
    @Test
    public void reports() throws Exception {
        final IWorkflowExecutor exec = lookup(IWorkflowExecutor.class);
        final IReportExecutor reports = lookup(IReportExecutor.class);
        final UUID id = UUID.randomUUID();
        // An input with value "42" feeding a data set named "sales".
        exec.loadWorkflow(id, new WorkflowContext(workflow("report", "", new String[]{"Value", IN, "stringValue",
            "42"}, new String[]{"Data", "com.talbetia.reporting.nodes.dataset.ReportingDataSetNodeModel", "name",
                "sales"})), null, false);
        assertTrue(reports.hasReportNodes(id));
        // runReport gives the document's URI, which each renderReport call then takes.
        final URI doc = reports.runReport(id);
        final RptOutputOptions options = new RptOutputOptions();
        assertTrue(new String(reports.renderReport(id, doc, RptOutputFormat.HTML, options), StandardCharsets.UTF_8)
            .contains("<td>sales</td><td>42</td>"));
        final String pdf = new String(reports.renderReport(id, doc, RptOutputFormat.PDF, options),
            StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(sales: 42) Tj"));
        // These three formats are zip packages; names and contents of all entries are joined to
        // find the content types entry and the text.
        for (RptOutputFormat f : new RptOutputFormat[]{RptOutputFormat.DOCX, RptOutputFormat.XLSX,
            RptOutputFormat.PPTX}) {
            final StringBuilder text = new StringBuilder();
            try (ZipInputStream zip = new ZipInputStream(
                new ByteArrayInputStream(reports.renderReport(id, doc, f, options)))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    text.append(e.getName()).append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            assertTrue(f.name(), text.toString().contains("[Content_Types].xml") && text.toString().contains(
                "sales: 42"));
        }
        // The temporary folder's URI is no report document.
        assertFails("does not exist", () -> reports.renderReport(id, s_dir.toUri(), RptOutputFormat.HTML, options));
        exec.discard(id);
        final UUID plain = UUID.randomUUID();
        exec.loadWorkflow(plain, new WorkflowContext(ioWorkflow()), null, false);
        assertFalse(reports.hasReportNodes(plain));
        exec.discard(plain);
    }

    /** Team space mounts, permissions; stopSlave ends the executor (run last by name order). */
    @Test
    public void zzSlaveManagerAndStop() throws Exception {
        final ISlaveManager manager = lookup(ISlaveManager.class);
        final Path space = Files.createDirectories(s_dir.resolve("space/flow"));
        // The first mount succeeds; the same name again and a missing folder both return false.
        assertTrue(manager.addTeamSpaceMountPoint("team", space.getParent().toString()));
        assertFalse(manager.addTeamSpaceMountPoint("team", space.getParent().toString()));
        assertFalse(manager.addTeamSpaceMountPoint("other", s_dir.resolve("missing").toString()));
        // All permissions are cleared, then chmodRWX on the parent gives the child all nine POSIX
        // bits back (read, write, execute for owner, group and others).
        Files.setPosixFilePermissions(space, Collections.emptySet());
        manager.chmodRWX(space.getParent().toUri());
        assertEquals(9, Files.getPosixFilePermissions(space).size());
        // stopSlave must end the process with code 0 within 30 seconds; stop() then finds it dead.
        manager.stopSlave();
        assertTrue(s_executor.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, s_executor.exitValue());
    }
}
