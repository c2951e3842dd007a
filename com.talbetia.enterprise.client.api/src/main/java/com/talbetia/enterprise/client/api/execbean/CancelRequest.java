package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request to cancel the execution of a running workflow, i.e. interrupt the workflow execution. <br>
 * This request has no parameters and must be send to an established executor connection.
 *
 */
public class CancelRequest extends AbstractRequest {

    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #CancelRequest(IServerContext)} instead.
     */
    public CancelRequest() {

    }

    /**
     * Creates a new request to interrupt the current execution.
     *
     * @param serverContext the SDK's server context -- must not be null
     * @throws IllegalArgumentException if serverContext is null
     */
    public CancelRequest(final IServerContext serverContext) {
        // This request carries no fields of its own; everything on the wire comes from the
        // superclass.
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
        // Only superclass fields are in the stream. Any field added here must be read in the same
        // order writeExternal writes it.
        super.readExternal(pIn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        // Keep this in step with readExternal, since both sides read and write the same field
        // sequence.
        super.writeExternal(pOut);
    }

    /* ########################################################
     * Basic object methods
     ##########################################################*/

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A fixed label, because the request has no state worth printing.
        return "Cancel.";
    }

}
