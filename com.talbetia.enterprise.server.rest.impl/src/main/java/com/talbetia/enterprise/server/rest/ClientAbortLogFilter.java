package com.talbetia.enterprise.server.rest;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Log filter that drops the records about clients that closed their connection before the answer was written.
 */
public class ClientAbortLogFilter implements Filter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLoggable(final LogRecord record) {
        for (Throwable t = record.getThrown(); t != null; t = t.getCause()) {
            if (t instanceof org.apache.catalina.connector.ClientAbortException) {
                return false;
            }
        }
        return true;
    }
}
