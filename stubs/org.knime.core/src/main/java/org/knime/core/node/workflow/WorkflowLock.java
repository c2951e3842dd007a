/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.WorkflowLock): only the members this project calls.
 */
package org.knime.core.node.workflow;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A held lock on a workflow's structure, released by {@link #close()}.
 */
public final class WorkflowLock implements AutoCloseable {

    private final ReentrantLock m_lock;

    WorkflowLock(final ReentrantLock lock) {
        m_lock = lock;
        m_lock.lock();
    }

    /** Releases the lock. */
    @Override
    public void close() {
        m_lock.unlock();
    }
}
