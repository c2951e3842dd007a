package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Creates a request to reset all nodes in the workflow.
 *
 */
public class ResetNodesRequest extends AbstractRequest {

    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #ResetNodesRequest(IServerContext)} instead.
     */
    public ResetNodesRequest() {

    }

    /**
     * Creates a request to reset all nodes in the workflow.
     *
     * @param serverContext the SDK's server context -- must not be null
     *
     * @throws IllegalArgumentException if serverContext is null
     */
    public ResetNodesRequest(final IServerContext serverContext) {
        // The request has no fields. Granularity and context handling live in the superclass.
        super(serverContext);
    }

    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 17L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(final ObjectInput pIn) throws IOException, ClassNotFoundException {
        // The placeholder must still be consumed after the superclass fields, or the stream falls
        // out of step with writeExternal.
        super.readExternal(pIn);

        // placeholder object in the stream, always null and ignored
        pIn.readObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        // The superclass goes first, then the placeholder, matching the read order in
        // readExternal.
        super.writeExternal(pOut);

        // placeholder object in the stream, always null
        pOut.writeObject(null);
    }

    /* ########################################################
     * Basic object methods
     ##########################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A fixed label, because the request has no state to show.
        return "Reset workflow";
    }

}
