/*
 * ExecFlowID holds a job identifier in one of two internal forms: a UUID, or an older pair of an
 * exec string and an integer flow id written as "exec:flow". The constructors, createFromString
 * and readExternal choose the form. Equality, hashing, text and serialization are all passed on to
 * that form. Serialization writes a version int that records the form, followed by a UTF string
 * and an int, so both forms share the same stream layout. Ordering uses the text form.
 */
package com.talbetia.enterprise.client.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

/**
 * Remote/persistent flow identifier.
 */
public class ExecFlowID implements Externalizable, Comparable<ExecFlowID>
{
    private static final long serialVersionUID = 1L;

    /**
     * Set by the constructors or by readExternal. An instance made with the no-argument
     * constructor has no internal form until readExternal has run, and equals, hashCode, toString
     * and compareTo all dereference this field.
     */
    private transient AbstractExecFlowInternal m_internal;

    /** Used for externalization. */
    public ExecFlowID()
    {
    }

    /**
     * Creates new instance for the given job ID.
     * @param jobID the job id
     * @param useServer36Format whether to use the server 3.6-format
     */
    public ExecFlowID(final UUID jobID, final boolean useServer36Format)
    {
        // The pair form always gets flow id 0 here, so a job UUID u gives the text "u:0".
        this(useServer36Format ? new Server36ExecFlowInternal(jobID.toString(), 0)
            : new UUIDExecFlowInternal(jobID));
    }

    private ExecFlowID(final AbstractExecFlowInternal internal)
    {
        m_internal = internal;
    }

