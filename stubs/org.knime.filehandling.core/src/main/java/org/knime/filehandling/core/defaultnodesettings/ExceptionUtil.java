/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.defaultnodesettings.ExceptionUtil): only the members this project calls.
 */
package org.knime.filehandling.core.defaultnodesettings;

import java.io.IOException;

/**
 * Helps with exceptions.
 */
public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * @param ex an exception
     * @return it, if it is an {@link IOException}, else an {@link IOException} with its message caused by it
     */
    public static IOException wrapAsIOException(final Exception ex) {
        return ex instanceof IOException ? (IOException)ex : new IOException(ex.getMessage(), ex);
    }
}
