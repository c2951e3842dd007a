/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.fs.knime.relativeto.export.LegacyKNIMEUrlExporterFactory): only the members this
 * project calls.
 */
package org.knime.filehandling.core.fs.knime.relativeto.export;

import org.knime.filehandling.core.connections.uriexport.URIExporterFactory;

/**
 * Exports a relative path as a knime:// URL relative to the current workflow's place.
 */
public final class LegacyKNIMEUrlExporterFactory implements URIExporterFactory {

    private static final LegacyKNIMEUrlExporterFactory SPACE_RELATIVE = new LegacyKNIMEUrlExporterFactory();

    private LegacyKNIMEUrlExporterFactory() {
    }

    /** @return the factory of URLs relative to the current space */
    public static LegacyKNIMEUrlExporterFactory getSpaceRelativeInstance() {
        return SPACE_RELATIVE;
    }
}
