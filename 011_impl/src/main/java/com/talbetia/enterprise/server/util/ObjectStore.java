package com.talbetia.enterprise.server.util;

import com.talbetia.enterprise.server.jobs.instances.WorkflowInstance;
import com.talbetia.enterprise.utility.ExecutorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

/**
 * Stores objects (binary data) that jobs exchange: global ones in the server's data folder, and per job in the job's
 * folder. Passing data straight through to a running job needs the executor.
 */
public class ObjectStore {

    private static final String JOB_OBJECTS = "objects";

    private final Path m_globalRoot;

    /**
     * @param globalRoot the folder for global objects
     */
    public ObjectStore(final Path globalRoot) {
        m_globalRoot = globalRoot;
    }

    /**
     * Stores a global object.
     *
     * @param name the object's name
     * @param in its content
     * @throws IOException if it cannot be stored
     */
    public void add(final String name, final InputStream in) throws IOException {
        store(m_globalRoot, name, in);
    }

    /**
     * Stores an object of a job.
     *
     * @param job the job
     * @param name the object's name
     * @param in its content
     * @throws IOException if it cannot be stored
     */
    public void add(final WorkflowInstance job, final String name, final InputStream in) throws IOException {
        store(job.getLocalJobDir().resolve(JOB_OBJECTS), name, in);
    }

    /**
     * Hands an object straight to a running job.
     *
     * @param job the job
     * @param name the object's name
     * @param in its content
     * @return the transfer, to wait for
     */
    public Transfer passThrough(final WorkflowInstance job, final String name, final InputStream in) {
        throw new UnsupportedOperationException("Passing data to a job needs an executor");
    }

    /**
     * @param job the job
     * @param name the object's name
     * @return when the object was stored
     * @throws IOException if it cannot be read
     */
    public ZonedDateTime getLastModified(final WorkflowInstance job, final String name) throws IOException {
        return Files.getLastModifiedTime(find(job, name)).toInstant().atZone(ZoneId.systemDefault());
    }

    /**
     * @param job the job
     * @param name the object's name
     * @param out where the object is written
     * @throws IOException if it cannot be read
     * @throws InterruptedException if interrupted while waiting for the object
     */
    public void writeToStream(final WorkflowInstance job, final String name, final OutputStream out)
        throws IOException, InterruptedException {
        Files.copy(find(job, name), out);
    }

    private Path find(final WorkflowInstance job, final String name) {
        final Path p = resolve(job.getLocalJobDir().resolve(JOB_OBJECTS), name);
        if (!Files.isRegularFile(p)) {
            throw new NoSuchElementException("No object '" + name + "' for job '" + job.getID() + "'");
        }
        return p;
    }

    private static Path resolve(final Path dir, final String name) {
        final Path p = dir.resolve(name).normalize();
        if (!p.startsWith(dir.normalize()) || p.equals(dir.normalize())) {
            throw new IllegalArgumentException("Invalid object name '" + name + "'");
        }
        return p;
    }

    private static void store(final Path dir, final String name, final InputStream in) throws IOException {
        final Path p = resolve(dir, name);
        Files.createDirectories(p.getParent());
        Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A transfer of data to a running job.
     */
    public interface Transfer {
        /**
         * @param timeout how long to wait
         * @throws ExecutorException if the job fails
         * @throws TimeoutException if it takes too long
         * @throws InterruptedException if interrupted while waiting
         */
        void waitForCompletion(Duration timeout) throws ExecutorException, TimeoutException, InterruptedException;
    }
}
