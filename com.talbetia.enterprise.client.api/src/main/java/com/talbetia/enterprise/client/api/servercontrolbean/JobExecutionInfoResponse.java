package com.talbetia.enterprise.client.api.servercontrolbean;

import com.talbetia.enterprise.client.api.AbstractResponse;
import com.talbetia.enterprise.utility.ServerUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Contains all relevant information for a executed job.
 */
public final class JobExecutionInfoResponse extends AbstractResponse {

    private static final long serialVersionUID = 1L;

    private transient RMIExecutorDebugInfo m_executorDebugInfo;
    private String m_error;

    /**
     * public Ctor
     *
     * @param clientRequestVersion
     *            clients request version
     * @param error
     *            if this is not null everything else MUST be null.
     */
    public JobExecutionInfoResponse(final int clientRequestVersion, final String error) {
        super(clientRequestVersion);
        m_error = error;
    }

    /**
     * Dflt Ctor for externalization.
     */
    public JobExecutionInfoResponse() {
        super();
    }

    /**
     * @return some error message or null.
     */
    public String getError() {
        return m_error;
    }

    /**
     * @return some execution debug info.
     */
    public RMIExecutorDebugInfo getExecutorDebugInfo() {
        return m_executorDebugInfo;
    }

    /**
     * Sets the executor debug info.
     *
     * @param executorDebugInfo
     *            the debug info
     */
    public void setExecutorDebugInfo(final RMIExecutorDebugInfo executorDebugInfo) {
        m_executorDebugInfo = executorDebugInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        ServerUtils.writeStringCheckNull(out, m_error);
        if (m_executorDebugInfo != null) {
            out.writeBoolean(true);
            m_executorDebugInfo.write(out);
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        m_error = ServerUtils.readStringCheckNull(in);
        if (in.readBoolean()) {
            m_executorDebugInfo = RMIExecutorDebugInfo.read(in);
        }
    }

    /**
     * Contains relevant debug info of the executor of a workflow. The identityHash will allow to check if the same
     * executor is executing that flow as the last time this info object was retrieved.
     */
    public static final class RMIExecutorDebugInfo {
        private final String m_executorToString;
        private final int m_executorIdentityHashCode;

        /**
         * @param executorIdentityHashCode
         *            the executor identity hash code (System.identityHashCode(exec))
         * @param executorToString
         *            the string representation of the executor (exec.toString())
         */
        public RMIExecutorDebugInfo(final int executorIdentityHashCode, final String executorToString) {
            m_executorToString = executorToString;
            m_executorIdentityHashCode = executorIdentityHashCode;
        }

        /** @return the exec.toString() representation */
        public String getExecutorToString() {
            return m_executorToString;
        }

        /** @return System.identityHashCode(exec) of the executor */
        public int getExecutorIdentityHashCode() {
            return m_executorIdentityHashCode;
        }

        void write(final ObjectOutput out) throws IOException {
            out.writeInt(m_executorIdentityHashCode);
            out.writeUTF(m_executorToString);
        }

        static RMIExecutorDebugInfo read(final ObjectInput in) throws IOException {
            int hash = in.readInt();
            String toString = in.readUTF();
            return new RMIExecutorDebugInfo(hash, toString);
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(m_executorIdentityHashCode)).append(": ")
                .append(m_executorToString).toString();
        }

        @Override
        public int hashCode() {
            return m_executorIdentityHashCode; // collisions, whatever
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof RMIExecutorDebugInfo) {
                if (((RMIExecutorDebugInfo)obj).m_executorIdentityHashCode == m_executorIdentityHashCode) {
                    return true;
                }
            }
            return false;
        }
    }
}
