/*
 * Stand-in for the file-handling framework's class of the same name
 * (org.knime.filehandling.core.connections.uriexport.base.PathURIExporterFactory): only the members this project
 * calls.
 */
package org.knime.filehandling.core.connections.uriexport.base;

import org.knime.filehandling.core.connections.uriexport.URIExporterFactory;

/**
 * Exports a path as its own URI.
 */
public final class PathURIExporterFactory implements URIExporterFactory {

    private static final PathURIExporterFactory INSTANCE = new PathURIExporterFactory();

    private PathURIExporterFactory() {
    }

    /** @return the factory */
    public static PathURIExporterFactory getInstance() {
        return INSTANCE;
    }
}
