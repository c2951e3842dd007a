package com.talbetia.enterprise.client.api.execbean;

import com.talbetia.enterprise.client.api.AbstractRequest;
import com.talbetia.enterprise.client.api.IServerContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request to discard the loaded workflow on the execution server. The request has to be send on a connection
 * to an executor <br>
 * Remember that to connect to an executor, a prior request to a workflow repository and a positive
 * <code>LoadWorkflowResponse</code> is mandatory.
 *
 */
public class DiscardRequest extends AbstractRequest {


    /**
     * Default constructor for the {@link Externalizable} interface - don't call this. See
     * {@link #DiscardRequest(IServerContext)} instead.
     */
    public DiscardRequest() {

    }


    /**
     * Creates a new request to discard -- or re-purpose the created kNIME job on the execution server.
     *
     * @param serverContext the SDK's server context -- must not be null
     * @throws IllegalArgumentException if serverContext is null
     */
    public DiscardRequest(final IServerContext serverContext) {
        // There are no extra fields. The request only marks the command on an executor connection.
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
        // The stream holds only superclass fields. Extra reads here would run past what
        // writeExternal produces.
        super.readExternal(pIn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(final ObjectOutput pOut) throws IOException {
        // Must stay symmetric with readExternal, which reads just the superclass fields.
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
        // A fixed label, because the request has no state of its own.
        return "Discard";
    }


}
