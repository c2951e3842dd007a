package com.talbetia.enterprise.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the client's Equinox install (as README starts it) with the download and upload applications, as far as
 * they run before they reach a server: the usage and the errors in their arguments.
 */
public class ClientIT {

    private static final String APPS = "com.talbetia.enterprise.client.filesystem.util.";

    /** Exit code of the launcher when the application fails. */
    private static final int APPLICATION_ERROR = 13;

    /** Local files of a test. */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Runs an application of the install (a class name of the file-system bundle or a full id); the output is
     * returned after the exit code and a line break.
     */
    private static String run(final String app, final String... args) throws Exception {
        final List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-jar",
            System.getProperty("client.dir") + "/plugins/org.eclipse.equinox.launcher.jar", "-consoleLog",
            "-application", app.contains(".") ? app : APPS + app));
        cmd.addAll(Arrays.asList(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue() + "\n" + out;
    }

    private static void assertResult(final int code, final String message, final String result) {
        assertTrue(result, result.startsWith(code + "\n") && result.contains(message));
    }

    /** No arguments print the usage; a URI without a user fails with a message. */
    @Test
    public void downloadUsageAndBadUri() throws Exception {
        assertResult(0, "Usage: WorkflowDownloadApplication uri destination", run("WorkflowDownloadApplication"));
        final File dest = new File(m_tmp.getRoot(), "dest");
        assertResult(APPLICATION_ERROR, "java.io.IOException: No username in server URI provided",
            run("WorkflowDownloadApplication", "knimefs://localhost:8080/Examples", dest.getPath()));
        assertTrue(dest.isDirectory());
    }

    /** No arguments print the usage; a local path that is no folder fails with a message. */
    @Test
    public void uploadUsageAndNoFolder() throws Exception {
        assertResult(0, "Usage: WorkflowUploadApplication uri workflowDir", run("WorkflowUploadApplication"));
        final File file = m_tmp.newFile("flow.knwf");
        assertResult(APPLICATION_ERROR, "Directory '" + file + "' is not an existing directory",
            run("WorkflowUploadApplication", "knimefs://admin:admin@localhost:8080/Examples", file.getPath()));
    }

    /** UploadApplication of the REST client's bundle prints its usage; a local path that is no folder fails. */
    @Test
    public void restUploadUsageAndNoFolder() throws Exception {
        final String app = "com.talbetia.enterprise.server.rest.api.UploadApplication";
        assertResult(0, "Usage: WORKFLOW_UPLOADER <path> <uri> <destination>", run(app));
        final File file = m_tmp.newFile("flow.knwf");
        assertResult(APPLICATION_ERROR, "Directory '" + file + "' is not an existing directory",
            run(app, file.getPath(), "http://admin:admin@localhost:8080/knime/rest", "/Examples/flow"));
    }
}
