package com.talbetia.enterprise.server.util;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.knime.core.util.Version;

/**
 * Helpers of the server.
 */
public final class Util {

    /** The server's version. */
    public static final Version KNIME_SERVER_VERSION = new Version(KnimeServerConstants.KNIME_SERVER_VERSION);

    /** Runs the zip exports that stream repository items and jobs to clients. */
    public static final ExecutorService ZIP_SERVICE = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "KNIME export service (idle)");
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    /**
     * @param json a JSON text
     * @return the JSON value
     * @throws IOException if the text is no valid JSON
     */
    public static JsonValue readJson(final String json) throws IOException {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return reader.readValue();
        } catch (JsonException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * @param path a repository path, e.g. <code>/group/workflow</code>
     * @return the path of its parent (e.g. <code>/group</code>), <code>null</code> for a top-level path
     */
    public static String getParentPath(final String path) {
        final String p = stripTrailingSlashes(path);
        final int idx = p.lastIndexOf('/');
        return idx <= 0 ? null : p.substring(0, idx);
    }

    /**
     * @param path a repository path, e.g. <code>/group/workflow</code>
     * @return its last segment (e.g. <code>workflow</code>)
     */
    public static String getLastPathPart(final String path) {
        final String p = stripTrailingSlashes(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    private static String stripTrailingSlashes(final String path) {
        String p = path;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
