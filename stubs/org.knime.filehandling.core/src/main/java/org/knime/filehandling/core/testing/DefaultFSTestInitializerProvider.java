/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.testing.DefaultFSTestInitializerProvider): only the members this project calls.
 */
package org.knime.filehandling.core.testing;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.knime.filehandling.core.connections.FSLocationSpec;
import org.knime.filehandling.core.connections.meta.FSType;

/**
 * Sets a type of file system up for the framework's tests, from the parameters of a test configuration.
 */
public abstract class DefaultFSTestInitializerProvider {

    /**
     * @param config the parameters
     * @return the test initializer of a connection to the file system
     * @throws IOException if it cannot be connected
     */
    public abstract FSTestInitializer setup(Map<String, String> config) throws IOException;

    /** @return the type of file system */
    public abstract FSType getFSType();

    /**
     * @param config the parameters
     * @return the location spec of the file system that they name
     */
    public abstract FSLocationSpec createFSLocationSpec(Map<String, String> config);

    /**
     * @param config the parameters
     * @param key a parameter's name
     * @return its value
     * @throws IllegalArgumentException if it is missing
     */
    protected static String getParameter(final Map<String, String> config, final String key) {
        final String value = config.get(key);
        if (value == null) {
            throw new IllegalArgumentException("The test configuration has no parameter '" + key + "'");
        }
        return value;
    }

    /**
     * @param prefix a path
     * @param separator the separator of the file system's paths
     * @return an absolute path of a new name below the prefix
     */
    protected static String generateRandomizedWorkingDir(final String prefix, final String separator) {
        final String dir = (prefix.startsWith(separator) ? "" : separator) + prefix;
        return dir + (dir.endsWith(separator) ? "" : separator) + UUID.randomUUID();
    }
}
