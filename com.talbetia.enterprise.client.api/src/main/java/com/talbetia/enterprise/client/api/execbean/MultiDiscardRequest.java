package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * <code>MultiDiscardRequest</code> allows multiple executors to be discarded via very few round trips to the server.
 */
public class MultiDiscardRequest extends AbstractRequest {


    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #MultiDiscardRequest(Set, IServerContext)} instead.
     */
    public MultiDiscardRequest() {

    }

    /**
     * Creates a request to discard multiple jobs.
     *
     * @param pJobs the jobs to discard
     * @param serverContext the SDK's server context -- must not be null
     *
     * @throws IllegalArgumentException if either the set of execution IDs is null or empty or the server context is
     * <code>null</code>.
     */
    public MultiDiscardRequest(final Set<ExecFlowID> pJobs, final IServerContext serverContext) {
        // Java requires the superclass call first, so the job set is checked only afterwards.
        super(serverContext);

        // Null or empty input is rejected before the copy. The TreeSet copy orders IDs by their
        // natural ordering, so IDs must be mutually comparable. IDs that compare equal collapse
        // into one entry, and a null element throws.
        if((pJobs == null) || pJobs.isEmpty()) {
            throw new IllegalArgumentException("Set of jobs to discard can't be null nor empty");
        }

        // We also copy the underlying data to prevent nasty side effects.
        m_jobIDs = new TreeSet<ExecFlowID>(pJobs);
    }

    /**
     * Get the well defined and ordered set of ExecFlowControls.
     *
     * @return the jobs that should be discarded -- which must not be <code>null</code>
     */
    public Set<ExecFlowID> getJobIDs() {
        // This is a read-only view of the internal set, not a copy. It throws NullPointerException
        // on a default-constructed instance that has not been deserialized.
        return Collections.unmodifiableSet(m_jobIDs);
    }

    // copied, so we hold on to our own.
    private Set<ExecFlowID> m_jobIDs;

    /**
     * Generic <code>serialVersionUID</code>: {@value}
     */
    private static final long serialVersionUID = 17L;

    /* ########################################################
     * Externalizable-related methods
     ################################################################*/

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        super.readExternal(pIn);

        // The set is taken as read. The constructor's null and empty checks are not repeated, and
        // the Set implementation is whatever was written.
        m_jobIDs = (Set<ExecFlowID>)(pIn.readObject());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        super.writeExternal(pOut);

        // The whole set is written as one object, so the reader gets back the same Set type.
        pOut.writeObject(m_jobIDs);
    }

    /* ########################################################
     * Basic object methods
     ############################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The count is taken after equal IDs have collapsed. For example, three IDs with two
        // comparing equal report "Discard 2 jobs".
        return new StringBuilder("Discard ").append(m_jobIDs.size()).append(" jobs").toString();
    }
}
