package com.talbetia.enterprise.server.jobs.instances;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Function;

/**
 * A job: a workflow loaded into an executor.
 */
public interface WorkflowInstance {

    /** @return the job's id */
    UUID getID();

    /** @return the job's owner */
    String getUser();

    /** @return the job's folder on the server */
    Path getLocalJobDir();

    /** @return a read view on the job */
    ReadOnlyWorkflowInstanceView openReadView();

    /** @return a read-write view on the job */
    ReadWriteWorkflowInstanceView openWriteView();

    /**
     * @param <T> the result type
     * @param reader reads from the job
     * @return what the reader returns
     */
    default <T> T readLocked(final Function<ReadOnlyWorkflowInstanceView, T> reader) {
        try (ReadOnlyWorkflowInstanceView view = openReadView()) {
            return reader.apply(view);
        }
    }
}
