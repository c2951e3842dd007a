package com.talbetia.enterprise.server.util;

import com.talbetia.enterprise.client.api.ExecutionInfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;

import javax.json.Json;

/**
 * What a scheduled job executes and when, with its id, who scheduled it, the token its jobs sign in with, how
 * often it failed and the configuration of its jobs. It is stored with the schedule (see
 * {@link #writeExternal(ObjectOutput)}).
 */
public class ServerExecutionInfo extends ExecutionInfo {

    private static final long serialVersionUID = 1L;

    private String m_id;

    private String m_scheduler;

    private String m_authToken;

    private int m_numFailures;

    /** For serialization only. */
    public ServerExecutionInfo() {
    }

    /**
     * @param info what is executed and when
     * @param id the scheduled job's id
     * @param scheduler who scheduled the job
     * @param authToken the token the scheduled job's jobs sign in with
     */
    public ServerExecutionInfo(final ExecutionInfo info, final String id, final String scheduler,
        final String authToken) {
        super(info);
        m_id = id;
        m_scheduler = scheduler;
        m_authToken = authToken;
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
     * @return the token the scheduled job's jobs sign in with
     */
    public String getAuthToken() {
        return m_authToken;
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

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeUTF(m_id);
        out.writeUTF(m_scheduler);
        out.writeUTF(m_authToken);
        out.writeInt(m_numFailures);
        out.writeObject(getConfiguration().toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_id = in.readUTF();
        m_scheduler = in.readUTF();
        m_authToken = in.readUTF();
        m_numFailures = in.readInt();
        setConfiguration(Json.createReader(new StringReader((String)in.readObject())).readObject());
    }
}
