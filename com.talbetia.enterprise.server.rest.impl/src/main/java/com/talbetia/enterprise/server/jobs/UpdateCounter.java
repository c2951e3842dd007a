package com.talbetia.enterprise.server.jobs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts changes, e.g. of the job list or of one job; its value serves as entity tag.
 */
public final class UpdateCounter {

    private final AtomicLong m_counter = new AtomicLong();

    /**
     * @return the number of changes so far
     */
    public long getCounter() {
        return m_counter.get();
    }

    /**
     * Counts a change.
     */
    public void increment() {
        m_counter.incrementAndGet();
    }
}
