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
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stores objects (binary data) that jobs exchange: global ones in the server's data folder, and per job in the job's
 * folder. An object passed through is not stored: its stream goes to the reader that asks for it next.
 */
public class ObjectStore {

    private static final String JOB_OBJECTS = "objects";

    private final Path m_globalRoot;

    private final Map<Path, PassedObject> m_passed = new ConcurrentHashMap<>();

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
        store(dir(job), name, in);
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
        final Path key = resolve(dir(job), name);
        final PassedObject passed = new PassedObject(in);
        m_passed.put(key, passed);
        return timeout -> {
            try {
                passed.m_done.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (ExecutionException ex) {
                throw new ExecutorException("Passing '" + name + "' failed: " + ex.getCause().getMessage(), ex);
            } finally {
                m_passed.remove(key, passed);
            }
        };
    }

    /**
     * @param job the job, <code>null</code> for the global objects
     * @param name the object's name
     * @return when the object was stored
     * @throws IOException if it cannot be read
     */
    public ZonedDateTime getLastModified(final WorkflowInstance job, final String name) throws IOException {
        if (m_passed.containsKey(resolve(dir(job), name))) {
            return ZonedDateTime.now();
        }
        return Files.getLastModifiedTime(find(job, name)).toInstant().atZone(ZoneId.systemDefault());
    }

    /**
     * Writes an object; an object passed through is handed over, which ends its transfer.
     *
     * @param job the job, <code>null</code> for the global objects
     * @param name the object's name
     * @param out where the object is written
     * @throws IOException if it cannot be read
     * @throws InterruptedException if interrupted while waiting for the object
     */
    public void writeToStream(final WorkflowInstance job, final String name, final OutputStream out)
        throws IOException, InterruptedException {
        final PassedObject passed = m_passed.remove(resolve(dir(job), name));
        if (passed == null) {
            Files.copy(find(job, name), out);
            return;
        }
        try {
            passed.m_in.transferTo(out);
            passed.m_done.complete(null);
        } catch (IOException ex) {
            passed.m_done.completeExceptionally(ex);
            throw ex;
        }
    }

    private Path dir(final WorkflowInstance job) {
        return job == null ? m_globalRoot : job.getLocalJobDir().resolve(JOB_OBJECTS);
    }

    private Path find(final WorkflowInstance job, final String name) {
        final Path p = resolve(dir(job), name);
        if (!Files.isRegularFile(p)) {
            throw new NoSuchElementException("No object '" + name + "'" + (job == null ? "" : " for job '"
                + job.getID() + "'"));
        }
        return p;
    }

    /** An object passed through: the sender's stream, and when the reader has taken it. */
    private static final class PassedObject {
        private final InputStream m_in;

        private final CompletableFuture<Void> m_done = new CompletableFuture<>();

        PassedObject(final InputStream in) {
            m_in = in;
        }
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
