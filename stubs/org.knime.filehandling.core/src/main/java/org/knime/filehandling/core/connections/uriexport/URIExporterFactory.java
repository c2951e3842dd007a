/*
 * Stand-in for the file-handling framework's interface of the same name
 * (org.knime.filehandling.core.connections.uriexport.URIExporterFactory): only the members this project calls.
 */
package org.knime.filehandling.core.connections.uriexport;

/**
 * Makes what exports the paths of a file system as URIs (in the framework's dialogs, which the stand-in has none of).
 */
public interface URIExporterFactory {
}
