package com.talbetia.enterprise.server.executor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Manages the executor processes that run the jobs. Starting executors and talking to them is the executor
 * service's work; until it is there, the manager knows no executor.
 *
 * @param <E> the type of the executors
 */
public class ExecutorManager<E> {

    private final List<E> m_executors = new ArrayList<>();

    /**
     * Adds the log files of all executors to a zip archive.
     *
     * @param zip the archive
     * @param authToken a token the executors accept from the server
     * @throws IOException if writing fails
     */
    public void retrieveLogFiles(final ZipOutputStream zip, final String authToken) throws IOException {
        if (!m_executors.isEmpty()) {
            throw new UnsupportedOperationException("Fetching executor logs needs the executor service");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ExecutorManager (" + m_executors.size() + " executors)";
    }
}