    /**
     * If this instance is based on a UUID this object returns it.
     * @return non-null uuid
     * @throws IllegalStateException If this instance uses the (old) server 3.6 format based on
     * {@code <uuid>:<local_int_id>}.
     */
    public UUID getJobID()
    {
        // The pair form throws here even when its exec part is a valid UUID; toUUIDBasedID
        // converts it first.
        if (!(m_internal instanceof UUIDExecFlowInternal))
        {
            throw new IllegalStateException(
                "Expected internals based on UUIDs, got " + m_internal);
        }
        return ((UUIDExecFlowInternal)m_internal).m_uuid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        ExecFlowID o = (ExecFlowID)obj;
        // The two internal classes only equal instances of their own class, so the UUID form and
        // the pair form of the same job are never equal.
        return o.m_internal.equals(m_internal);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return m_internal.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return m_internal.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();
        // Versions below 20120327 are rejected. From 20120327 up to 20130605 the stream holds the
        // pair form, and from 20130605 on it holds the UUID form. Both forms then read a UTF
        // string and an int.
        if (version < 20120327)
        {
            throw new IOException("Invalid version: " + version);
        }
        if (version < 20130605)
        {
            // old server 3.6 format
            m_internal = new Server36ExecFlowInternal(in);
        }
        else
        {
            m_internal = new UUIDExecFlowInternal(in);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        int version;
        // The version written matches the thresholds in readExternal, so an instance written and
        // read back keeps its form.
        if (m_internal instanceof Server36ExecFlowInternal)
        {
            version = 20120327;
        }
        else
        {
            version = 20130605;
        }
        out.writeInt(version);
        m_internal.save(out);
    }

    /**
     * Parses the input string and returns an appropriate flow ID.
     *
     * @param s input string
     * @return a non-null flow id
     * @throws IllegalArgumentException if parsing fails
     */
    public static ExecFlowID createFromString(final String s) throws IllegalArgumentException
    {
        if (s == null)
        {
            throw new IllegalArgumentException("Invalid flow id (<null>)");
        }
        AbstractExecFlowInternal internal;
        // Any colon selects the pair form. That parser splits at the last colon, so "a:b:3" gives
        // exec "a:b" and flow 3. Strings without a colon must parse as a UUID, or UUID.fromString
        // throws IllegalArgumentException.
        if (s.contains(":"))
        {
            internal = Server36ExecFlowInternal.fromString(s);
        }
        else
        {
            internal = UUIDExecFlowInternal.fromString(s);
        }
        return new ExecFlowID(internal);
    }

    /** Returns a uuid-based instance of this ID.
     * @return this instance or a newly created uuid-based one
     */
    public ExecFlowID toUUIDBasedID()
    {
        if (m_internal instanceof UUIDExecFlowInternal)
        {
            return this;
        }
        else
        {
            // The cast relies on the pair form being the only other internal class. The flow id is
            // dropped, and UUID.fromString throws IllegalArgumentException if the exec part is not
            // a UUID.
            Server36ExecFlowInternal s36Internal = (Server36ExecFlowInternal)m_internal;
            String uuidS = s36Internal.m_execID;
            return new ExecFlowID(UUID.fromString(uuidS), false);
        }
    }

    private abstract static class AbstractExecFlowInternal
    {
        @Override
        public abstract String toString();

        abstract void save(final ObjectOutput out) throws IOException;
    }

    private static final class UUIDExecFlowInternal extends AbstractExecFlowInternal
    {

        private final UUID m_uuid;

        UUIDExecFlowInternal(final UUID uuid)
        {
            if (uuid == null)
            {
                throw new IllegalArgumentException("JOB ID argument must not be null");
            }
            m_uuid = uuid;
        }

        UUIDExecFlowInternal(final ObjectInput in) throws IOException
        {
            // A string that is not a UUID is reported as an IOException, so deserialization
            // callers see one exception type.
            String uuidString = in.readUTF();
            try
            {
                m_uuid = UUID.fromString(uuidString);
            }
            catch (IllegalArgumentException iae)
            {
                throw new IOException(
                    "Can't parse \"" + uuidString + "\" as UUID: " + iae.getMessage(), iae);
            }
            // The trailing int keeps the layout of the pair form; save writes 0 in that place.
            in.readInt(); // unused
        }

        @Override
        void save(final ObjectOutput out) throws IOException
        {
            out.writeUTF(m_uuid.toString());
            out.writeInt(0);
        }

        @Override
        public String toString()
        {
            return m_uuid.toString();
        }

        @Override
        public int hashCode()
        {
            return m_uuid.hashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            else if (obj instanceof UUIDExecFlowInternal)
            {
                UUIDExecFlowInternal o = (UUIDExecFlowInternal)obj;
                return o.m_uuid.equals(m_uuid);
            }
            else
            {
                return false;
            }
        }

        static UUIDExecFlowInternal fromString(final String s)
        {
            UUID uuid = UUID.fromString(s);
            return new UUIDExecFlowInternal(uuid);
        }

    }

    private static final class Server36ExecFlowInternal extends AbstractExecFlowInternal
    {

        private String m_execID;
        private int m_flowID;

        Server36ExecFlowInternal(final ObjectInput in) throws IOException
        {
            m_execID = in.readUTF();
            m_flowID = in.readInt();
        }

        Server36ExecFlowInternal(final String execID, final int flowID)
        {
            m_execID = execID;
            m_flowID = flowID;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        void save(final ObjectOutput out) throws IOException
        {
            out.writeUTF(m_execID);
            out.writeInt(m_flowID);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return m_execID + ":" + m_flowID;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // Two pairs with the same exec string and the same flow id give the same hash, which
            // keeps the hash consistent with equals.
            return m_execID.hashCode() ^ m_flowID;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(final Object obj)
        {
            if (obj == this)
            {
                return true;
            }
            else if (obj instanceof Server36ExecFlowInternal)
            {
                Server36ExecFlowInternal o = (Server36ExecFlowInternal)obj;
                if (o.m_execID.equals(m_execID) && o.m_flowID == m_flowID)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }

        static Server36ExecFlowInternal fromString(final String s)
        {
            int idx = s.lastIndexOf(':');
            // A colon at index 0 (empty exec part) or as the last character (empty flow part) is
            // rejected. For example, "abc:" has idx 3 == length - 1.
            if (idx <= 0 || idx == s.length() - 1)
            {
                throw new IllegalArgumentException("Invalid flow id " + s);
            }
            int localFlowID;
            try
            {
                // Integer.parseInt accepts a leading sign, so "x:-1" parses with flow id -1.
                // Values outside the int range fail and are rethrown as IllegalArgumentException.
                localFlowID = Integer.parseInt(s.substring(idx + 1));
            }
            catch (NumberFormatException nfe)
            {
                throw new IllegalArgumentException(
                    "Invalid flow id " + s + " (local flow id must be an integer)", nfe);
            }
            String execID = s.substring(0, idx);
            return new Server36ExecFlowInternal(execID, localFlowID);
        }
    }

    /**
     * Orders the ids by their text (a multi-discard request keeps them in that order).
     *
     * {@inheritDoc}
     */
    @Override
    public int compareTo(final ExecFlowID o) {
        // Lexicographic order of toString, so UUID and pair forms interleave character by
        // character.
        return toString().compareTo(o.toString());
    }
}
