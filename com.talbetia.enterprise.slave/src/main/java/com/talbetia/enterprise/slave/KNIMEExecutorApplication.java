/*
 * Starts a headless executor process. It creates an RMI registry handler on a port read from a
 * system property and applies the command-line options to the preference store. It then starts the
 * KNIME core bundle, loads the node repository and finally calls the handler's startSlave. start
 * returns a dedicated address-in-use code when the port cannot be bound, and EXIT_OK once
 * startSlave returns. stop hands shutdown to the same handler instance.
 */
package com.talbetia.enterprise.slave;

import com.talbetia.enterprise.slave.api.ISlaveManager;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.rmi.server.ExportException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.workflow.BatchExecutor;
import org.knime.workbench.repository.RepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Entry point which is called via eclipse app extension point.
 *
 */
public class KNIMEExecutorApplication implements IApplication {

    /**
     * Assigned in start before any preference or bundle work; stop calls stopSlave on this same
     * instance.
     */
    private RMIRegistryHandler m_rmiRegistryHandler;

    /** {@inheritDoc} */
    @Override
    public Object start(final IApplicationContext context) throws Exception {

        // Set first, so any AWT use later in this JVM (such as table cell rendering) runs without
        // a display.
        System.setProperty("java.awt.headless", "true");

        // Declared outside the try so the catch block can name the port in its log message.
        int port = -1;
        try {
            // Integer.getInteger returns 1099 when the property is not set.
            port = Integer.getInteger("com.talbetia.server.executor.start_port", 1099);
            m_rmiRegistryHandler = new RMIRegistryHandler(port);
        } catch (ExportException ex) {
            // Only a root cause of BindException (port already taken) ends the application quietly
            // with a return code; the exception is logged rather than thrown.
            if (ExceptionUtils.getRootCause(ex) instanceof BindException) {
                NodeLogger.getLogger(getClass()).error(
                        "Requested RMI port " + port + " is already in use, exiting.", ex);
                return ISlaveManager.RETURN_CODE_ADDRESS_IN_USE;
            }
            // Any other export failure is rethrown and aborts start.
            throw ex;
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(
                    "Please specify a valid port number for the 'com.talbetia.server.executor.start_port' property. "
                            + System.getProperty("com.talbetia.server.executor.start_port") + " is not valid.");
        }

        String[] args = extractCommandlineArguments(context);
        // readPreferences first deletes every existing instance-scope preference node and only
        // then applies the given files, so the executor runs with just what the -preferences files
        // set.
        readPreferences(args);

        // start the KNIME core bundle
        Platform.getBundle("org.knime.workbench.core").start(Bundle.START_TRANSIENT);
        // load the node repository
        RepositoryManager.INSTANCE.getRoot();

        // Called last, after the core bundle is started and the node repository is loaded.
        m_rmiRegistryHandler.startSlave();

        return IApplication.EXIT_OK;
    }

    /**
     * Reads the "application.args" entry and drops a leading "-pdelaunch". A missing entry, or one
     * that is not a String array, gives an empty array; the latter also prints a note on stderr.
     * Example: {"-pdelaunch","-preferences","p.epf"} becomes {"-preferences","p.epf"}.
     */
    private String[] extractCommandlineArguments(final IApplicationContext context) {
        Object stringArgs = context.getArguments().get("application.args");

        if (stringArgs instanceof String[]) {
            String[] args = (String[])stringArgs;
            // drop a leading "-pdelaunch" argument
            if (args.length > 0 && args[0].equals("-pdelaunch")) {
                // The copy is one element shorter, so a lone "-pdelaunch" leaves an empty array.
                String[] copy = new String[args.length - 1];
                System.arraycopy(args, 1, copy, 0, copy.length);
                args = copy;
            }
            return args;
        } else if (stringArgs != null) {
            System.err.println("Unable to cast class " + stringArgs.getClass().getName()
                    + " to string array, toString() returns " + stringArgs.toString());
            return new String[0];
        } else {
            return new String[0];
        }
    }

    /**
     * Little helper that handles the preferences (runs the given preferences file through the preference mechanism
     * used in eclipse/knime).
     *
     * @param args the command line arguments
     * @throws IOException if there are problems loading the prefs
     * @throws CoreException if problems accessing the "real" preferences service
     * @throws BackingStoreException if the existing preferences cannot be removed
     */
    static void readPreferences(final String[] args) throws IOException, CoreException, BackingStoreException {
        IPreferencesService prefService = Platform.getPreferencesService();
        // The "instance" scope of the Eclipse preference tree, whose children are wiped below.
        Preferences instanceNode = prefService.getRootNode().node("instance");

        // first remove all preferences
        for (String pn : instanceNode.childrenNames()) {
            instanceNode.node(pn).removeNode();
        }
        // Each "-preferences" consumes the next argument as a file path, and the i++ inside the
        // loop skips it. Other tokens print a warning plus usage but do not stop parsing. Example:
        // {"-preferences","a.epf","-x"} loads a.epf, then reports '-x'. Several -preferences
        // options are applied in the order given.
        for (int i = 0; i < args.length; i++) {
            if ("-preferences".equals(args[i])) {
                if (args.length == i + 1) {
                    // "-preferences" as the final argument has no path, so start fails.
                    throw new IllegalArgumentException("Missing path argument for -preferences");
                } else {
                    i++;
                    File preferenceFile = new File(args[i]);
                    BatchExecutor.setPreferences(preferenceFile);
                }
            } else {
                System.err.println("Unknown option '" + args[i] + "'");
                usage();
            }
        }
    }

    /**
     * Prints usage at stderr.
     */
    private static void usage() {
        // Printed once per unknown option, so two unknown options print it twice.
        System.err.println("Usage: The following options are available:\n"
                + " -preferences ... => path to the file containing eclipse/knime preferences,\n\n"
                + "Some KNIME settings can also be adjusted by Java properties;\n"
                + "they need to be provided as last option in the command line:\n"
                + " -vmargs -Dorg.knime.core.maxThreads=n => sets the maximum\n"
                + "                  number of threads used by KNIME\n");
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        m_rmiRegistryHandler.stopSlave();
    }

}
