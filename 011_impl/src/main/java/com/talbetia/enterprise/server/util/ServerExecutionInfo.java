package com.talbetia.enterprise.server.util;

import com.talbetia.enterprise.client.api.ExecutionInfo;

/**
 * What a scheduled job executes and when, with its id, who scheduled it and how often it failed.
 */
public class ServerExecutionInfo extends ExecutionInfo {

    private static final long serialVersionUID = 1L;

    private final String m_id;

    private final String m_scheduler;

    private int m_numFailures;

    /**
     * @param info what is executed and when
     * @param id the scheduled job's id
     * @param scheduler who scheduled the job
     */
    public ServerExecutionInfo(final ExecutionInfo info, final String id, final String scheduler) {
        super(info);
        m_id = id;
        m_scheduler = scheduler;
    }

    /**
     * @return the scheduled job's id
     */
    public String getId() {
        return m_id;
    }

    /**
     * @return who scheduled the job
     */
    public String getScheduler() {
        return m_scheduler;
    }

    /**
     * @return how often the job failed in a row
     */
    public int getNumFailures() {
        return m_numFailures;
    }

    /**
     * @param numFailures how often the job failed in a row
     */
    public void setNumFailures(final int numFailures) {
        m_numFailures = numFailures;
    }
}
