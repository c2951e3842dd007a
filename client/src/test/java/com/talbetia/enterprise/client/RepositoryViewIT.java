package com.talbetia.enterprise.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the workbench of the client install as README starts it, under Xvfb, with the test bundle whose
 * {@link RepositoryViewDriver} drives the repository view.
 */
public class RepositoryViewIT {

    private static final String PREFS = "com.talbetia.enterprise.client.repositoryview/"
        + "com.talbetia.enterprise.client.repositoryview.";

    /** Configuration, workspace and preferences of the run. */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * C6: the view is in the perspective the workbench opens, its server is the preferences' host and port, and
     * Connect prompts for user and password: canceled it stays disconnected; signed in it tries the server, which
     * cannot be reached here, and shows why in its status.
     */
    @Test
    public void viewConnectsThroughLoginDialog() throws Exception {
        final String dir = System.getProperty("client.dir");
        final File config = m_tmp.newFolder("configuration");
        final String ini = Files.readString(new File(dir, "configuration/config.ini").toPath());
        Files.writeString(new File(config, "config.ini").toPath(), ini.replace("osgi.bundles=",
            "osgi.bundles=reference:file:" + System.getProperty("tests.jar") + ","));
        final File prefs = m_tmp.newFile("prefs.ini");
        final File log = m_tmp.newFile("out.txt");
        Files.writeString(prefs.toPath(), PREFS + "hostname=unknown.invalid\n" + PREFS + "port=3700\n");
        final Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-jar",
            dir + "/plugins/org.eclipse.equinox.launcher.jar", "-configuration", config.getPath(), "-data",
            m_tmp.newFolder("workspace").getPath(), "-pluginCustomization", prefs.getPath(), "-consoleLog",
            "-application", "org.eclipse.ui.ide.workbench").redirectErrorStream(true).redirectOutput(log).start();
        final boolean ended = p.waitFor(180, TimeUnit.SECONDS);
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
        final String out = Files.readString(log.toPath());
        assertTrue(out, ended);
        final Map<String, String> shown = new HashMap<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("VIEWTEST ")) {
                shown.put(line.substring(9, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        assertEquals(out, "Server Workflow Projects", shown.get("view"));
        assertEquals(out, "unknown.invalid:3700", shown.get("server"));
        assertEquals(out, "Status: not connected|Connect", shown.get("canceled"));
        final String signedIn = shown.get("signed in");
        assertTrue(out, signedIn.startsWith("Status: ") && signedIn.endsWith("|Connect")
            && !signedIn.contains("connected"));
    }
}
