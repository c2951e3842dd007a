/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.uriexport.URIExporterIDs): only the members this project calls.
 */
package org.knime.filehandling.core.connections.uriexport;

/**
 * The ids of the ways to export a path as a URI.
 */
public final class URIExporterIDs {

    /** The file system's own way. */
    public static final String DEFAULT = "default";

    /** As a knime:// URL. */
    public static final String LEGACY_KNIME_URL = "knime-url";

    private URIExporterIDs() {
    }
}
