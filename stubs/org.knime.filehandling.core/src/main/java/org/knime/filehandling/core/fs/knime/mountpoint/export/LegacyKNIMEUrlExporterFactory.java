/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.fs.knime.mountpoint.export.LegacyKNIMEUrlExporterFactory): only the members this
 * project calls.
 */
package org.knime.filehandling.core.fs.knime.mountpoint.export;

import org.knime.filehandling.core.connections.uriexport.URIExporterFactory;

/**
 * Exports a path of a mount point as a knime:// URL of the mount point.
 */
public final class LegacyKNIMEUrlExporterFactory implements URIExporterFactory {

    private static final LegacyKNIMEUrlExporterFactory INSTANCE = new LegacyKNIMEUrlExporterFactory();

    private LegacyKNIMEUrlExporterFactory() {
    }

    /** @return the factory */
    public static LegacyKNIMEUrlExporterFactory getInstance() {
        return INSTANCE;
    }
}
