package com.talbetia.enterprise.server.beans;

import com.talbetia.enterprise.server.application.AbstractServerTest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the server and, beside it, an OSGi framework with the client's bundles (from the test class path) and the
 * bundle of the test classes; the tests run {@link RemoteApiClient}'s methods in that bundle, as the client would.
 */
public abstract class AbstractRemoteApiTest extends AbstractServerTest {

    private static Path storage;

    private static Framework framework;

    private static Bundle tests;

    @BeforeClass
    public static void startClient() throws Exception {
        storage = Files.createTempDirectory("osgi");
        final Map<String, String> props = new HashMap<>();
        props.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        props.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        props.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*");
        // what the served API bundles import and the JDK no longer has (none of it is loaded by the client)
        props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.omg.CORBA,javax.enterprise.context,"
            + "javax.enterprise.util,javax.interceptor;version=1.2,com.sun.activation.registries");
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
        framework.start();
        tests = null;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            final String name = symbolicName(Path.of(entry));
            // the framework is the system bundle; the JSON API comes with its provider (org.glassfish.javax.json)
            if ((name != null) && !name.matches("(org\\.eclipse\\.osgi|javax\\.json-api)(;.*)?")) {
                try {
                    final Bundle b =
                        framework.getBundleContext().installBundle("reference:" + Path.of(entry).toUri());
                    tests = entry.endsWith("test-classes") ? b : tests;
                } catch (BundleException ex) { // NOSONAR a second copy of a bundle
                }
            }
        }
        for (Bundle b : framework.getBundleContext().getBundles()) {
            if (b.getSymbolicName().startsWith("org.eclipse.") || b.getSymbolicName().equals("org.apache.felix.scr")) {
                b.start(Bundle.START_ACTIVATION_POLICY);
            }
        }
    }

    private static String symbolicName(final Path entry) throws IOException {
        final Path manifest = entry.resolve("META-INF/MANIFEST.MF");
        if (Files.isDirectory(entry)) {
            if (!Files.exists(manifest)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(manifest)) {
                return fragmentOrName(new Manifest(in));
            }
        }
        try (JarFile jar = new JarFile(entry.toFile())) {
            return jar.getManifest() == null ? null : fragmentOrName(jar.getManifest());
        }
    }

    private static String fragmentOrName(final Manifest manifest) {
        return manifest.getMainAttributes().getValue("Fragment-Host") != null ? null
            : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    }

    @AfterClass
    public static void stopClient() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        FileUtils.deleteDirectory(storage.toFile());
    }

    /**
     * Runs a method of {@link RemoteApiClient} in the client's framework, with the test bundle as context class
     * loader (as the framework's context finder would give).
     *
     * @param method the method's name; it takes the remote API's port and the REST API's address
     * @throws Throwable what the method throws
     */
    protected static void client(final String method) throws Throwable {
        client(RemoteApiClient.class, method);
    }

    /**
     * Runs a method of a class of the test bundle in the client's framework, as {@link #client(String)} does.
     *
     * @param type the class (its copy in the test bundle is used)
     * @param method the method's name; it takes the remote API's port and the REST API's address
     * @throws Throwable what the method throws
     */
    protected static void client(final Class<?> type, final String method) throws Throwable {
        final Class<?> client = tests.loadClass(type.getName());
        final Thread t = Thread.currentThread();
        final ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(client.getClassLoader());
        try {
            client.getMethod(method, int.class, String.class).invoke(null, orbPort, rest);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        } finally {
            t.setContextClassLoader(old);
        }
    }
}
