/*
 * Creates named view-update threads, each given its own handler that logs any throwable it fails
 * to catch.
 */
package com.talbetia.enterprise.client.filesystem;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class ViewUpdateThreadFactory implements ThreadFactory {
    private final AtomicInteger m_id = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable r) {
        // The atomic counter gives each thread a distinct numeric suffix starting at 1, even under
        // concurrent creation.
        Thread thread = new Thread(r, "KNIME-Server-View-Update-" + m_id.incrementAndGet());
        thread.setUncaughtExceptionHandler(new ViewUpdateExceptionHandler(this));
        return thread;
    }
}
